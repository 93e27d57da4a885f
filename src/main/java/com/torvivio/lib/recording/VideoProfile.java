/*
 * Holds one recordable video size with its paired preview size, copying the camera id and frame
 * rate from the owning CameraProfiles.
 */
package com.torvivio.lib.recording;

public class VideoProfile {
	final CameraProfiles owner;
	public VideoQuality quality;
	public int cameraId;
	public int previewWidth;
	public int previewHeight;
	public int width;
	public int height;
	public int frameRate;
	public int bitrate;

	VideoProfile(CameraProfiles owner, int width, int height, int previewWidth, int previewHeight) {
		this.owner = owner;

		// Quality follows width alone, so other widths leave it null; the constructor leaves
		// bitrate at 0.
		if (width == 640 || width == 720) {
			quality = VideoQuality.SD;
		} else if (width == 1280) {
			quality = VideoQuality.HD;
		} else if (width == 1920) {
			quality = VideoQuality.FULL_HD;
		}

		this.cameraId = owner.cameraId;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.width = width;
		this.height = height;
		this.frameRate = owner.frameRate;
	}
}
