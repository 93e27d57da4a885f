/*
 * Relays level notices carrying the available megabytes (warning, critical, stall) and stall
 * cleared from CameraRecorder, where canPrepare sets it as warning listener, to the state
 * machine's BlackboxCallback. The callback field is read on each notice, so one set later still
 * gets them; with no callback they are dropped.
 */
package com.torvivio.lib.ratchet;

import com.torvivio.lib.ratchet.recorder.LevelListener;

class RecorderCallbackForwarder implements LevelListener {
	
	final RecorderStateMachine recorder;

	RecorderCallbackForwarder(RecorderStateMachine recorder) {
		super();
		this.recorder = recorder;
	}

	@Override
	public void onStallCleared() {
		if (recorder.blackboxCallback != null) {
			recorder.blackboxCallback.onStallCleared();
		}
	}

	@Override
	public void onWarningLevel(long availableMb) {
		if (recorder.blackboxCallback != null) {
			recorder.blackboxCallback.onWarning(availableMb);
		}
	}

	@Override
	public void onCriticalLevel(long availableMb) {
		if (recorder.blackboxCallback != null) {
			recorder.blackboxCallback.onCritical(availableMb);
		}
	}

	@Override
	public void onStall(long availableMb) {
		if (recorder.blackboxCallback != null) {
			recorder.blackboxCallback.onStall(availableMb);
		}
	}
}
