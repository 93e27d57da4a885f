/*
 * Bridges normal writer callbacks to a camera recorder. Warning, critical and stall levels, and
 * the clearing of a stall, go to the recorder's warning listener, which is read at each call and
 * skipped when null. Writer start, finish, errors and the clearing of the critical level are only
 * logged.
 */
package com.torvivio.lib.ratchet.recorder;

import com.torvivio.lib.logging.Logger;

/**
 * Forwards writer level callbacks to the warning listener.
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

	@Override
	public void onWarningLevel(long availableMb) {
		Logger.warn("CameraRecorder", "warning level reached");
		if (recorder.warningListener != null) {
			recorder.warningListener.onWarningLevel(availableMb);
		}
	}

	@Override
	public void onWriteFinished() {
		Logger.info("CameraRecorder", "Normal Writer stopped");
	}

	@Override
	public void onCriticalLevel(long availableMb) {				// Critical level
		Logger.warn("CameraRecorder", "critical level reached");
		if (recorder.warningListener != null) {
			recorder.warningListener.onCriticalLevel(availableMb);
		}
	}

	/**
	 * LevelListener has no method for this event, so the clearing of the critical level shows only
	 * in the log.
	 */
	@Override
	public void onCriticalCleared() {								// Safe level
		Logger.info("CameraRecorder", "critical level cleared!");
	}

	/**
	 * Notifies the listener first and logs afterwards, the reverse of the other level callbacks.
	 */
	@Override
	public void onStallLevel(long availableMb) {					// Stall level
		if (recorder.warningListener != null) {
			recorder.warningListener.onStall(availableMb);
		}
		Logger.info("CameraRecorder", "stall level reached");
	}

	@Override
	public void onStallCleared() {									// Through stall level
		Logger.info("CameraRecorder", "stall level cleared!");
		if (recorder.warningListener != null) {
			recorder.warningListener.onStallCleared();
		}
	}

}
