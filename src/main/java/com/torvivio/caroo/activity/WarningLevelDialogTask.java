/*
 * Shows the low-storage warning dialog with one OK button and starts a Timer that runs DismissTask
 * for this task after 5000 ms. The dialog and timer fields are shared with
 * WarningLevelClickListener. dismiss() lets the critical and stall tasks close both early, and
 * ServiceStatusListener keeps the task in warningLevelTask.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;

import com.torvivio.skids.R;

import java.util.Timer;

/**
 * Task for warning level
 */
class WarningLevelDialogTask implements Runnable {
	final MainFuncActivity activity;
	AlertDialog dialog;
	Timer timer;
	private final long availableMb;

	public WarningLevelDialogTask(MainFuncActivity activity, long availableMb) {
		this.activity = activity;
		timer = null;
		this.availableMb = availableMb;
	}

	public void dismiss() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity
				.getString(R.string.msg_blackbox_warning_level));
		builder.setCancelable(true);
		builder.setNeutralButton(activity.getString(android.R.string.ok),
				new WarningLevelClickListener(this));
		dialog = builder.create();
		dialog.show();

		timer = new Timer();
		timer.schedule(new DismissTask(this), 5000);
	}
}
