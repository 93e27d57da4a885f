/*
 * Runs on the Timer's own thread 5000 ms after the critical dialog appears. It clears
 * criticalLevelTask and the timer reference, then dismisses the dialog if it is still open.
 */
package com.torvivio.caroo.activity;

import java.util.TimerTask;

//Timeout for Critical level dialog
class CriticalLevelTimeoutTask extends TimerTask {
	final CriticalLevelDialogTask task;

	CriticalLevelTimeoutTask(CriticalLevelDialogTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.criticalLevelTask = null;
		task.timer = null;
		if (task.dialog != null) {
			task.dialog.dismiss();
			task.dialog = null;
		}
	}
}
