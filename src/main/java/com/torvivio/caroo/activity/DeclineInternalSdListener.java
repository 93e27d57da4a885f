/*
 * Dialog button handler that finishes the MainActivity when clicked; the button index passed in is
 * not consulted.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class DeclineInternalSdListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	DeclineInternalSdListener(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
