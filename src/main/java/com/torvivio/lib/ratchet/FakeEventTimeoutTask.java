/*
 * Timer task that closes a pending fake event after the state machine's timeout: it clears the
 * timer reference, decrements the fake count under the machine's lock, and reports the extraction
 * as fake.
 */
package com.torvivio.lib.ratchet;

import java.util.TimerTask;

class FakeEventTimeoutTask extends TimerTask {
	
	final RecorderStateMachine recorder;

	FakeEventTimeoutTask(RecorderStateMachine recorder) {
		super();
		this.recorder = recorder;
	}

	@Override
	public void run() {
		recorder.timeoutTimer = null;
		synchronized (recorder) {
			recorder.fakeEventCount--;
		}
		
		if (recorder.blackboxCallback != null) {
			recorder.blackboxCallback.onEventExtracted(true);
		}
	}
}
