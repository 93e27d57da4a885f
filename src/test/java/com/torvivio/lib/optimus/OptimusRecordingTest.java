package com.torvivio.lib.optimus;

import static org.junit.Assert.*;

import android.os.Environment;
import android.os.Handler;

import com.torvivio.lib.optimus.compensation.DelayCompensator;
import com.torvivio.lib.recorder.RecordingProfile;
import com.torvivio.lib.recorder.frames.SegmentBuilder;
import com.torvivio.lib.recorder.frames.SegmentQueue;
import com.torvivio.lib.recording.RecordingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** Parts of the optimus engine: frame timing through the delay compensator, and the probe clip's header. */
@RunWith(RobolectricTestRunner.class)
public class OptimusRecordingTest {
	/** At 25 fps the compensator spaces frames 40 ms apart (3600 ticks), and again after a flush. */
	@Test
	public void compensatedFramesAreTimedAtTheFrameRateAgainAfterFlush() throws Exception {
		int minInterval = RecordingConfig.MIN_INTERVAL_MS;
		// This static field is shared by all tests, so it is lowered only here and restored in
		// finally.
		RecordingConfig.MIN_INTERVAL_MS = 100;
		try {
			SegmentQueue segments = new SegmentQueue();
			SegmentBuilder builder = new SegmentBuilder(segments, new SegmentQueue(), new DelayCompensator(25));
			for (int run = 0; run < 2; run++) {
				builder.onNalUnit(new byte[] {0, 0, 0, 1, 0x65}, 0);
				for (int i = 0; i < 30; i++) {
					// Units arrive 10 ms apart in real time, far less than the 40 ms step, so the
					// spacing asserted below comes from the compensator, not the clock.
					Thread.sleep(10);
					builder.onNalUnit(new byte[] {0, 0, 0, 1, 0x41}, 0);
				}
				// Flushing closes the open segment so poll returns it: 1200 ms in the first run
				// and 31 × 40 = 1240 ms in the second.
				builder.flush();
				// in ms: 30 steps after the key frame; the second run's key frame is a step after the first run
				assertEquals((30 + run) * 40, segments.poll().getDurationSeconds());
			}
		} finally {
			RecordingConfig.MIN_INTERVAL_MS = minInterval;
		}
	}

	/** The sample description is found behind a zero-filled free atom that runs past the first 2048 bytes read. */
	@Test
	public void decodingInfoIsFoundPastALargeFreeAtom() throws Exception {
		VideoRecorder probe = new VideoRecorder(RuntimeEnvironment.getApplication(), 640, 480);
		probe.start(null, null, new RecordingProfile());
		// The file is a 24-byte ftyp, a 3000-byte free and a 138-byte moov, 3162 bytes in all; the
		// free atom ends at 3024, past the first 2048 bytes.
		ByteBuffer mp4 = ByteBuffer.allocate(24 + 3000 + 138);
		mp4.putInt(24).putInt(0x66747970).position(24); // ftyp
		mp4.putInt(3000).putInt(0x66726565).position(3024); // free
		mp4.putInt(138).putInt(0x6d6f6f76).putInt(130).putInt(0x73747364); // moov holding a 130-byte stsd
		File clip = new File(Environment.getExternalStorageDirectory(), "torvivio.tmp");
		clip.getParentFile().mkdirs();
		Files.write(clip.toPath(), mp4.array());
		Thread stop = new Thread(probe::stop); // a scan that loses its place can spin on the zeros
		stop.setDaemon(true);
		stop.start();
		// stop runs on a daemon thread joined for at most 5 s, so a scan that never ends fails the
		// assertion instead of hanging the run.
		stop.join(5000);
		byte[] info = probe.getDecodingInfo();
		// A null result counts as length 0, so a missing result fails on the length and not with a
		// NullPointerException.
		assertEquals(130, info == null ? 0 : info.length);
	}

	/** A destroyed service ends its blackbox thread. */
	@Test
	public void destroyedServiceEndsItsThread() throws Exception {
		ServiceController<OptimusService> service = Robolectric.buildService(OptimusService.class).create();
		// The handler is read by its field name controller.
		Thread thread = ((Handler) ReflectionHelpers.getField(service.get(), "controller")).getLooper().getThread();
		service.destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}
}
