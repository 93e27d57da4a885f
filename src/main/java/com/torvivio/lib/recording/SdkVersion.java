/*
 * Compares the running SDK level against a minimum, with a shortcut for API 9.
 */
package com.torvivio.lib.recording;

import android.os.Build;

public class SdkVersion {

	public static boolean isApi9OrLater() {
		return isApiAtLeast(9);
	}

	public static boolean isApiAtLeast(int apiLevel) {
		return (Build.VERSION.SDK_INT >= apiLevel);
	}
	
}
