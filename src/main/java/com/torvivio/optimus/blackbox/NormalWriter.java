/*
 * Holds the settings and flags a NormalWriterThread reads while moving frame groups from pending
 * into mp4 files and then into written. start launches the thread; startWriting later switches it
 * from measured batches to draining pending fully.
 */
package com.torvivio.optimus.blackbox;

import com.torvivio.lib.recording.RecordingConfig;

/**
 * 
 * 
 * write normal video queue into mp4 files
 * 
 * 
 */
public class NormalWriter {
	
	private static int instanceCount = 0;	
	/**
	 * The name takes the count at construction; start increments it when naming the thread.
	 */
	final String name = "NormalWriter #"+instanceCount;
	boolean stopRequested = false;
	final FrameQueue pending;
	final FrameQueue written;
	final int width;
	final int height;
	final int fps;
	final byte[] codecConfig;
	final WriterListener listener;
	final StorageManager storage;
	private final int timescale;
	
	boolean writing = false;
	boolean lowSpaceWarned = false;
	boolean outOfSpace = false;
	boolean criticalWarned = false;
	
	int measureTime = RecordingConfig.MIN_INTERVAL_MS;
	public NormalWriter(StorageManager storage,
			FrameQueue pending, 
			FrameQueue written,
			int timescale, byte[] codecConfig, int width, int height, int fps, WriterListener listener) {
		this.pending = pending;
		this.written = written;
		this.timescale = timescale;
		this.codecConfig = codecConfig;
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.listener = listener;		
		this.storage = storage;
	}

	public void start(){		
		String tname = "normal_writer_thread #"+instanceCount++;
		new NormalWriterThread(this, tname).start();
	}
	
	/**
	 * Takes seconds and stores milliseconds: 3 becomes 3000.
	 */
	public void setMeasureTime(int measureTimeInSecond){
		measureTime = measureTimeInSecond*1000;
	}
	
	public void startWriting(){
		writing = true;
	}
	
	public void requestStop(){
		stopRequested = true;
	}
}
