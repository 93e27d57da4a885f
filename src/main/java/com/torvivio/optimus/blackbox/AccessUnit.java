package com.torvivio.optimus.blackbox;

import com.torvivio.lib.metadata.MediaSample;

/**
 * 
 * wrapper for a video frame
 * 
 */
public class AccessUnit {
	/**
	 * Holds one encoded frame and its optional metadata sample.
	 */
	private byte[] data;
	private int duration;
	private int timestamp;
	private boolean keyFrame;
	private MediaSample frame; // for metadata record

	/**
	 * constructor
	 * @param data : encoded frame data
	 * @param duration : frame duration in 90kHz ticks
	 * @param timestamp : frame time
	 * @param keyFrame : whether data is a key frame or not
	 * @param frame : corresponding mp4sample object including metadata
	 */
	public AccessUnit(byte[] data, int duration, int timestamp, boolean keyFrame, MediaSample frame) {
		this.data = data;
		this.duration = duration;
		this.timestamp = timestamp;
		this.keyFrame = keyFrame;
		this.frame = frame;
	}

	/**
	 * Overwritten by the normal writer with the estimated frame interval in 90kHz ticks.
	 */
	public void setDuration(int duration){
		this.duration = duration;
	}
	public byte[] getData() {
		return data;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}

	public int getDuration() {
		return duration;
	}

	public MediaSample getFrame() {
		return frame;
	}
}
