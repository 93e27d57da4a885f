/*
 * OK handler that cancels rather than dismisses the dialog, so RunningErrorCancelListener's
 * cleanup and recorder restart run.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

/**
 * Dialog click listener for running error
 */
class RunningErrorOkListener implements DialogInterface.OnClickListener {
	final RunningErrorDialogTask task;

	RunningErrorOkListener(RunningErrorDialogTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
