/*
 * Receives the app chosen in the SettingsActivity quick launcher. It always clears
 * quickLauncherShowing. For a non-null choice it stores the ResolveInfo, saves the package name
 * and label to shared preferences, and shows the label as the summary of the launch-app
 * preference.
 */
package com.torvivio.caroo.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceScreen;

import com.torvivio.adapter.AppSelectedListener;

class QuickLauncherSelectListener implements AppSelectedListener {

	final SettingsActivity activity;

	QuickLauncherSelectListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAppSelected(ResolveInfo info) {
		// This is cleared first, so a null choice, which changes nothing else, still resets the
		// showing flag.
		activity.quickLauncherShowing = false;
		
		if (info != null) {
			activity.launchResolveInfo = info;
			PackageManager pm = activity.getPackageManager();
			
			// Save it to the preferences
			SharedPreferences prefs = activity.getPreferenceManager()
					.getSharedPreferences();
			SharedPreferences.Editor prefsEdit = prefs.edit();
			// The package name and label are kept both on the activity and in preferences under
			// packagename and displayname.
			activity.selectedPackageName = activity.launchResolveInfo.activityInfo.packageName;
			prefsEdit.putString("packagename", activity.selectedPackageName);
			activity.selectedDisplayName = (String) activity.launchResolveInfo
					.activityInfo.loadLabel(pm);
			prefsEdit.putString("displayname", activity.selectedDisplayName);
			prefsEdit.commit();
			
			PreferenceScreen ps = (PreferenceScreen) activity.getPreferenceScreen().findPreference("launchapp_package_preference");
			// The summary shows the human-readable label, not the package name.
			ps.setSummary(activity.selectedDisplayName);
			
		}
	}
}
