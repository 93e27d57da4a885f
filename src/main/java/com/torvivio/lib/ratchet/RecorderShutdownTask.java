package com.torvivio.lib.ratchet;

/**
 * Runs on the recorder's looper after the messages already queued, such as a client's stop and
 * release: a recorder still recording is stopped first, then the looper quits so its thread ends.
 */
class RecorderShutdownTask implements Runnable {
	final RecorderStateMachine recorder;

	RecorderShutdownTask(RecorderStateMachine recorder) {
		this.recorder = recorder;
	}

	@Override
	public void run() {
		if (recorder.isRecording()) {
			// the stop is queued ahead of this task's next run
			recorder.sendStop();
			// Reposted so the recording check runs again once the queued stop has been handled.
			recorder.post(this);
			return;
		}
		// Quitting drops any messages still queued behind this task.
		recorder.getLooper().quit();
	}
}
