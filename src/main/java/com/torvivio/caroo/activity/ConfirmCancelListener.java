/*
 * Dialog button handler that first stops the auto-start countdown and then opens the main function
 * directly, without waiting for the timer.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class ConfirmCancelListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	ConfirmCancelListener(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.autoStartTimer.cancel();
		activity.openMainFunction();
	}
}
