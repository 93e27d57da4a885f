/*
 * Caches encoder decoding info as Base64 strings in private shared preferences. It keeps one slot
 * for 1280x720 and one slot for any other size, and that second slot also records the width and
 * height it belongs to. The constructor compares the stored OS release and schema version with the
 * current ones and clears every entry when either differs, so data saved under another release is
 * never loaded. load returns null when nothing matches, for example a request for 640x480 after
 * 800x480 was saved.
 */
package com.torvivio.lib.optimus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

public class DecodingInfoStore {
	private final SharedPreferences prefs;
	/**
	 * A single editor is kept and reused by every write, and each write path ends in a synchronous
	 * commit.
	 */
	private final SharedPreferences.Editor editor;
	private final String deviceInfoKey = "device_info";
	private final String versionKey = "version";
	private final String sdInfoKey = "sd_decoding_info";
	private final String hdInfoKey = "hd_decoding_info";
	private final String widthKey = "video_width";
	private final String heightKey = "video_height";
	
	/**
	 * Schema version checked in isVersionCurrent; changing it makes the next construction wipe the
	 * store.
	 */
	final int version = 1;
	
	public DecodingInfoStore(Context ctx) {
		prefs = ctx.getSharedPreferences("decodingInfo_prefs", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		if (!isVersionCurrent()) {
			resetStore();
		}
	}
	
	private void saveSdInfo(byte[] decInfo) {
		editor.putString(sdInfoKey, Base64.encodeToString(decInfo, Base64.DEFAULT));
		editor.commit();
	}
	
	private boolean isVersionCurrent() {
		
		String oldOsVersion = prefs.getString(deviceInfoKey, null);
		int oldVersion = prefs.getInt(versionKey, -1);
		
		// A missing entry reads as null and -1, so a fresh store is reported stale and gets reset.
		if (Build.VERSION.RELEASE.equals(oldOsVersion)) {
			if (version == oldVersion) {
				return true;
			}
		}
		
		return false;
	}
	
	private void resetStore() {
		editor.clear();
		editor.putString(deviceInfoKey, Build.VERSION.RELEASE);
		editor.putInt(versionKey, version);
		editor.commit();
	}
	
	private void saveHdInfo(byte[] decInfo) {
		editor.putString(hdInfoKey, Base64.encodeToString(decInfo, Base64.DEFAULT));
		editor.commit();
	}
	
	private byte[] loadSdInfo() {
		byte[] ba = null;
		String str = prefs.getString(sdInfoKey, null);
		if (str != null) {
			ba = Base64.decode(str, Base64.DEFAULT);
		}
		return ba;
	}
	
	private byte[] loadHdInfo() {
		byte[] ba = null;
		String str = prefs.getString(hdInfoKey, null);
		if (str != null) {
			ba = Base64.decode(str, Base64.DEFAULT);
		}
		return ba;
	}
	
	public void save(byte[] decInfo, int width, int height) {
		if (width == 1280 && height == 720) {
			saveHdInfo(decInfo);
		} else {
			// The size keys are put before saveSdInfo so that its commit persists them together
			// with the data; a later non-HD save replaces both.
			editor.putInt(widthKey, width);
			editor.putInt(heightKey, height);
			saveSdInfo(decInfo);
		}
	}
	
	public byte[] load(int width, int height) {
		byte[] bytes = null;
		if (width == 1280 && height == 720) {
			bytes = loadHdInfo();
		} else {
			int savedWidth = prefs.getInt(widthKey, -1);
			int savedHeight = prefs.getInt(heightKey, -1);
			if (width == savedWidth && height == savedHeight) {
				bytes = loadSdInfo();
			} else {
				bytes = null;
			}			
		}
		
		return bytes;
	}
}
