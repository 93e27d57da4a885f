/*
 * Starts and stops a background audio capture thread that hands captured bytes to one listener.
 * The running field is the flag that thread checks on each pass, so start sets it and stop clears
 * it.
 */
package com.torvivio.lib.ratchet.recorder;

import android.media.AudioRecord;

public class AudioReader {
	final String tag = "AudioReader";
	
    final AudioListener listener;
    
    private final int sampleRate = 8000;
    private final int channelConfig = 2 << 3;
    private final int audioFormat = 2;
    
    boolean running = false;
    
    public AudioReader(AudioListener listener) {
        this.listener = listener;
    }
	
    public void start() {
        Thread audioRecorderThread = new AudioReaderThread(this);
        // Set before the thread starts, so a stop called before it runs still ends it.
        running = true;
        audioRecorderThread.start();
    }
    
    public void stop() {
    	running = false;
    }
  	
    /**
     * Asks AudioRecord for its minimum buffer size, using this class's rate, channel and format
     * values as they stand.
     */
    public int getBufferSize() {
		return AudioRecord.getMinBufferSize(sampleRate,
				channelConfig, audioFormat);
	}
}
