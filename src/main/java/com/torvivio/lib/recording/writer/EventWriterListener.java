/*
 * Callbacks EventWriterThread makes; onError gets 13 for I/O failures and 99 otherwise, and file
 * paths may be null.
 */
package com.torvivio.lib.recording.writer;

public interface EventWriterListener {
	void onFileClosed(String fileName);
	void onEventFinished();
	void onError(int errorCode);
	void onFileCreated(String fileName);
}
