/*
 * Shows a progress dialog with an empty title and the initializing message, and stores it where
 * DismissProgressTask later closes it.
 */
package com.torvivio.caroo.activity;

import android.app.ProgressDialog;

import com.torvivio.skids.R;

// Show progress dialog
class ShowProgressTask implements Runnable {
	final MainFuncActivity activity;

	ShowProgressTask(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.progressDialog = ProgressDialog.show(activity, "",
				activity.getString(R.string.msg_initializing));
	}
}
