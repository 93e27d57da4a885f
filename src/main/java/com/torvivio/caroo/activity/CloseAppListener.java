/*
 * Dialog button handler that finishes the MainActivity whichever button triggered it.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class CloseAppListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	CloseAppListener(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
