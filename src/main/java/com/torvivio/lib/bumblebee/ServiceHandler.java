/*
 * The public methods only queue messages: configure, prepare, start, stop, release, and
 * handleEvent as a pause. The overridden hooks then act on each message. canConfigure builds the
 * storage and the recording profile; canStart opens the camera, frees space and starts
 * MediaRecorder and the metadata writer; canStop tears these down. A message that does not fit the
 * current state ends in processMessage, which reports error 1.
 */
package com.torvivio.lib.bumblebee;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.torvivio.lib.bumblebee.metadata.MetadataWriter;
import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.metadata.MetadataSource;
import com.torvivio.lib.recorder.MediaRecorderWrapper;
import com.torvivio.lib.recorder.RecordingProfile;
import com.torvivio.lib.recorder.state.RecorderHandler;
import com.torvivio.lib.recording.CameraHandle;
import com.torvivio.lib.recording.CameraOpener;
import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.storage.RecordingStorage;
import com.torvivio.optimus.blackbox.BlackboxCallback;

import java.io.File;

/**
 * Records with MediaRecorder straight into one file per start, with a .meta written beside it once
 * a second. The file recording when an event arrives is moved to event/ when it stops. Started,
 * stopped and extracted reach the controller's BlackboxListener, which passes them on to the
 * BlackboxCallback.
 */
public class ServiceHandler extends RecorderHandler {
	/**
	 * RecorderErrorForwarder reads this tag too.
	 */
	final String logTag = "blackbox";

	/**
	 * Package-visible so RecorderErrorForwarder can report errors; each use null-checks it, so it
	 * may stay unset.
	 */
	BlackboxCallback blackboxCallback;
	private BlackboxListener listener;
	private RecordingStorage storage;
	private RecordingProfile profile;
	private CameraHandle camera;
	private MediaRecorderWrapper recorder;
	private MetadataWriter metadataWriter;
	/**
	 * filePath and startTime are set on each start and read by onStopped to name the event file.
	 */
	private String filePath;
	private long startTime;
	/**
	 * Set by processPause and cleared by onStopped once the file has been moved.
	 */
	private boolean eventPending;

	public ServiceHandler(Context context, Looper looper) {
		super(context, looper);
	}

	/**
	 * Stores the metadata source that canStart hands to the MetadataWriter.
	 */
	public void setRecorderCallback(MetadataSource metadataSource) {
		setMetadataSource(metadataSource);
	}

	public void setBlackboxCallback(BlackboxCallback callback) {
		this.blackboxCallback = callback;
	}

	public void setBlackboxListener(BlackboxListener listener) {
		this.listener = listener;
	}

	public void setSettings(RecordingConfig settings) {
		sendConfigure(settings);
	}

	public void prepare() {
		sendPrepare();
	}

	public void startWithSurface(Object surface) {
		sendStart(surface);
	}

	public void stop() {
		sendStop();
	}

	public void release() {
		sendRelease();
	}

	/**
	 * An event travels as a pause message and reaches processPause.
	 */
	public void handleEvent() {
		sendPause();
	}

	@Override
	protected void processMessage(Message msg) {
		Logger.warn(logTag, "Invalid state (state=" + getState() + ", msg=" + msg.what + ")");
		if (blackboxCallback != null) {
			blackboxCallback.onError(1, 0);
		}
	}

	@Override
	protected boolean canConfigure(RecordingConfig settings) {
		// A new storage is built on each configure, so its limits follow the latest config.
		storage = new RecordingStorage(settings.getStorageDir());
		storage.setLimitGb(settings.getStorageLimitGb());
		storage.setReserveMb(settings.getReserveMb());

		profile = new RecordingProfile();
		profile.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// The audio source and encoder are set only when audio is enabled; otherwise the profile
		// records video only.
		if (settings.isAudioEnabled()) {
			profile.setAudioSource(MediaRecorder.AudioSource.MIC);
			profile.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		profile.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		profile.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		profile.setVideoWidth(settings.getVideoWidth());
		profile.setVideoHeight(settings.getVideoHeight());
		profile.setVideoFrameRate(settings.getFrameRate());
		profile.setVideoBitRate(settings.getVideoBitrate());
		return true;
	}

	@Override
	protected boolean canPrepare(Message msg) {
		return true;
	}

	@Override
	protected void onPrepared() {
		if (blackboxCallback != null) {
			blackboxCallback.onPrepared();
		}
	}

	@Override
	protected boolean canStart(Object window) {
		// The camera is opened on each start; if none opens, error 100 with detail 2 is reported
		// and the start is refused.
		camera = CameraOpener.open();
		if (camera == null) {
			if (blackboxCallback != null) {
				blackboxCallback.onError(100, 2);
			}
			return false;
		}

		// The oldest normal files make room for the new one.
		storage.ensureFreeSpace(storage.getReserveMb(), null);
		startTime = System.currentTimeMillis();
		// The file name comes from the start time, which onStopped reuses for the event name.
		filePath = storage.dailyNormalFilePath(startTime);

		// A new forwarder on each start, so its failed flag begins false.
		RecorderErrorForwarder errorForwarder = new RecorderErrorForwarder(this);
		recorder = new MediaRecorderWrapper(filePath);
		recorder.setCallback(errorForwarder);
		recorder.prepare(camera.camera, (Surface) window, profile);
		recorder.start();
		// The flag covers both prepare and start; on either failure the camera is released and
		// error 100 with detail 0 is reported.
		if (errorForwarder.failed) {
			CameraOpener.release(camera);
			camera = null;
			if (blackboxCallback != null) {
				blackboxCallback.onError(100, 0);
			}
			return false;
		}

		// Starts only after recording has begun; the .meta path is derived from the video path, so
		// onStopped can move both together.
		metadataWriter = new MetadataWriter(metadataSource);
		metadataWriter.start(storage.metaPathFor(filePath));
		return true;
	}

	@Override
	protected void onStarted() {
		if (listener != null) {
			listener.onStarted(filePath);
		}
	}

	@Override
	protected boolean canStop(Message msg) {
		// The recorder stops before the camera is released.
		recorder.stop();
		metadataWriter.stop();
		CameraOpener.release(camera);
		camera = null;
		return true;
	}

	@Override
	protected void onStopped() {
		// The whole file holding the event goes to event/, named by its start time like the
		// normal one.
		if (eventPending) {
			eventPending = false;
			String eventPath = storage.eventFilePath(startTime);
			// The video and its .meta both move, using the same start-time naming, and the
			// listener gets the new path.
			new File(filePath).renameTo(new File(eventPath));
			new File(storage.metaPathFor(filePath)).renameTo(new File(storage.metaPathFor(eventPath)));
			if (listener != null) {
				listener.onEventExtracted(eventPath);
			}
		}
		if (listener != null) {
			// Reports the original normal path even when the file has just been moved.
			listener.onStopped(filePath);
		}
	}

	@Override
	protected boolean canReset(Message msg) {
		return true;
	}

	@Override
	protected void processPause(Message msg) {
		// Recording goes on; the flag only makes the next stop move the file.
		eventPending = true;
		if (blackboxCallback != null) {
			blackboxCallback.onEventExtracting();
		}
	}

	@Override
	protected void processResume(Message msg) {
	}

	@Override
	protected void onError(Message msg) {
	}
}
