/*
 * Opens SettingsActivity for a result, so its result comes back to the activity under request code
 * 2.
 */
package com.torvivio.caroo.activity;

import android.content.Intent;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {
	
	final MainActivity activity;
	SettingsClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(activity, SettingsActivity.class);
		activity.startActivityForResult(intent, 2);
	}
}
