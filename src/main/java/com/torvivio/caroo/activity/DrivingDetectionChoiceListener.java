/*
 * Multi-choice click listener holding a SettingsActivity; its onClick takes no action, whatever
 * item index or checked state arrives.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class DrivingDetectionChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

	final SettingsActivity activity;

	DrivingDetectionChoiceListener(SettingsActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	}

}
