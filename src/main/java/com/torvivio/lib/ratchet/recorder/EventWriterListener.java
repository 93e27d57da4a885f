/*
 * Adapts event writer callbacks for a camera recorder. File creation is forwarded to the
 * recorder's event listener when one is set; finish, error and close are only logged. The listener
 * field is read at each call, so a listener set later still applies.
 */
package com.torvivio.lib.ratchet.recorder;

import com.torvivio.lib.logging.Logger;

class EventWriterListener implements com.torvivio.lib.recording.writer.EventWriterListener {

	final CameraRecorder recorder;
	
	EventWriterListener(CameraRecorder recorder) {
		this.recorder = recorder;
	}
	
	@Override
	public void onEventFinished() {
		Logger.debug("CameraRecorder", "EventWriterListener : onStopped()");
	}

	@Override
	public void onError(int error) {
		Logger.logError("CameraRecorder", "EventWriterListener : onError() : " + error);
	}

	@Override
	public void onFileCreated(String fileName) {
		if (recorder.eventListener != null) {
			recorder.eventListener.onEvent(fileName);
		}
	}

	@Override
	public void onFileClosed(String fileName) {
		Logger.debug("CameraRecorder", "EventWriterListener : onPreBufferExtracted()");
	}
}
