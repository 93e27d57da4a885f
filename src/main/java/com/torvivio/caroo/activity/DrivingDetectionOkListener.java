/*
 * Saves two driving-detection option flags from the options array into the activity's shared
 * preferences. It derives the master driving-detection flag from them and keeps the on-screen
 * checkbox in step with the stored value.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

class DrivingDetectionOkListener implements DialogInterface.OnClickListener {

	final SettingsActivity activity;
	
	/**
	 * Only indexes 0 and 1 are read, so the array needs at least two entries; it is the caller's
	 * array, so its values at click time are the ones saved.
	 */
	private final boolean[] options;

	DrivingDetectionOkListener(SettingsActivity activity, boolean[] options) {
		this.activity = activity;
		this.options = options;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences prefs = activity.getPreferenceManager().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("auto_driving_detection_option_power_preference", options[0]);
		editor.putBoolean("auto_driving_detection_option_speed_preference", options[1]);
		
		CheckBoxPreference cbp = (CheckBoxPreference) activity.findPreference("auto_driving_detection_preference");
		// The master flag is off only when both options are off: {false,true} or {true,false}
		// turns it on.
		if (options[0] == false && options[1] == false) {	
			cbp.setChecked(false);
			editor.putBoolean("auto_driving_detection_preference", false);
		}
		else {
			cbp.setChecked(true);
			editor.putBoolean("auto_driving_detection_preference", true);
		}
		// All three values are written together in one synchronous commit.
		editor.commit();
	}
}
