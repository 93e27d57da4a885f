package com.torvivio.caroo.activity;

class UpdateRunnable implements Runnable {
	
	final SettingsActivity activity;

	UpdateRunnable(SettingsActivity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		// The null check plus reset lets this run repeatedly without a second dismiss.
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
	}

}
