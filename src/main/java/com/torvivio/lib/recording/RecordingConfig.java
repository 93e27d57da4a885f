/*
 * Holds the settings for one recording: sensitivity level, sources, frame size, bitrate, storage
 * directory and limits, overlay flag and timing values, together with public static tables of
 * bitrate, duration and free-space thresholds. The string setters map preference values to
 * numbers; setVideoBitrate and setStorageLimitGb keep the previous value for input they do not
 * recognize.
 */
package com.torvivio.lib.recording;

import com.torvivio.lib.logging.Logger;

public final class RecordingConfig {

	/**
	 * Level 2 matches the fallback that setSensitivity uses for unrecognized strings.
	 */
	private int sensitivity = 2;
	
	private int videoSource = -1;
	private int audioSource = -1;
	
	private int videoWidth = -1;
	private int videoHeight = -1;
	private int frameRate = -1;
	
	private String storageDir;
	private int videoBitrate = -1;
	private int storageLimitGb = 0;
	private boolean audioEnabled;
	private boolean allowFallback = true;
	private boolean logEnabled = true;
	
	/**
	 * These statics are public and not final, so any code can change them at run time; the values
	 * derived from them below are captured once, at class initialization.
	 */
	public static int BITRATE_HD_HIGH = 12000000;
	public static int BITRATE_HD_MEDIUM = 9000000;
	public static int BITRATE_HD_LOW = 6000000;
	public static int BITRATE_SD_HIGH = 4000000;
	public static int BITRATE_SD_MEDIUM = 2000000;
	public static int BITRATE_SD_LOW = 1000000;

	public static int DEFAULT_MAX_DURATION_MS = 180000;
	public static int DEFAULT_INTERVAL_MS = 20000;
	public static int MIN_INTERVAL_MS = 10000;
	/**
	 * Copied when the class initializes, so it stays 20000 even if DEFAULT_INTERVAL_MS is changed
	 * later.
	 */
	public static int EVENT_BUFFER_LENGTH = DEFAULT_INTERVAL_MS;

	public static int HD_RESERVE_MB = 1200;
	public static int DEFAULT_RESERVE_MB = 300;
	private int reserveMb = DEFAULT_RESERVE_MB;
	
	public static long SPACE_SAFE_MB = 500;
	public static long SPACE_LOW_MB = 400;
	public static long SPACE_CRITICAL_MB = 300;
	public static long SPACE_MIN_MB = 50;
	/** free MB the main menu asks for before recording: the unused top of the MB bands above */
	public static long BLACKBOX_SPACE_IN_MB = SPACE_SAFE_MB;
	
	private boolean overlayEnabled = false;
	private int timeoutMs = DEFAULT_MAX_DURATION_MS;
	private int pollIntervalMs = DEFAULT_INTERVAL_MS;
	/**
	 * Both timeouts are half the poll interval, 10000 ms by default, which depends on
	 * pollIntervalMs being declared above, since field initializers run in textual order.
	 */
	private int connectTimeoutMs = (pollIntervalMs / 2);
	private int readTimeoutMs = (pollIntervalMs / 2);
	
	public int getSensitivity() {
		return sensitivity;
	}
	
	/**
	 * Unknown strings, including "medium", fall back to the default level 2; "off" maps to 5,
	 * which turns motion detection off. A null argument throws.
	 */
	public void setSensitivity(String level) {
		if (level.equals("very_high")) {
			this.sensitivity = 4;
		} else if (level.equals("high")) {
			this.sensitivity = 3;
		} else if (level.equals("low")) {
			this.sensitivity = 1;
		} else if (level.equals("very_low")) {
			this.sensitivity = 0;
		} else if (level.equals("off")) {
			this.sensitivity = 5;
		} else {
			this.sensitivity = 2;
		}
	}
	
	/**
	 * Picks one of six bitrates from the HD or SD table. An unknown quality leaves videoBitrate
	 * unchanged (-1 if it was never set), and a null quality throws. Example: "medium" with
	 * isHdProfile true gives 9000000.
	 */
	public void setVideoBitrate(String quality, boolean isHdProfile) {
		if (isHdProfile) {
			if (quality.equals("high"))
				videoBitrate = BITRATE_HD_HIGH;
			else if (quality.equals("medium"))
				videoBitrate = BITRATE_HD_MEDIUM;
			else if (quality.equals("low"))
				videoBitrate = BITRATE_HD_LOW;
		} else {
			if (quality.equals("high"))
				videoBitrate = BITRATE_SD_HIGH;
			else if (quality.equals("medium"))
				videoBitrate = BITRATE_SD_MEDIUM;
			else if (quality.equals("low"))
				videoBitrate = BITRATE_SD_LOW;
		}
		
		Logger.warn("config", "video bitrate = " + videoBitrate);
	}
	
	public void setAudioEnabled(boolean enabled) {
		audioEnabled = enabled;
	}

	public int getVideoSource() {
		return videoSource;
	}

	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}

	public void setOverlayEnabled(boolean overlayEnabled) {
		this.overlayEnabled = overlayEnabled;
	}

	public int getAudioSource() {
		return audioSource;
	}

	/**
	 * A non-numeric value is ignored and the previous storage limit is kept; a null string also
	 * fails parsing and is ignored.
	 */
	public void setStorageLimitGb(String storageLimitGb) {
		try {
			this.storageLimitGb = Integer.parseInt(storageLimitGb);
		} catch (NumberFormatException e) {
		}
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getFrameRate() {
		return frameRate;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}

	public String getStorageDir() {
		return storageDir;
	}

	public int getStorageLimitGb() {
		return storageLimitGb;
	}

	public boolean isAudioEnabled() {
		return audioEnabled;
	}

	public int getReserveMb() {
		return reserveMb;
	}

	public boolean isOverlayEnabled() {
		return overlayEnabled;
	}

	public void setReserveMb(int reserveMb) {
		this.reserveMb = reserveMb;
	}

	/**
	 * Replaces the initial -1 by -1 frame size.
	 */
	public void setVideoFrameSize(int width, int height) {
		this.videoWidth = width;
		this.videoHeight = height;
		Logger.warn("config", "setVideoFrameSize : " + width + " x " + height);
	}
}
