package com.torvivio.lib.ratchet.recorder;

import com.torvivio.lib.logging.Logger;
import com.torvivio.optimus.blackbox.EventWriterCallback;

/**
 * Only file creation is forwarded, as an event carrying the file name; the other callbacks just
 * log.
 */
class EventWriterListener implements EventWriterCallback {

	final CameraRecorder recorder;
	
	EventWriterListener(CameraRecorder recorder) {
		this.recorder = recorder;
	}
	
	@Override
	public void onEventFinished() {
		Logger.debug("CameraRecorder", "EventWriterListener : onStopped()");
	}

	@Override
	public void onError2(int error) {
		Logger.logError("CameraRecorder", "EventWriterListener : onError() : " + error);
	}

	@Override
	public void onFileCreated(String nickName) {
		if (recorder.eventListener != null) {
			recorder.eventListener.onEvent(nickName);
		}
	}

	@Override
	public void onFileClosed(String fileName) {
		Logger.debug("CameraRecorder", "EventWriterListener : onPreBufferExtracted()");
	}
}
