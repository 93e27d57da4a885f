/*
 * Alternative reader thread that writes the raw stream to disk. It opens a fixed dump file,
 * accepts one connection on the reader's server socket and copies every received byte into the
 * file. Copying continues until the stream ends or a read fails. It queues no frames and calls no
 * listener.
 */
package com.torvivio.optimus.blackbox;

import android.net.LocalSocket;

import com.torvivio.caroo.util.CarooLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class VideoDumpThread extends Thread {
	
	final VideoReader reader;

	public VideoDumpThread(VideoReader reader, String name) {
		super(name);
		this.reader = reader;
		setPriority(MAX_PRIORITY);
	}
	
	@Override
	public void run() {
		LocalSocket socket = null;
		InputStream inputStream = null;
		final FileOutputStream fos;
		try {
			// If the file cannot be opened, the thread returns before accept is called.
			fos = new FileOutputStream(new File("/sdcard/CaroO2/dump.dat"));
		} catch (FileNotFoundException e) {
			CarooLog.error(reader.logTag, "Failed to open dump file", e);
			return;
		}
		
		try {
			socket = reader.serverSocket.accept();
			inputStream = socket.getInputStream();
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
			try {
				fos.close();
			} catch (IOException ioe) {
			}
			return;
		}
	
		// Bytes go straight to the file without parsing; a read may return fewer than 2048 bytes,
		// and only len bytes are written.
		byte[] b = new byte[2048];
		try {
			while (true) {
				int len = inputStream.read(b);
				CarooLog.debug(reader.logTag, "read " + len + " bytes");
				// A negative count means end of stream. Turning it into StreamEndException logs
				// the normal end apart from real read failures.
				if (len < 0) {
					throw new StreamEndException(reader);
				}
				fos.write(b, 0, len);
			}
		} catch (StreamEndException e) {
			CarooLog.error(reader.logTag, "End of video stream!");
		} catch (Exception e) {
			CarooLog.error(reader.logTag, "Failed to read video stream", e);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		
		CarooLog.info(reader.logTag, "Video dump thread exit!");
	}
}
