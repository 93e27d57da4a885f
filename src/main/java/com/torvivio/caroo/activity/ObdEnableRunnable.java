package com.torvivio.caroo.activity;

import android.app.ProgressDialog;

import com.torvivio.skids.R;

class ObdEnableRunnable implements Runnable {

	final SettingsActivity activity;

	ObdEnableRunnable(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Kept in progressDialog, the field DismissBluetoothProgressRunnable dismisses and clears.
		activity.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.msg_bt_on));
	}
}
