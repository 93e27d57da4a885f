package com.torvivio.lib.ratchet.recorder;

import android.media.MediaCodecInfo;

/**
 * Snapshot of an encoder's size, bitrate and frame rate; setters change only this copy until it is
 * passed to configure.
 */
public final class EncoderConfig {

	final Encoder encoder;
	private int width, height;
	private int bitrate;
	private int frameRate;
	
	public EncoderConfig(Encoder encoder) {
		this.encoder = encoder;
		this.width = encoder.width;
		this.height = encoder.height;
		this.bitrate = encoder.bitrate;
		this.frameRate = encoder.frameRate;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}
	
	public int getBitrate() {
		return bitrate;
	}
	
	public int getFrameRate() {
		return frameRate;
	}
	
	/**
	 * Maps the encoder's color format to an internal profile number, or -1 for formats not listed.
	 */
	public int detectProfile() {
		String modelName = Encoder.getDefaultCodecName().toLowerCase();
		// Semi-planar with a codec name containing ".sec." on a device with 4 CPU cores
		// gets profile 5 instead of 3.
		boolean secDevice = (modelName.indexOf(".sec.") >= 0) && 
				(encoder.getCpuCount() == 4);
				
		int profile = -1;
		switch (encoder.colorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			profile = 1;
			break;
			
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			profile = 2;
			break;
		
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			profile = secDevice ? 5 : 3;
			break;
		
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			profile = 4;
			break;
		// These two vendor formats share profile 3 with plain semi-planar.
		case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
			profile = 3;	
			break;
		}
		return profile;
	}
}
