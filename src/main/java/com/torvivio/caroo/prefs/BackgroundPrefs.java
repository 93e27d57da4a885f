/*
 * Keeps one on/off flag in the private background_prefs file, false until first set; each write
 * commits synchronously through one reused editor.
 */
package com.torvivio.caroo.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class BackgroundPrefs {
	private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;

	public BackgroundPrefs(Context context) {
		prefs = context.getSharedPreferences("background_prefs", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	public void setBackgroundEnabled(boolean enabled) {
		editor.putBoolean("background", enabled);
		editor.commit();
	}
	
	public boolean isBackgroundEnabled() {
		return prefs.getBoolean("background", false);
	}
}
