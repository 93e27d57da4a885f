/*
 * Robolectric tests of the ratchet engine, started through BlackboxClient with the shadow camera,
 * encoder and clock. setUp points StorageUtils at a folder with a 1 GB quota, installs the
 * devices, creates RatchetService and registers its binder. start() builds a RecordingConfig,
 * binds, sets everything up in the connection callback, and waits for onStarted. Callbacks land in
 * calls from recorder threads, so every access locks it, and await polls for up to 15 s. The tests
 * cover clips and their .meta entries, event extraction, quota and critical-space handling, thread
 * shutdown, audio chunking and microphone failure. tearDown releases the client and resets the
 * StorageUtils statics.
 */
package com.torvivio.lib.ratchet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioRecord;
import android.os.Looper;

import com.torvivio.lib.file.StorageUtils;
import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.MetadataReader;
import com.torvivio.lib.metadata.MetadataSource;
import com.torvivio.lib.mp4.reader.Mp4Reader;
import com.torvivio.lib.ratchet.recorder.AmrEncoder;
import com.torvivio.lib.ratchet.recorder.AudioReader;
import com.torvivio.lib.ratchet.recorder.Encoder;
import com.torvivio.lib.ratchet.recorder.RecorderBase;
import com.torvivio.lib.recorder.frames.BufferPool;
import com.torvivio.lib.recorder.frames.PacketBuffer;
import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.storage.RecordingStorage;
import com.torvivio.optimus.blackbox.BlackboxCallback;
import com.torvivio.standin.ShadowAvcEncoder;
import com.torvivio.standin.ShadowPreviewCamera;
import com.torvivio.standin.ShadowSleepingSystemClock;
import com.torvivio.standin.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The MediaCodec engine started through BlackboxClient the way MainFuncActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAvcEncoder.class, ShadowPreviewCamera.class, ShadowSleepingSystemClock.class})
public class BlackboxClientTest {
	// Proxy callbacks add to this list from recorder threads. Both writers and readers lock on the
	// list itself.
	private final List<String> calls = new ArrayList<String>();
	private final MetadataSource metadataSource = new MetadataSource();
	private Application app;
	private File appDir;
	private Sensor accelerometer;
	private RatchetService service;
	private BlackboxClient client;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		File root = new File(app.getExternalFilesDir(null), "sd");
		// the storage root the start screen picks (StorageUtils.configure), quota 1 GB
		ReflectionHelpers.setStaticField(StorageUtils.class, "rootPath", root.getPath());
		ReflectionHelpers.setStaticField(StorageUtils.class, "storageLimit", 1024L);
		// getAppDir() is read only after rootPath is set, so it resolves under the test's sd
		// folder. The clip paths show that it ends in CaroO.
		appDir = StorageUtils.getAppDir();
		// The returned accelerometer is the sensor shake() feeds readings through.
		accelerometer = StandInDevice.install(app, root, 2000);
		service = Robolectric.buildService(RatchetService.class).create().get();
		// Registering the binder makes the client's bindService connect to this service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RatchetService.class),
				service.onBind(null));
		Location location = new Location("gps");
		location.setLatitude(37.5665);
		location.setLongitude(126.978);
		metadataSource.setLocation(location);
	}

	@After
	public void tearDown() {
		if (client != null) client.release();
		// Both statics are restored because they outlive this test within the JVM.
		ReflectionHelpers.setStaticField(StorageUtils.class, "rootPath", null);
		ReflectionHelpers.setStaticField(StorageUtils.class, "storageLimit", 4096L);
	}

	private void start(String maxStoreGb, boolean audio) {
		RecordingConfig config = new RecordingConfig();
		config.setStorageDir(appDir.getAbsolutePath());
		config.setStorageLimitGb(maxStoreGb);
		config.setSensitivity("medium");
		config.setVideoFrameSize(640, 480);
		config.setVideoBitrate("medium", false);
		config.setReserveMb(RecordingConfig.DEFAULT_RESERVE_MB);
		config.setAudioEnabled(audio);
		final BlackboxCallback callback = (BlackboxCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {BlackboxCallback.class}, (proxy, method, args) -> {
					synchronized (calls) {
						// Only the first argument is kept, appended with no separator. For
						// example, onEventExtracted(false) becomes "onEventExtractedfalse" and a
						// warning call becomes "onWarning224".
						calls.add(method.getName() + (args == null ? "" : args[0]));
					}
					return null;
				});
		client = new BlackboxClient(app);
		client.setEventListener(new ConnectionListener() {
			public void onStart() {
				client.setCallback(callback);
				client.setMetadataSource(metadataSource);
				client.prepare();
				client.start(new SurfaceTexture(0));
			}

			public void onStop() {
			}
		});
		client.setSettings(config);
		// Idling the main looper delivers the service connection, which runs onStart.
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> called("onStarted"));
	}

	private boolean called(String call) {
		synchronized (calls) {
			return calls.contains(call);
		}
	}

	private static void await(Callable<Boolean> condition) throws RuntimeException {
		try {
			// The poll repeats every 50 ms until the condition holds or 15 s pass. AssertionError
			// is not an Exception, so a timeout escapes unwrapped rather than through the catch
			// below.
			for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(50)) {
				assertTrue("timed out", System.currentTimeMillis() < end);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static List<File> mp4s(File dir) {
		List<File> found = new ArrayList<File>();
		File[] files = dir.listFiles();
		// listFiles() returns null for a missing folder, which counts as empty, so the counts
		// start at 0 before the first clip.
		for (File file : files == null ? new File[0] : files) {
			if (file.isDirectory()) found.addAll(mp4s(file));
			else if (file.getName().endsWith(".mp4")) found.add(file);
		}
		return found;
	}

	/** Opens the clip once the writer has closed it. */
	private static Mp4Reader read(File file) {
		// A one-element array lets the lambda hand the opened reader back to the method.
		final Mp4Reader[] reader = new Mp4Reader[1];
		await(() -> {
			try {
				// An IOException is taken to mean the writer has not finished the file, so the
				// poll retries until it parses.
				reader[0] = new Mp4Reader(file.getPath());
				return true;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		return reader[0];
	}

	private static int frames(Mp4Reader reader, boolean keyOnly) {
		int n = 0;
		// The count runs until getFrameSize stops being positive past the last frame.
		for (int i = 0; reader.getFrameSize(i) > 0; i++) {
			if (!keyOnly || reader.isKeyFrame(i)) n++;
		}
		return n;
	}

	/** The accelerometer at rest, then a jolt well past the event level. */
	private void shake() {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(app.SENSOR_SERVICE));
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(1).setValues(new float[] {0, 0, 9.8f}).build());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setTimestamp(2).setValues(new float[] {20, 0, 9.8f}).build());
	}

	private void record(long millis) throws InterruptedException {
		Thread.sleep(millis);
		// The sleep sets the recording length. The method returns only after the recorder reports
		// onStopped.
		client.stop();
		await(() -> called("onStopped"));
	}

	@Test
	public void recordsNormalClipsWithMetaAndStartsAgainAfterStop() throws Exception {
		long started = System.currentTimeMillis();
		start("0", true);
		Notification notification = new Notification();
		client.showNotification(1, notification);
		// showNotification must put the service in the foreground with exactly this notification
		// object.
		assertSame(notification, shadowOf(service).getLastForegroundNotification());
		record(2500);

		File normal = new File(appDir, "normal");
		await(() -> mp4s(normal).size() == 1);
		File clip = mp4s(normal).get(0);
		// Clips land in a dated day folder under CaroO/normal, named with fourteen digits.
		assertTrue(clip.getPath(), clip.getPath().matches(".*/CaroO/normal/\\d{4}-\\d\\d-\\d\\d/\\d{14}\\.mp4"));
		Mp4Reader reader = read(clip);
		assertEquals(640, reader.getVideoWidth());
		assertEquals(480, reader.getVideoHeight());
		assertTrue(frames(reader, false) > 30);
		assertTrue(reader.isKeyFrame(0));
		assertTrue(frames(reader, true) >= 2);
		assertTrue(reader.hasAudio());
		assertEquals(32, reader.getAudioSize(0));
		assertEquals(1000, reader.getAudioTimeMs(49));
		List samples = new MetadataReader(clip.getPath().replace(".mp4", ".meta")).read();
		// The .meta holds one entry per key frame.
		assertEquals(frames(reader, true), samples.size());
		// 37.5665 degrees is stored as 37.5665 × 10^6 = 37566500.
		assertEquals(37566500, ((MediaSample) samples.get(0)).getGps().getLatitude());
		// each key frame's entry: its video offset in the counter, the wall-clock time of the fix
		for (int i = 0, frame = 0; i < samples.size(); i++, frame++) {
			while (!reader.isKeyFrame(frame)) frame++;
			MediaSample sample = (MediaSample) samples.get(i);
			assertEquals(reader.getFrameTimeMs(frame), sample.getCounter().getValue());
			assertTrue(sample.getTimestamp() >= started && sample.getTimestamp() <= System.currentTimeMillis());
		}
		// The first entry's counter is 0, the time of the clip's first key frame.
		assertEquals(0, ((MediaSample) samples.get(0)).getCounter().getValue());

		// The calls are cleared so the second start waits for a fresh onStarted, on the same
		// client and without rebinding.
		calls.clear();
		client.start(new SurfaceTexture(0));
		await(() -> called("onStarted"));
		record(1500);
		await(() -> mp4s(normal).size() == 2);
		assertFalse(called("onError00"));
		for (File file : mp4s(normal)) assertTrue(frames(read(file), true) >= 1);
	}

	@Test
	public void shakeWritesEventClip() throws Exception {
		start("0", false);
		Thread.sleep(1200);
		shake();
		await(() -> called("onEventExtracting"));
		// While extraction is under way, the client reports a pending event.
		assertTrue(client.hasPendingEvent());
		record(1500);

		await(() -> called("onEventExtractedfalse"));
		List<File> events = mp4s(new File(appDir, "event"));
		assertEquals(1, events.size());
		assertTrue(frames(read(events.get(0)), false) > 30);
		assertTrue(new File(events.get(0).getPath().replace(".mp4", ".meta")).length() > 8);
	}

	/** Clips are still written, rolled and closed when their .meta cannot be opened (a folder holds its name). */
	@Test
	public void clipsWithoutWritableMetaAreStillRecorded() throws Exception {
		RecordingStorage storage = new RecordingStorage(appDir.getAbsolutePath());
		// For each second from 5 s before now to 25 s after, a directory is created at the .meta
		// path of the normal and event files. Every .meta open then fails.
		for (long t = System.currentTimeMillis() - 5000, end = t + 30000; t < end; t += 1000) {
			new File(storage.metaPathFor(storage.dailyNormalFilePath(t))).mkdirs();
			new File(storage.metaPathFor(storage.eventFilePath(t))).mkdirs();
		}
		int maxDurationMs = RecordingConfig.DEFAULT_MAX_DURATION_MS;
		RecordingConfig.DEFAULT_MAX_DURATION_MS = 1000; // a new normal file every second
		try {
			start("0", false);
			Thread.sleep(1200);
			shake();
			await(() -> called("onEventExtracting"));
			record(2500);
		} finally {
			// The static duration is restored in finally, so a failure inside cannot leave other
			// tests with one-second files.
			RecordingConfig.DEFAULT_MAX_DURATION_MS = maxDurationMs;
		}
		await(() -> called("onEventExtractedfalse"));
		assertTrue(frames(read(mp4s(new File(appDir, "event")).get(0)), false) > 30);
		List<File> normal = mp4s(new File(appDir, "normal"));
		// At least two normal files show that clips kept rolling over while no .meta could be
		// written.
		assertTrue(normal.toString(), normal.size() >= 2);
		for (File file : normal) assertTrue(frames(read(file), true) >= 1);
	}

	private File fill(String path, int mb) throws Exception {
		File file = new File(appDir, path);
		file.getParentFile().mkdirs();
		RandomAccessFile sparse = new RandomAccessFile(file, "rw");
		// setLength allocates the size without writing data, so a file of hundreds of MB costs no
		// time.
		sparse.setLength(mb * 1024L * 1024);
		sparse.close();
		return file;
	}

	@Test
	public void storagePastQuotaDeletesOldestNormalFile() throws Exception {
		// An 800 MB normal file under a quota of "1" pushes storage past the limit, so start must
		// delete this oldest file and call onWarning with 224.
		File old = fill("normal/2020-01-01/20200101120000.mp4", 800);
		start("1", false);
		await(() -> !old.exists());
		assertTrue(called("onWarning224"));
		record(1000);
		// With the old file gone, only the newly recorded clip remains.
		assertEquals(1, mp4s(new File(appDir, "normal")).size());
	}

	@Test
	public void criticalStoragePausesNormalFilesUntilSpaceReturns() throws Exception {
		// A 900 MB event file is not deleted to make room, so normal recording pauses with
		// onCritical 124 until this test deletes it.
		File events = fill("event/20200101120000.mp4", 900);
		start("1", false);
		await(() -> called("onCritical124"));
		// The wait shows that no normal file appears while the space stays short.
		Thread.sleep(1500);
		File normal = new File(appDir, "normal");
		assertEquals(0, mp4s(normal).size());
		events.delete();
		await(() -> mp4s(normal).size() == 1);
		record(1500);
		assertTrue(frames(read(mp4s(normal).get(0)), true) >= 1);
	}

	/** A service destroyed while recording stops the recorder and ends its looper thread. */
	@Test
	public void destroyedServiceStopsRecordingAndEndsItsThread() throws Exception {
		start("0", false);
		// The looper thread is captured before onDestroy so it can be joined after the service is
		// gone.
		Thread looper = service.getRecorder().getLooper().getThread();
		service.onDestroy();
		await(() -> called("onStopped"));
		looper.join(5000);
		assertFalse(looper.isAlive());
	}

	/** Encoders closed right after they open still end their dequeue threads. */
	@Test
	public void encodersClosedRightAfterOpeningEndTheirThreads() throws Exception {
		// The loop runs on a daemon thread with a 10 s join, so a hung close fails the test
		// instead of blocking the JVM.
		Thread closing = new Thread(() -> {
			for (int i = 0; i < 5; i++) {
				AmrEncoder amr = new AmrEncoder((bytes, timestamp) -> {});
				try {
					amr.open(320);
				} catch (java.io.IOException e) {
					throw new RuntimeException(e);
				}
				amr.close();
				Encoder avc = new Encoder(null);
				avc.open();
				avc.close();
			}
		});
		closing.setDaemon(true);
		closing.start();
		closing.join(10000);
		assertFalse(closing.isAlive());
	}

	/** The processing thread gets the frame the camera filled, and ends when the camera is released. */
	@Test
	public void processingThreadGetsTheFrameAndEndsOnRelease() throws Exception {
		final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
		RecorderBase camera = new RecorderBase() {
			protected void processFrame(byte[] data) {
				frames.add(data);
			}

			protected void onCameraReleased() {
			}
		};
		assertTrue(camera.openCamera());
		camera.setupCamera(640, 480);
		Thread processing = new Thread(camera);
		processing.setDaemon(true);
		processing.start();
		// WAITING shows the processing thread is parked on the camera's monitor. notifyAll then
		// wakes it to take one frame.
		await(() -> processing.getState() == Thread.State.WAITING);
		synchronized (camera) {
			camera.notifyAll();
		}
		await(() -> frames.size() == 1 && processing.getState() == Thread.State.WAITING);
		// A 640×480 YUV 4:2:0 frame is 640 × 480 × 3 / 2 = 460800 bytes.
		assertEquals(640 * 480 * 3 / 2, frames.get(0).length);
		camera.releaseCamera();
		processing.join(5000);
		assertFalse(processing.isAlive());
		// Releasing the camera ends the thread without handing it another frame.
		assertEquals(1, frames.size());
	}

	/** A longer AMR packet that no longer fits closes its chunk, and the packets after it fill the next one. */
	@Test
	public void audioPacketPastTheChunkRoomStartsTheNextChunk() {
		BufferPool pool = new BufferPool();
		// Packets 0–48 and 50–99 are 32 bytes, and packet 49 is 64 bytes.
		for (int i = 0; i < 100; i++) pool.writeBytes(new byte[i == 49 ? 64 : 32], i == 49 ? 64 : 32);
		PacketBuffer first = pool.takeWriteBuffer();
		// Packets 0–48 fit in the first chunk. The 64-byte packet no longer fits, so the chunk
		// closes at 49 packets, or 49 × 32 = 1568 bytes.
		assertEquals(49, first.getPacketCount());
		assertEquals(49 * 32, first.getData().length);
		// The next chunk holds 50 packets taken from the 51 that remain.
		assertEquals(50, pool.takeWriteBuffer().getPacketCount());
	}

	/** A microphone read that fails ends the capture, which stops and releases the AudioRecord. */
	@Test
	public void failedMicrophoneReadReleasesTheAudioRecord() throws Exception {
		final List<AudioRecord> records = Collections.synchronizedList(new ArrayList<AudioRecord>());
		// Every AudioRecord created is recorded, and its reads return ERROR_INVALID_OPERATION, so
		// the first read fails.
		ShadowAudioRecord.setSourceProvider(record -> {
			records.add(record);
			return new ShadowAudioRecord.AudioRecordSource() {
				public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
					return AudioRecord.ERROR_INVALID_OPERATION;
				}
			};
		});
		new AudioReader(null).start();
		// STATE_UNINITIALIZED is the state AudioRecord reports after release(). Reaching it shows
		// the failed read led to the record being released.
		await(() -> records.size() == 1 && records.get(0).getState() == AudioRecord.STATE_UNINITIALIZED);
	}
}
