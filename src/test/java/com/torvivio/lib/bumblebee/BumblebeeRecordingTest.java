/*
 * Robolectric tests of the bumblebee engine, driven through BlackboxController with the shadow
 * encoder, camera and clock that StandInDevice installs. The main test binds the service, records
 * until a .meta appears under normal/, raises an event, restarts, and stops. It then checks the
 * callback order captured by a proxy BlackboxCallback and the event copy's metadata. It finally
 * stops and releases right after a start and destroys the service, checking that the looper thread
 * ends and the restart timer is cancelled. Callbacks come from other threads, so calls is
 * synchronized and await polls. Two short tests cover free space with the normal folder gone and a
 * media-server death.
 */
package com.torvivio.lib.bumblebee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Looper;

import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.MetadataReader;
import com.torvivio.lib.metadata.MetadataSource;
import com.torvivio.lib.recorder.MediaRecorderWrapper;
import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.storage.RecordingStorage;
import com.torvivio.optimus.blackbox.BlackboxCallback;
import com.torvivio.standin.ShadowAvcEncoder;
import com.torvivio.standin.ShadowPreviewCamera;
import com.torvivio.standin.ShadowSleepingSystemClock;
import com.torvivio.standin.StandInDevice;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAvcEncoder.class, ShadowPreviewCamera.class, ShadowSleepingSystemClock.class})
public class BumblebeeRecordingTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	// Proxy callbacks append from recorder threads while the test thread reads, so the list is
	// synchronized.
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private void await(BooleanSupplier done) throws InterruptedException {
		// At most 400 polls of 25 ms give a 10 s limit. The assertion message then shows every
		// call seen so far.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(25);
		assertTrue(calls.toString(), done.getAsBoolean());
	}

	/** Bound as MainFuncActivity binds it; BumblebeeListenerImpl's setup on connect; the event is the emergency button's. */
	@Test
	public void recordsCutsTheEventFileIntoEventDirAndRecordsOn() throws Exception {
		long started = System.currentTimeMillis();
		Application app = RuntimeEnvironment.getApplication();
		StandInDevice.install(app, tmp.getRoot(), 2000);
		BumblebeeService service = Robolectric.buildService(BumblebeeService.class).create().get();
		// Registering the binder makes the controller's bindService connect to this service
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BumblebeeService.class), service.onBind(null));
		// Each call is stored as its method name plus the argument array's text, for example
		// onEventExtracted[false]. Returning null is enough because the callback methods return
		// nothing.
		final BlackboxCallback callback = (BlackboxCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {BlackboxCallback.class}, (p, m, a) -> {
					calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
					return null;
				});
		final MetadataSource metadataSource = new MetadataSource();
		Location location = new Location("gps");
		location.setLatitude(37.5);
		metadataSource.setLocation(location);
		RecordingConfig config = new RecordingConfig();
		// Recordings go under tmp/CaroO, with normal files in CaroO/normal/<day folder>.
		config.setStorageDir(tmp.getRoot() + "/CaroO");
		config.setVideoFrameSize(640, 480);

		final BlackboxController controller = new BlackboxController(app);
		// The setup waits for onConnected because the controller is used only once the binding has
		// connected.
		controller.setCallback(new ServiceStateListener() {
			public void onConnected() {
				controller.setStateListener(callback);
				controller.setTrackInfo(metadataSource);
				controller.prepare();
				controller.start();
			}
			public void onDisconnected() {}
		});
		controller.setSettings(config);
		// Idling the main looper delivers the service connection, which runs onConnected.
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> calls.contains("onStarted"));
		assertTrue(controller.isRecording());
		// Only one day folder exists at this point, so the first listing entry is it.
		final File day = new File(tmp.getRoot(), "CaroO/normal").listFiles()[0];
		// header and two entries (with GPS) written
		await(() -> day.list().length == 1 && new File(day, day.list()[0]).length() >= 96);
		String name = day.list()[0];
		// The file is named with fourteen digits and the .meta extension.
		assertTrue(name, name.matches("\\d{14}\\.meta"));

		controller.onSensorEvent();
		await(() -> calls.contains("onEventExtracting"));
		controller.restart(); // what StopTask does 10 s after the event: cut and record on
		// The first onStarted sits at index 1, so a later index means the restart reached started
		// (index 4 in the expected list).
		await(() -> calls.lastIndexOf("onStarted") > 1);
		controller.stop();
		await(() -> calls.contains("onStopped"));
		// The exact list fixes the order: the event's extraction finishes before the restarted
		// recording reports started.
		assertEquals(Arrays.asList("onPrepared", "onStarted", "onEventExtracting", "onEventExtracted[false]", "onStarted", "onStopped"), calls);
		assertFalse(controller.isRecording());
		await(() -> day.list().length == 1); // the next recording
		// The event copy keeps the normal file's name but lives under CaroO/event/.
		MetadataReader reader = new MetadataReader(new File(tmp.getRoot(), "CaroO/event/" + name).getPath());
		MediaSample second = (MediaSample) reader.read().get(1);
		assertEquals(1000, second.getCounter().getValue());
		assertTrue(second.getTimestamp() >= started && second.getTimestamp() <= System.currentTimeMillis());
		// The latitude of 37.5 degrees is stored scaled by 10^6, giving 37500000.
		assertEquals(37500000, second.getGps().getLatitude());

		// leaving just as recording starts (MainFuncActivity.releaseBumblebee: stop, release), then the service goes
		controller.start();
		// The timer is captured before stop and release so that the check below uses the timer
		// that existed while recording.
		java.util.Timer restartTimer = controller.restartTimer;
		controller.stop();
		// The looper is read before onDestroy so its thread can still be watched after the service
		// is gone.
		Looper serviceLooper = service.getHandler().getLooper();
		controller.release();
		service.onDestroy();
		await(() -> !serviceLooper.getThread().isAlive());
		// The six earlier entries are skipped. Leaving right after a start must add only onStarted
		// and onStopped.
		assertEquals(Arrays.asList("onStarted", "onStopped"), calls.subList(6, calls.size()));
		try {
			// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
			// so reaching the catch shows that release cancelled it.
			restartTimer.schedule(new RestartTask(controller), 0);
			fail("restart timer left running after release");
		} catch (IllegalStateException cancelled) {
		}
	}

	/** A start makes room (ServiceHandler.canStart) after the card's normal folder is gone. */
	@Test
	public void freeSpaceWithNormalFolderGone() {
		RecordingStorage storage = new RecordingStorage(tmp.getRoot() + "/CaroO");
		// File.delete() removes a directory only if it exists and is empty, so this leaves the
		// storage root without a normal folder.
		new File(tmp.getRoot(), "CaroO/normal").delete();
		// The test passes if ensureFreeSpace returns without throwing when the normal folder is
		// missing.
		storage.ensureFreeSpace(storage.getReserveMb(), null);
	}

	/** The media server dying while recording reaches the wrapper's callback, as an unknown error does. */
	@Test
	public void mediaServerDeathReachesTheCallback() {
		MediaRecorderWrapper wrapper = new MediaRecorderWrapper(tmp.getRoot() + "/clip.mp4");
		wrapper.setCallback((com.torvivio.lib.recorder.RecorderCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {com.torvivio.lib.recorder.RecorderCallback.class}, (p, m, a) -> calls.add(m.getName())));
		// The listener is read by reflection from the field named errorListener, so it can be
		// invoked without a real recorder.
		MediaRecorder.OnErrorListener listener = ReflectionHelpers.getField(wrapper, "errorListener");
		// A null recorder and an extra of 0 are enough here, because only the error code matters
		// to the wrapper.
		listener.onError(null, MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
		// Exactly one callback, onRecorderError, must result from the server-died code.
		assertEquals(Arrays.asList("onRecorderError"), calls);
	}
}
