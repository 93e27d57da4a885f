/*
 * Dismisses the SettingsActivity progress dialog if one is showing and nulls the field, so a
 * second run does nothing.
 */
package com.torvivio.caroo.activity;

class DismissBluetoothProgressRunnable implements Runnable {
	
	final SettingsActivity activity;

	DismissBluetoothProgressRunnable(SettingsActivity activity) {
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
