/*
 * Runs whenever the running-error dialog is cancelled, whether by back press, OK or timeout. It
 * frees runningErrorTask, cancels the timer, and restarts blackboxRecorder on the blackbox surface
 * with stop then start.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

/**
 * Dialog cancel listener
 */
class RunningErrorCancelListener implements DialogInterface.OnCancelListener {

	final RunningErrorDialogTask task;

	RunningErrorCancelListener(RunningErrorDialogTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.activity.runningErrorTask = null;

		if (task.timer != null) {
			task.timer.cancel();
			task.timer = null;
		}

		if (task.activity.blackboxRecorder != null) {
			task.activity.blackboxRecorder.stop();
			task.activity.blackboxRecorder
					.start(task.activity.blackboxSurface.getHolder()
							.getSurface());
		}
	}

}
