/*
 * Checks that a new RecordingPrefs reports its version as not current, and that resetPrefs, run
 * with the encoder and preview camera shadows installed, makes it current, reports HD support and
 * stores an SD and an HD size for each of two engines.
 */
package com.torvivio.lib.recording;

import static org.junit.Assert.*;

import com.torvivio.standin.ShadowAvcEncoder;
import com.torvivio.standin.ShadowPreviewCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// own sandbox: CameraProfiles probes the camera once per class loader
@Config(shadows = {ShadowAvcEncoder.class, ShadowPreviewCamera.class}, instrumentedPackages = "com.torvivio.lib.recording")
public class RecordingPrefsTest {
	@Test
	public void resetPrefsStoresProbedSdAndHdSizesForBothEngines() {
		ShadowAvcEncoder.install();
		ShadowPreviewCamera.install();
		RecordingPrefs prefs = new RecordingPrefs(RuntimeEnvironment.getApplication());
		assertFalse(prefs.isVersionCurrent());

		prefs.resetPrefs();

		assertTrue(prefs.isVersionCurrent());
		assertTrue(prefs.isHdSupported());
		// Joining the four sizes puts all of them in one assertion, in the order SD, HD, then the
		// Mc SD and Mc HD sizes.
		assertEquals("720 x 480, 1280 x 720, 640 x 480, 1280 x 720", prefs.getSdSize() + ", " + prefs.getHdSize()
				+ ", " + prefs.getMcSdSize() + ", " + prefs.getMcHdSize());
	}
}
