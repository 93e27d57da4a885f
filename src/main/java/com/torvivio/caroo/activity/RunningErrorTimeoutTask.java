/*
 * Runs on the Timer thread after 5000 ms. It frees runningErrorTask and cancels the dialog, which
 * triggers RunningErrorCancelListener.
 */
package com.torvivio.caroo.activity;

import java.util.TimerTask;

/**
 * Task for timeout
 */
class RunningErrorTimeoutTask extends TimerTask {

	final RunningErrorDialogTask task;

	RunningErrorTimeoutTask(RunningErrorDialogTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.runningErrorTask = null;
		task.timer = null;
		if (task.dialog != null) {
			task.dialog.cancel();
			task.dialog = null;
		}
	}
}
