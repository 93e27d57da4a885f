/*
 * OK handler for the warning dialog; pressing an AlertDialog button also closes the dialog itself.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class WarningLevelClickListener implements DialogInterface.OnClickListener {
	final WarningLevelDialogTask task;

	WarningLevelClickListener(WarningLevelDialogTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Acknowledging clears warningLevelTask and cancels the auto-close timer.
		task.activity.warningLevelTask = null;
		if (task.timer != null) {
			task.timer.cancel();
			task.timer = null;
		}
	}
}
