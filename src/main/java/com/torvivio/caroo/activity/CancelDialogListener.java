/*
 * Dialog button handler that cancels the MainActivity auto-start countdown, so the timer stops
 * before it reaches its finish.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	CancelDialogListener(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.autoStartTimer.cancel();
	}
}
