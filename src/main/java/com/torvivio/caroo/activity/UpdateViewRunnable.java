/*
 * Dismisses the running-error task and the general dialog if present, nulling each so later checks
 * see none, then turns the recording indicator off.
 */
package com.torvivio.caroo.activity;

//Update view runnable
class UpdateViewRunnable implements Runnable {

	final MainFuncActivity activity;
	UpdateViewRunnable(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		if (activity.runningErrorTask != null) {
			activity.runningErrorTask.dismiss();
			activity.runningErrorTask = null;
		}
		
		if (activity.dialog != null) {
			activity.dialog.dismiss();
			activity.dialog = null;
		}
		activity.setRecIndicator(false);
	}
}
