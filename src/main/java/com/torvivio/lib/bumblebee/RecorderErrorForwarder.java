package com.torvivio.lib.bumblebee;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.recorder.RecorderCallback;

/**
 * Marks a failed prepare or start for the ServiceHandler, and reports an error of the running
 * MediaRecorder to the blackbox callback.
 */
class RecorderErrorForwarder implements RecorderCallback {
	final ServiceHandler handler;
	/**
	 * ServiceHandler reads this right after prepare and start return, so those calls must set it
	 * before they return.
	 */
	boolean failed;

	RecorderErrorForwarder(ServiceHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onStartFailed() {
		failed = true;
	}

	@Override
	public void onStopFailed() {
		Logger.logError(handler.logTag, "onStopFailed()");
	}

	@Override
	public void onPrepareFailed() {
		failed = true;
	}

	@Override
	public void onRecorderError() {
		if (handler.blackboxCallback != null) {
			handler.blackboxCallback.onError(103, 0);
		}
	}
}
