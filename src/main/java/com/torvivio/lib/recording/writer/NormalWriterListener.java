/*
 * Callbacks from a normal recording worker: start, finish and error codes, free-space levels in
 * megabytes, and notices when the critical and stall levels clear.
 */
package com.torvivio.lib.recording.writer;

public interface NormalWriterListener {
	void onWriteStarted();
	void onWriteFinished();
	void onWriteError(int errorCode);
	void onWarningLevel(long availableMb);
	void onStallLevel(long availableMb);
	void onCriticalLevel(long availableMb);
	void onCriticalCleared();
	void onStallCleared();
}
