/*
 * Receives encoder configuration bytes and each encoded NAL unit with its timestamp.
 */
package com.torvivio.lib.ratchet.recorder;

public interface DataListener {
	public void onConfigData(byte[] configData);
	public void onFrame(byte[] nalUnit, long pts, boolean isKeyFrame);
}
