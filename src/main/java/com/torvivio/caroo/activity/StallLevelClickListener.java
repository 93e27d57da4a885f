package com.torvivio.caroo.activity;

import android.content.DialogInterface;

/** onClick listener for stall level */
class StallLevelClickListener implements DialogInterface.OnClickListener {
	final StallLevelDialogTask task;

	StallLevelClickListener(StallLevelDialogTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Pressing OK frees stallLevelTask for a later stall.
		task.activity.stallLevelTask = null;
	}
}
