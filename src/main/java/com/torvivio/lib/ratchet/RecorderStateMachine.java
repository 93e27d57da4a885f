/*
 * Handler-based recorder state machine built on the looper of RatchetService's thread, overriding
 * RecorderHandler's hooks. Configure stores storage and video settings, prepare builds a
 * CameraRecorder from them, start records and previews onto a surface texture, stop ends
 * recording; each success is reported to the BlackboxCallback. A pause flushes the recorder and
 * opens an event that a timer closes after timeoutMillis, counted in fakeEventCount, which a Timer
 * thread also changes.
 */
package com.torvivio.lib.ratchet;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;
import android.os.Message;

import com.torvivio.lib.recorder.state.RecorderHandler;
import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.metadata.MetadataSource;
import com.torvivio.lib.storage.RecordingStorage;
import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.ratchet.recorder.CameraRecorder;
import com.torvivio.lib.ratchet.recorder.EventListener;
import com.torvivio.lib.ratchet.recorder.LevelListener;
import com.torvivio.lib.recorder.RecordingProfile;
import com.torvivio.optimus.blackbox.BlackboxCallback;

import java.io.IOException;
import java.util.Timer;

public final class RecorderStateMachine extends RecorderHandler {
	
	final String logTag = "blackbox";
	private final int timeoutMillis = 10000;
	
	private int width = 720, height = 480;
	private int frameRate = 30;
	private int bitrate = 1000000;
	private boolean overlayEnabled = false;
	private boolean audioEnabled;
	
	/**
	 * Pending events: both rise in scheduleFakeEvent; the fake count falls on timeout, replacement
	 * or stop, the real count when the recorder reports an event.
	 */
	int fakeEventCount = 0;
	int realEventCount = 0;
	Timer timeoutTimer;
	
	BlackboxCallback blackboxCallback;
	private CameraRecorder recorder;
	private LevelListener forwarder = new RecorderCallbackForwarder(this);
	private EventListener completionForwarder = new FileCompletionForwarder(this);
	private RecordingStorage storage;
	private com.torvivio.lib.metadata.MetadataSource eventSink;
	
	public RecorderStateMachine(Context context, Looper looper) {
		super(context, looper);
	}
	
	/**
	 * Only one timeout runs at a time: a still pending timer is cancelled and its event closed at
	 * once as fake. E.g. two pauses 3 s apart leave fakeEventCount 1 and realEventCount 2, with
	 * the timeout due 10 s after the second pause.
	 */
	private void scheduleFakeEvent() {
		if (blackboxCallback != null) {
			blackboxCallback.onEventExtracting();
		}
		synchronized (this) {
			fakeEventCount++;
			Logger.debug(logTag, "extract() : fakeEventCount=" + fakeEventCount);
			realEventCount++;
			Logger.debug(logTag, "extract() : realEventCount=" + realEventCount);
		}
		
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			
			// if there is a timer, treat it as old fake event is discarded
			synchronized (this) {
				fakeEventCount--;
			}
			if (blackboxCallback != null) {
				blackboxCallback.onEventExtracted(true);
			}
		}
		
		// Each event gets its own Timer thread, so the timeout task runs off the handler thread.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new FakeEventTimeoutTask(this), timeoutMillis);
	}
	
	/**
	 * Logs a message the current state rejects, with state and message code, and reports it as
	 * onError(1, 0).
	 */
	@Override
	protected void processMessage(Message msg) {
		Logger.warn(logTag, "Invalid state (state=" + getState() + ", msg=" + msg.what + ")");
		if (blackboxCallback != null) {
			blackboxCallback.onError(1, 0);
		}
	}
	
	@Override
	public void setMetadataSource(MetadataSource metadataSource) {
		eventSink = metadataSource;
	}
	
	public void setCallback(BlackboxCallback callback) {
		this.blackboxCallback = callback;
	}
	
	/**
	 * Builds the CameraRecorder from the values canConfigure left, asking for the microphone only
	 * when audio is enabled, and attaches the level, completion and metadata listeners; eventSink
	 * may still be null if setMetadataSource was never called.
	 */
	@Override
	protected boolean canPrepare(Message msg) {
		// canConfigure must run first, because storage is created there.
		recorder = new CameraRecorder(storage);	
		RecordingProfile parameters = new RecordingProfile();
		parameters.setVideoWidth(width);
		parameters.setVideoHeight(height);
		parameters.setVideoBitRate(bitrate);
		parameters.setVideoFrameRate(frameRate);
		parameters.setEnabled(overlayEnabled);
		
		if (audioEnabled) {
			parameters.setAudioSource(MediaRecorder.AudioSource.MIC);
		}
		
		recorder.setCameraParameters(parameters);
		recorder.setWarningListener(forwarder);
		recorder.setEventListener(completionForwarder);
		recorder.setMetadataSource(eventSink);
		
		if (blackboxCallback != null) {
			blackboxCallback.onPrepared();
		}
		
		return true;
	}
	
	/**
	 * Each video value replaces its default only when positive: e.g. width 0 keeps 720 while frame
	 * rate 24 replaces 30. Overlay and audio flags are taken as given.
	 */
	@Override
	protected boolean canConfigure(RecordingConfig settings) {
		// settings
		storage = new RecordingStorage(settings.getStorageDir());	
		storage.setLimitGb(settings.getStorageLimitGb());
		storage.setReserveMb(settings.getReserveMb());
		if (0 < settings.getVideoWidth()) {
			width = settings.getVideoWidth();
		}
		if (0 < settings.getVideoHeight()) {
			height = settings.getVideoHeight();
		}
		if (0 < settings.getFrameRate()) {
			frameRate = settings.getFrameRate();
		}
		if (0 < settings.getVideoBitrate()) {
			bitrate = settings.getVideoBitrate();
		}	
		
		overlayEnabled = settings.isOverlayEnabled();
		audioEnabled = settings.isAudioEnabled();
		
		return true;
	}
	
	/**
	 * recorder must come from canPrepare and the argument must be a SurfaceTexture. An
	 * IllegalStateException is reported as onError(0, 0), an IOException only logged; both return
	 * false without onStarted.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected boolean canStart(Object surfaceTexture) {
		try {
			recorder.start();
			recorder.startPreview((SurfaceTexture) surfaceTexture);
		} catch (IllegalStateException e) {
			Logger.error(logTag, getClass().toString(), e);
			if (blackboxCallback != null) {
				blackboxCallback.onError(0, 0);
			}
			
			return false;
		} catch (IOException e) {
			Logger.error(logTag, getClass().toString(), e);
			return false;
		}		
		if (blackboxCallback != null) {
			blackboxCallback.onStarted();
		}
		
		return true;
	}
	
	/**
	 * A pending fake event is closed without the onEventExtracted notice the timeout would send;
	 * realEventCount is left unchanged.
	 */
	@Override
	protected boolean canStop(Message msg) {
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
			
			synchronized (this) {
				fakeEventCount--;
			}
		}
		
		recorder.stop();
		
		if (blackboxCallback != null) {
			blackboxCallback.onStopped();
		}
		
		return true;
	}
	
	@Override
	protected boolean canReset(Message msg) {
		return true;
	}
	
	@Override
	protected void processPause(Message msg) {
		recorder.flush();
		scheduleFakeEvent();
	}
	
	@Override
	protected void processResume(Message msg) {
	}
	
	@Override
	protected void onPrepared() {		
	}
	
	@Override
	protected void onStarted() {		
	}
	
	@Override
	protected void onStopped() {		
	}
	
	@Override
	protected void onError(Message msg) {		
	}
	
	/**
	 * Locked read pairs with the locked updates from the timer thread; MotionEventHandler skips
	 * detections while this is true.
	 */
	public boolean hasFakeEvents() {
		synchronized (this) {
			return (0 < fakeEventCount);
		}
	}
}
