/*
 * Holds the inputs for one event-recording worker: the queued video segments, an optional audio
 * pool, storage, codec init data, frame size and listener. start creates an EventWriterThread that
 * reads these package-private fields directly. It names the thread from a static counter shared by
 * all instances and then increments that counter.
 */
package com.torvivio.lib.recording.writer;

import com.torvivio.lib.recorder.frames.BufferPool;
import com.torvivio.lib.recorder.frames.SegmentQueue;
import com.torvivio.lib.storage.RecordingStorage;

public class EventWriter {
	final EventWriterListener listener;
	final SegmentQueue videoSource;
	BufferPool unitSource;
	final RecordingStorage eventStorage;
	private final int bufferSeconds;
	final byte[] extraData;
	private static int instanceCount = 0;
	final int width;
	final int height;
	/**
	 * The name reads the counter at construction, while start reads it again for the thread name
	 * and then increments it.
	 */
	final String name = "EventWriter #" + instanceCount;
	boolean stopped = false;
	/**
	 * The thread reads and clears this flag. While it is set, a pass that finds queued footage
	 * writes that footage to a file in the root directory.
	 */
	boolean preBufferPending;
	
	public EventWriter(SegmentQueue videoSource, RecordingStorage eventStorage, int bufferSeconds, byte[] extraData, int width, int height, BufferPool unitSource, EventWriterListener listener) {
		this.videoSource = videoSource;
		this.eventStorage = eventStorage;
		this.bufferSeconds = bufferSeconds;
		this.extraData = extraData;
		this.width = width;
		this.height = height;
		this.listener = listener;
		this.unitSource = unitSource;
	}
	
	public void stop() {
		
	}
	
	public void start() {
		final String threadName = "event_writer_thread #" + instanceCount++;
		new EventWriterThread(this, threadName).start();
	}
}
