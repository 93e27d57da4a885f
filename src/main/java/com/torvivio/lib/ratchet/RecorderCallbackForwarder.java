package com.torvivio.lib.ratchet;

import com.torvivio.lib.ratchet.recorder.LevelListener;

/**
 * Passes storage level warnings from the camera recorder on to the blackbox callback, if one is
 * set.
 */
class RecorderCallbackForwarder implements LevelListener {
	
	final RecorderStateMachine recorder;

	RecorderCallbackForwarder(RecorderStateMachine recorder) {
		super();
		this.recorder = recorder;
	}

	@Override
	public void onStallCleared() {
		if (recorder.callback2 != null) {
			recorder.callback2.onStallCleared();
		}
	}

	@Override
	public void onWarningLevel(long limit) {
		if (recorder.callback2 != null) {
			recorder.callback2.onWarning(limit);
		}
	}

	@Override
	public void onCriticalLevel(long limit) {
		if (recorder.callback2 != null) {
			recorder.callback2.onCritical(limit);
		}
	}

	@Override
	public void onStall(long capacity) {
		if (recorder.callback2 != null) {
			recorder.callback2.onStall(capacity);
		}
	}
}
