package com.torvivio.optimus.blackbox;

import android.net.LocalServerSocket;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.metadata.MetadataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VideoReader {
	private static int counter = 0;
	/**
	 * Tag takes the counter before start increments it, so each reader shares the number of its
	 * thread.
	 */
	final String logTag = "VideoReader #" + counter;
	
	final FrameQueue frameQueue;
	boolean keyFrameRequested = false;
	boolean aborted = false;
	private boolean stopped = false;
	
	MetadataSource metadataSource;

	private boolean dumpMode = false;
	
	final LocalServerSocket serverSocket;
	final ByteBuffer lengthBuffer;
	final VideoReaderListener listener;
	
	public VideoReader(LocalServerSocket serverSocket, FrameQueue frameQueue, 
			VideoReaderListener listener) {
		this.serverSocket = serverSocket;
		this.frameQueue = frameQueue;
		this.listener = listener;
		
		lengthBuffer = ByteBuffer.allocate(4);
		lengthBuffer.order(ByteOrder.BIG_ENDIAN);
	}
	
	/**
	 * Scans byte by byte for "mdat"; a mismatch restarts the search at the next 'm', which may be
	 * the mismatched byte itself.
	 */
	void findMdatBox(InputStream inputStream) throws IOException {
		boolean found = false;
		int c = 0;
		while (!found) {
			// find character 'm' (unless the mismatched byte was one):
			while (c != 'm') {
				if ((c = inputStream.read()) == -1) {
					throw new StreamEndException(this);
				}
			}
			// find string 'mdat':
			if ((c = inputStream.read()) == -1) {
				throw new StreamEndException(this);
			}
			if (c != 'd') {
				continue;
			}
			if ((c = inputStream.read()) == -1) {
				throw new StreamEndException(this);
			}
			if (c != 'a') {
				continue;
			}
			if ((c = inputStream.read()) == -1) {
				throw new StreamEndException(this);
			}
			if (c != 't') {
				continue;
			}
			found = true;
			CarooLog.info(logTag, "found mdat!");
		}
	}
	
	final void skipBytes(InputStream inputStream, int n) throws IOException {
		for (int i = 0; i < n; ++i) {
			int c = inputStream.read();
			if (c < 0) {
				throw new StreamEndException(this);
			}
		}
	}
	
	/**
	 * Fills the 4-byte big-endian length prefix; readers take the value with getInt(0).
	 */
	final void readLength(InputStream inputStream) throws IOException {
		lengthBuffer.rewind();
		for (int i = 0; i < 4; ++i) {
			int c = inputStream.read();
			if (c < 0) {
				throw new StreamEndException(this);
			}
			lengthBuffer.put((byte) c);
		}
	}
	
	public void start() {
		String threadName = "video_reader_thread #" + (counter++);
		if (!dumpMode) {
			new VideoReaderThread(this, threadName).start();
		} else {
			new VideoDumpThread(this, threadName).start();
		}
	}
	
	public void setMetadataSource(MetadataSource metadataSource) {
		this.metadataSource = metadataSource;
	}
	
	/**
	 * Sets a flag that no reading loop checks.
	 */
	public void stop() {
		keyFrameRequested = false;
		stopped = true;
	}
	
	public void requestKeyFrame() {
		keyFrameRequested = true;
	}
	
	/**
	 * While set, the reader thread drops frames and discards its open group.
	 */
	public void abort() {
		aborted = true;
	}
}
