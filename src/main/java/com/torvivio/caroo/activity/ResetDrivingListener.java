/*
 * Dialog button handler that saves the default blackbox settings, sets up the SD root, and then
 * continues with the GPS check, in that order.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class ResetDrivingListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	ResetDrivingListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.saveDefaultBlackboxSettings();
		activity.setupSdRoot();
		activity.checkGpsAndProceed();
		
	}

}
