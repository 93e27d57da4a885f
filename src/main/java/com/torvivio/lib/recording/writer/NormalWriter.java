/*
 * Holds the inputs for a normal recording worker and starts a NormalWriterThread that reads these
 * package-private fields directly. requestStop only sets the stopped flag; it neither waits for
 * nor interrupts the thread.
 */
package com.torvivio.lib.recording.writer;

import com.torvivio.lib.recorder.frames.BufferPool;
import com.torvivio.lib.recorder.frames.SegmentQueue;
import com.torvivio.lib.storage.RecordingStorage;

public class NormalWriter {
	final NormalWriterListener listener;
	final SegmentQueue videoSource;
	BufferPool unitSource;
	final RecordingStorage storage;
	final byte[] extraData;
	final int width;
	final int height;
	private static int instanceCount = 0;
	/**
	 * The name reads the counter at construction, while start reads it for the thread name and
	 * then increments it.
	 */
	final String name = "NormalWriter #" + instanceCount;
	boolean stopped = false;
	/**
	 * This class never changes these flags after construction.
	 */
	boolean lowSpaceWarned = false;
	boolean paused = false;
	boolean closing = false;
	
	public NormalWriter(SegmentQueue videoSource, RecordingStorage normalStorage, int bufferSeconds, byte[] extraData, int width, int height, BufferPool unitSource, NormalWriterListener listener) {
		this.videoSource = videoSource;
		this.storage = normalStorage;
		this.extraData = extraData;
		this.width = width;
		this.height = height;
		this.unitSource = unitSource;
		this.listener = listener;
	}
	
	public void start() {
		final String threadName = "normal_writer_thread #" + instanceCount++;
		new NormalWriterThread(this, threadName).start();
	}
	
	public void requestStop() {
		stopped = true;
	}

}
