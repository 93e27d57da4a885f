/*
 * Receives VideoRecorder events: the recording reached its time limit, or an error code.
 */
package com.torvivio.lib.optimus;

public interface RecorderCallback {
	void onMaxDuration();
	void onError(int what);
}
