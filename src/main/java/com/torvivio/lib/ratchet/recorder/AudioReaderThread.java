/*
 * Capture thread behind an audio reader. Its constructor runs on the thread that calls start and
 * builds a microphone recorder at 8 kHz, mono, 16-bit PCM, using the minimum buffer size. run then
 * reads into that buffer while the reader's running flag is set. Each chunk goes to the reader's
 * listener and to the byte-stream callback as its own array. When the loop ends, the recorder is
 * stopped and released and the callback is closed.
 */
package com.torvivio.lib.ratchet.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.torvivio.lib.logging.Logger;

class AudioReaderThread extends Thread {
	final private boolean enabled = false;
    
    final AudioReader reader;
    
    private ByteStreamListener callback;
    
    private int bufferSize;
	
	private AudioRecord audioRecord;
	private byte[] buffer;

	AudioReaderThread(AudioReader reader) {
		this.reader = reader;
		
		// 8 kHz, mono, 16-bit PCM
    	bufferSize = AudioRecord.getMinBufferSize(8000,
    			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    	audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
    			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    	buffer = new byte[bufferSize];
    	
    	Logger.warn(reader.tag, "buffer size = "+bufferSize);
	}

	@Override
	public void run() {
		audioRecord.startRecording();
		
	    try {
	    	// The flag is checked once per pass, so a stop takes effect only after the current
	    	// read returns.
	    	while (reader.running) {
	    		// Asks for a whole buffer. For example, 320 bytes returned are 160 samples, which
	    		// is 20 ms at 8 kHz.
	    		int length = audioRecord.read(buffer, 0, bufferSize);
	    		// A negative error code ends the capture, which then stops and releases the recorder.
	    		if (length < 0) {
	    			break;
	    		}
	    		// Copies just the bytes read so listeners get an exact-length array they may keep.
	    		final byte[] shrinkedBuffer = new byte[length];
	    		System.arraycopy(buffer, 0, shrinkedBuffer, 0, length);
	    		
	    		if (reader.listener != null) {
	    			reader.listener.onAudioData(shrinkedBuffer, shrinkedBuffer.length);
	    		}
	    		
	    		if (callback != null) {
	    			callback.write(shrinkedBuffer);
	    		}
	    	}
	    	audioRecord.stop();
	    	audioRecord.release();
	    	
	    	if (callback != null) {
	    		callback.close();
	    	}
	    	
	    } catch (IllegalStateException e) {
	    }
		Logger.debug(reader.tag, "AudioReaderThread exit");
		
	}
}
