/*
 * Dialog button handler that opens the system location source settings screen for a result with
 * request code 1, so MainActivity receives a result callback when the user returns.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class LocationSettingsListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	LocationSettingsListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivityForResult(intent, 1);
	}

}
