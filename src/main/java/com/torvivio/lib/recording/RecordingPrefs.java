/*
 * Stores the camera's recording profiles in the "blackbox_settings_prefs" shared preferences.
 * resetPrefs wipes the store, writes the version string and runs storeProfiles, which asks
 * ProfileSelector for SD and HD profiles for MediaRecorder and, on API 16 and later, for
 * MediaCodec, then writes their sizes, frame rates and bitrates. isVersionCurrent tells whether
 * the stored data matches the running SDK level and this class's version string. The getters
 * return -1, null or false when a key is absent.
 */
package com.torvivio.lib.recording;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class RecordingPrefs {
	
	private final String version = "1.1.7";
	private final SharedPreferences prefs;
	/**
	 * One editor serves the object's whole lifetime, so uncommitted puts from any method are saved
	 * by whichever commit comes next.
	 */
	private final SharedPreferences.Editor editor;
	private final Context context;
	
	/**
	 * The mc- keys keep the MediaCodec sizes apart from the plain sd_ and hd_ keys used for
	 * MediaRecorder.
	 */
	private final String sdSizeKey = "mc-sd-size";
	private final String hdSizeKey = "mc-hd-size";
	private final String sdWidthKey = "mc-sd-width";
	private final String sdHeightKey = "mc-sd-height";
	private final String hdWidthKey = "mc-hd-width";
	private final String hdHeightKey = "mc-hd-height";
	private final String frameRateKey = "mc-frame-rate";

	public RecordingPrefs(Context context) {
		prefs = context.getSharedPreferences("blackbox_settings_prefs",
				Context.MODE_PRIVATE);
		editor = prefs.edit();		
		this.context = context;
	}

	private void putSdBitrate(int sdBitrate) {
		editor.putInt("sd_bitrate", sdBitrate);
		editor.commit();
	}
	
	private void putSdSize(int width, int height) {
		editor.putInt("sd_width", width);
		editor.putInt("sd_height", height);
		String size = String.valueOf(width) + " x " + String.valueOf(height);
		editor.putString("sd_size", size);
		editor.commit();
	}
	
	private void putSupportHd(boolean isHdSupported) {
		editor.putBoolean("support_hd", isHdSupported);
		editor.commit();
	}
	
	private void putSdFrameRate(int frameRate) {
		editor.putInt("sd_framerate", frameRate);
		editor.commit();
	}
	
	private void putHdSize(int width, int height) {
		editor.putInt("hd_width", width);
		editor.putInt("hd_height", height);
		String size = String.valueOf(width) + " x " + String.valueOf(height);
		editor.putString("hd_size", size);
		editor.commit();
	}
	
	private void putHdBitrate(int hdBitrate) {
		editor.putInt("hd_bitrate", hdBitrate);
		editor.commit();
	}

	private void putMcSdSize(int width, int height) {
		editor.putInt(sdWidthKey, width);
		editor.putInt(sdHeightKey, height);
		String size = String.valueOf(width) + " x " + String.valueOf(height);
		editor.putString(sdSizeKey, size);
		editor.commit();
	}

	private void putHdFrameRate(int frameRate) {
		editor.putInt("hd_framerate", frameRate);
		editor.commit();
	}
	
	private void putMcHdSize(int width, int height) {
		editor.putInt(hdWidthKey, width);
		editor.putInt(hdHeightKey, height);
		String size = String.valueOf(width) + " x " + String.valueOf(height);
		editor.putString(hdSizeKey, size);
		editor.commit();
	}
	
	/**
	 * Unlike the other writers, this does not commit; the value is saved by the next commit, which
	 * putSupportHd makes later in storeProfiles.
	 */
	private void putMcFrameRate(int frameRate) {
		editor.putInt(frameRateKey, frameRate);
	}
	
	private void putBuildVersion(int version) {
		editor.putInt("build_version", version);
		editor.commit();
	}

	private void storeProfiles() {
		VideoProfile sdProfile = null;
		VideoProfile hdProfile = null;
		VideoProfile mcSdProfile = null;
		VideoProfile mcHdProfile = null;
		
		// Each ProfileSelector reads CameraProfiles, whose first use opens the camera and throws
		// if the camera cannot be opened.
		ProfileSelector profileSelector = new ProfileSelector(RecorderType.MEDIA_RECORDER);
		sdProfile = profileSelector.findByQuality(VideoQuality.SD);
		hdProfile = profileSelector.findByQuality(VideoQuality.HD);		

		if (Build.VERSION.SDK_INT>=16) {
			profileSelector = new ProfileSelector(RecorderType.MEDIA_CODEC);
			mcSdProfile = profileSelector.findByQuality(VideoQuality.SD);
			mcHdProfile = profileSelector.findByQuality(VideoQuality.HD);
		}

		// Normal
		putSdSize(sdProfile.width, sdProfile.height);
		putSdFrameRate(sdProfile.frameRate);
		putSdBitrate(sdProfile.bitrate);
		
		if (hdProfile!=null) {
			putHdSize(hdProfile.width, hdProfile.height);	
			putHdFrameRate(hdProfile.frameRate);
			putHdBitrate(hdProfile.bitrate);
		}

		// MediaCodec
		if (mcSdProfile!=null) {
			putMcSdSize(mcSdProfile.width, mcSdProfile.height);
			putMcFrameRate(mcSdProfile.frameRate);
		}
				
		// Both MediaCodec profiles write the same frame-rate key, so when an HD profile exists its
		// frame rate replaces the SD one.
		if (mcHdProfile!=null) {
			putMcHdSize(mcHdProfile.width, mcHdProfile.height);
			putMcFrameRate(mcHdProfile.frameRate);
		}
				
		// If a profile lookup throws before this point, build_version stays absent after the clear
		// in resetPrefs, so isVersionCurrent keeps returning false.
		putSupportHd(hdProfile != null);
		putBuildVersion(Build.VERSION.SDK_INT);			
	}
	
	public boolean isVersionCurrent() {
		int buildVersion = prefs.getInt("build_version", -1);
		// Both the stored SDK level and the stored version string must match; an absent level
		// reads as -1 and an absent version reads as null.
		if (Build.VERSION.SDK_INT == buildVersion) {
			String storedVersion = prefs.getString("version", null);
			if (storedVersion!=null && storedVersion.equals(this.version)) {
				return true;
			}
		}
		return false;
	}

	public String getSdSize() {		
		return prefs.getString("sd_size", null);
	}

	public int getSdWidth() {
		return prefs.getInt("sd_width", -1);
	}

	public int getSdHeight() {
		return prefs.getInt("sd_height", -1);
	}

	public String getHdSize() {
		return prefs.getString("hd_size", null);
	}

	public int getHdWidth() {
		return prefs.getInt("hd_width", -1);
	}

	public int getHdHeight() {
		return prefs.getInt("hd_height", -1);
	}
	
	public boolean isHdSupported() {
		return prefs.getBoolean("support_hd", false);
	}

	public int getMcSdWidth() {
		return prefs.getInt(sdWidthKey, -1);
	}

	public int getMcSdHeight() {
		return prefs.getInt(sdHeightKey, -1);
	}

	public int getMcHdWidth() {
		return prefs.getInt(hdWidthKey, -1);
	}

	public int getMcHdHeight() {
		return prefs.getInt(hdHeightKey, -1);
	}

	public String getMcSdSize() {
		return prefs.getString(sdSizeKey, null);
	}
	
	public String getMcHdSize() {
		return prefs.getString(hdSizeKey, null);
	}
	
	public void resetPrefs() {
		// SharedPreferences applies clear before the puts of the same commit, so the version
		// string survives the wipe.
		editor.clear();
		editor.putString("version", this.version);
		editor.commit();
		storeProfiles();
	}

}
