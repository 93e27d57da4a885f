/*
 * Dismisses the activity's progress dialog if one is showing, and clears the field so a repeat run
 * does nothing.
 */
package com.torvivio.caroo.activity;

class ConfigErrorRunnable implements Runnable {
	final MainFuncActivity activity;
	ConfigErrorRunnable(MainFuncActivity activity) {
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
