package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class ExitDialogListener2 implements DialogInterface.OnClickListener {

	final MainActivity activity;

	ExitDialogListener2(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any click on this button finishes the activity.
		activity.finish();
	}
}
