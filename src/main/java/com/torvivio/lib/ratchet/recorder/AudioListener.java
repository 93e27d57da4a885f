/*
 * Receives each chunk of captured audio bytes with its length.
 */
package com.torvivio.lib.ratchet.recorder;

public interface AudioListener {
	public void onAudioData(byte[] data, int length); 
}
