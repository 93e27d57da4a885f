package com.torvivio.lib.ratchet.recorder;

import com.torvivio.lib.logging.Logger;

/**
 * Forwards writer level callbacks to the warning listener; the log text, not the callback name,
 * tells which level each one means.
 */
class NormalWriterListener implements com.torvivio.lib.recording.writer.NormalWriterListener {

	final CameraRecorder recorder;
	
	NormalWriterListener(CameraRecorder recorder) {
		this.recorder = recorder;
	}
	
	@Override
	public void onWriteStarted() {
		Logger.info("CameraRecorder", "Normal Writer started");
	}

	@Override
	public void onWriteError(int err) {
		Logger.logError("CameraRecorder", "Normal Writer error: " + err);
	}

	/**
	 * Reported to the listener as the warning level.
	 */
	@Override
	public void onWarningLevel(long duration) {
		Logger.warn("CameraRecorder", "warning level reached");
		if (recorder.warningListener != null) {
			recorder.warningListener.onWarningLevel(duration);
		}
	}

	@Override
	public void onWriteFinished() {
		Logger.info("CameraRecorder", "Normal Writer stopped");
	}

	/**
	 * Reported as the critical level.
	 */
	@Override
	public void onCriticalLevel(long duration) {				// Critical level
		Logger.warn("CameraRecorder", "critical level reached");
		if (recorder.warningListener != null) {
			recorder.warningListener.onCriticalLevel(duration);
		}
	}

	@Override
	public void onCriticalCleared() {								// Safe level
		Logger.info("CameraRecorder", "critical level cleared!");
	}

	/**
	 * Reported as the stall level.
	 */
	@Override
	public void onStallLevel(long duration) {					// Stall level
		if (recorder.warningListener != null) {
			recorder.warningListener.onStall(duration);
		}
		Logger.info("CameraRecorder", "stall level reached");
	}

	/**
	 * Reported as the stall clearing.
	 */
	@Override
	public void onStallCleared() {									// Through stall level
		Logger.info("CameraRecorder", "stall level cleared!");
		if (recorder.warningListener != null) {
			recorder.warningListener.onStallCleared();
		}
	}

}
