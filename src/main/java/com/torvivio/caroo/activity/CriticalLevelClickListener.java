/*
 * Handles OK on the critical-level dialog by clearing the activity's criticalLevelTask and
 * cancelling the auto-close timer, so the timeout task cannot fire afterwards.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class CriticalLevelClickListener implements DialogInterface.OnClickListener {
	final CriticalLevelDialogTask task;

	CriticalLevelClickListener(CriticalLevelDialogTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.activity.criticalLevelTask = null;
		if (task.timer != null) {
			task.timer.cancel();
			task.timer = null;
		}
	}
}
