/*
 * Reader thread that accepts one local socket connection, skips ahead to the first mdat marker,
 * then parses length-prefixed H.264 NAL units. Units are collected into frame groups, each opened
 * by an IDR frame and queued on the reader's frame queue when the next IDR arrives. When the loop
 * ends by stream end, a bad size or an exception, the open group is queued marked last. If no
 * group is open, an empty one is queued instead. Then the stream and socket close and the listener
 * hears onStopped.
 */
package com.torvivio.optimus.blackbox;

import android.net.LocalSocket;
import android.os.SystemClock;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.metadata.MediaSample;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

class VideoReaderThread extends Thread {
	
	final VideoReader reader;

	public VideoReaderThread(VideoReader reader, String name) {
		super(name);
		this.reader = reader;
		setPriority(MAX_PRIORITY);
	}
	
	@Override
	public void run() {
		LocalSocket socket = null;
		byte[] buffer;
		FrameGroup group = null;
		
		InputStream inputStream = null;
		try {
			socket = reader.serverSocket.accept();
			// A 512 KiB receive buffer with a matching BufferedInputStream, so the byte-by-byte
			// reads of findMdatBox and readLength come from memory.
			socket.setReceiveBufferSize(512 * 1024);
			inputStream = new BufferedInputStream(socket.getInputStream(), 512 * 1024);
			CarooLog.debug(reader.logTag, "Receive socket connected...");
		} catch (IOException e) {
			CarooLog.error(reader.logTag, "Failed to connect receive socket", e);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ex) {
				}
			}
			if (reader.listener != null) {
				// Code 11 reports a failed accept or stream setup; onStarted is not sent in this
				// case.
				reader.listener.onError(11);
			}
			return;
		}
		
		if (reader.listener != null) {
			reader.listener.onStarted();
		}
	
		try {
			reader.findMdatBox(inputStream);
			while (true) {
				reader.readLength(inputStream);
				buffer = reader.lengthBuffer.array();
				
				// Four '?' bytes in place of a length are treated as filler. They and the next
				// four bytes are dropped, then the length is read again.
				if (buffer[0]=='?' && buffer[1]=='?' && buffer[2]=='?' && buffer[3]=='?') {
					CarooLog.warn(reader.logTag, "Skip invalid bytes (for HTC sensation)");
					reader.skipBytes(inputStream, 4);
					reader.readLength(inputStream);
				}
				
				byte[] header = reader.lengthBuffer.array();
				// Reads the header as a big-endian int without moving the buffer position. For
				// example, bytes 00 00 03 E8 give 1000.
				int size = reader.lengthBuffer.getInt(0); 
				
				// Sizes outside 1 to 262144 bytes end parsing. The rest of the input is read and
				// discarded, and the loop exits so the last group is queued.
				if (size <= 0 || size > 256 * 1024) {
					CarooLog.error(reader.logTag, "Invalid frame size: " + size);
					while (inputStream.read() != -1) {}
					break;
				}
				
				try {
					// The frame keeps its 4-byte length header in front. For size 1000 the array
					// is 1004 bytes: the header at 0 to 3 and the NAL unit at 4 to 1003.
					buffer = new byte[size + 4];
				} catch (OutOfMemoryError e) {
					// After a failed allocation, it asks for garbage collection, pauses 100 ms and
					// tries once more. A second failure reports code 12 and goes on to the next
					// length read.
					CarooLog.warn(reader.logTag, "Failed to allocate frame! size=" + size + " => retry after causing gc");
					System.gc();
					SystemClock.sleep(100);
					try {
						buffer = new byte[size + 4];
					} catch (OutOfMemoryError err) {
						CarooLog.error(reader.logTag, "Failed to allocate frame! => exit");
						if (reader.listener != null) {
							reader.listener.onError(12);
						}
						continue;
					}
				}
				
				System.arraycopy(header, 0, buffer, 0, 4);
				int offset = 4;
				// A read may return fewer bytes than asked, so it loops, advancing offset and
				// shrinking size until the whole unit is in.
				while (size > 0) {
					int len = inputStream.read(buffer, offset, size);
					if (len < 0) {
						CarooLog.debug(reader.logTag, "End of stream while read frame");
						throw new StreamEndException(reader);
					}
					offset += len;
					size -= len;
				}
				
				// The low five bits of the NAL header byte give the unit type. Only 5 (IDR slice)
				// and 1 (non-IDR slice) are kept; parameter sets and other units are dropped.
				int type = (buffer[4] & 0x1f);
				if (type != 5 && type != 1) {
					CarooLog.warn(reader.logTag, "other type: " + type + " => skip");
					continue;
				}

				// While aborted, the open group is emptied and dropped and every later frame is
				// discarded, but reading goes on until the stream ends.
				if (reader.aborted) {
					if (group != null) {
						group.clear();
						group = null;
					}
					continue;
				}
				
				// An IDR frame closes the current group, stamping its duration and queueing it,
				// then opens a new one. For example, IDRs about 1000 ms apart give groups of about
				// 1000 ms.
				if (type == 5) {
					if (group != null) {
						group.computeDuration();
						reader.frameQueue.add(group);
					}
					group = new FrameGroup();
				}
				
				// Frames that arrive before the first IDR have no group and are dropped.
				if (group != null) {
					// A pending key-frame request marks the group that receives the next kept
					// frame, then the request is cleared.
					if (reader.keyFrameRequested) {
						reader.keyFrameRequested = false;
						group.setKeyRequested(true);
					}
					
					// Only key frames take a sample from the metadata source; it must be set before a
					// key frame arrives.
					MediaSample frame = (type == 5) ? reader.metadataSource.snapshot() : null;
					group.add(new AccessUnit(buffer, 0, buffer.length, type == 5, frame));
				}
			}
		} catch (StreamEndException e) {
			CarooLog.debug(reader.logTag, "End of video stream!");
		} catch (Exception e) {
			CarooLog.error(reader.logTag, "Failed to read video stream", e);
		}
	
		// Queues a group marked last even when no frame arrived, so the queue always ends with an
		// end marker whose key request flag is off.
		if (group == null) {
			group = new FrameGroup();
		}
		group.setLast(true);
		group.setKeyRequested(false);
		reader.frameQueue.add(group);
		
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				CarooLog.error(reader.logTag, "Failed to close receive socket input stream");
			}
		}
		
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				CarooLog.error(reader.logTag, "Failed to close receive socket");
			}
		}
		if (reader.listener != null) {
			reader.listener.onStopped();
		}
		CarooLog.debug(reader.logTag, "Video Reader thread exit!");
	}
}
