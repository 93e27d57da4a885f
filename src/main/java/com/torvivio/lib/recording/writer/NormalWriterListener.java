package com.torvivio.lib.recording.writer;

/**
 * Callbacks for a normal writer; durations use whatever units the writer passes.
 */
public interface NormalWriterListener {
	void onWriteStarted();
	void onWriteFinished();
	void onWriteError(int e);
	void onFrameWritten(long duration);
	void onChunkWritten(long duration);
	void onDurationUpdated(long l);
	void onWriterClosed();
	void onAborted();
}
