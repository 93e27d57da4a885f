/*
 * Forwards an event reported by the recorder to the callback as a real, not fake, extraction, and
 * lowers the real event count that scheduleFakeEvent raised.
 */
package com.torvivio.lib.ratchet;

import com.torvivio.lib.ratchet.recorder.EventListener;

class FileCompletionForwarder implements EventListener {

	final RecorderStateMachine recorder;

	FileCompletionForwarder(RecorderStateMachine recorder) {
		super();
		this.recorder = recorder;
	}

	@Override
	public void onEvent(String path) {
		if (recorder.blackboxCallback != null) {
			recorder.blackboxCallback.onEventExtracted(false);
		}

		recorder.realEventCount--;			
	}
}
