package com.torvivio.caroo.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Release channel and version label, both read from the package's version name (e.g. "1.0-alpha").
 */
public class ReleaseChannel {

	/**
	 * The channel is the whole version name, not a part of it.
	 */
	public static String getChannel(Context context) {
		return getVersion(context);
	}

	public static String getVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// An empty string stands for both a missing version name and an unknown package.
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
