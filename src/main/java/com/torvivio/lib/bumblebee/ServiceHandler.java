package com.torvivio.lib.bumblebee;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torvivio.lib.metadata.RecorderCallback;
import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.optimus.blackbox.BlackboxCallback;

/**
 * SKELETON (recorder phase 1): only the members BumblebeeService and BlackboxController call, so
 * the engine compiles; the MediaRecorder recording itself is written on the bumblebee branch.
 */
public class ServiceHandler extends Handler {
	public ServiceHandler(Context context, Looper looper) {
		super(looper);
	}

	public void setRecorderCallback(RecorderCallback callback) {
	}

	public void setBlackboxCallback(BlackboxCallback callback) {
	}

	public void setBlackboxListener(BlackboxListener listener) {
	}

	public void setSettings(RecordingConfig settings) {
	}

	public void prepare() {
	}

	public void startWithSurface(Object surface) {
	}

	public boolean isRecording() {
		return false;
	}

	public void stop() {
	}

	public void release() {
	}

	public void handleEvent() {
	}
}
