/*
 * Closes the activity's progress dialog if one is shown and nulls the field, so a repeated run
 * does nothing.
 */
package com.torvivio.caroo.activity;

// Dismiss progress dialog
class DismissProgressTask implements Runnable {
	final MainFuncActivity activity;

	DismissProgressTask(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}
}
