/*
 * Receives MediaRecorderWrapper outcomes: started, stopped, or an integer error code.
 */
package com.torvivio.optimus.blackbox;

public interface RecorderCallback {
	void onStarted();

	void onError(int error);

	void onStopped();
}
