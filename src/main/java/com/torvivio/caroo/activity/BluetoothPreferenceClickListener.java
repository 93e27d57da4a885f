/*
 * Routes settings preference clicks by key: the launch-app entry opens the quick-launcher dialog,
 * the Bluetooth entry starts DeviceListActivity for a result with request code 1, and any other
 * key does nothing.
 */
package com.torvivio.caroo.activity;

import android.content.Intent;
import android.preference.Preference;

class BluetoothPreferenceClickListener implements Preference.OnPreferenceClickListener {

	final SettingsActivity activity;

	BluetoothPreferenceClickListener(SettingsActivity activity) {
		this.activity = activity;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("launchapp_package_preference")) {
			activity.showQuickLauncherDialog();
		}
		else if (preference.getKey().equals("bluetooth_list_preference")) {
			Intent serverIntent = new Intent(activity, DeviceListActivity.class);
			activity.startActivityForResult(serverIntent, 1);
		}
		else if (preference.getKey().equals("vehicle_info_preference")) {
		}
		// Returning false leaves the click unconsumed, so the preference's default handling still
		// runs.
		return false;
	}
}
