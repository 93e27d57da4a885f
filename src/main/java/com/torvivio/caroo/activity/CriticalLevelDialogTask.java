/*
 * Shows the low-storage critical dialog when run. It first closes any open warning dialog, then
 * builds a cancelable AlertDialog with one OK button and arms a Timer that runs
 * CriticalLevelTimeoutTask after 5000 ms. The dialog and timer fields are package-visible because
 * the click listener and the timeout task clear them. dismiss() lets StallLevelDialogTask close
 * both early.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;

import com.torvivio.skids.R;

import java.util.Timer;

/**
 * Task for Critical level
 */
class CriticalLevelDialogTask implements Runnable {
	final MainFuncActivity activity;
	AlertDialog dialog;
	Timer timer;
	private final long availableMb;

	/**
	 * availableMb holds the free space in MB from onCritical.
	 */
	public CriticalLevelDialogTask(MainFuncActivity activity, long availableMb) {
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
		if (activity.warningLevelTask != null) {
			activity.warningLevelTask.dismiss();
			activity.warningLevelTask = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity
				.getString(R.string.msg_blackbox_critical_level));
		builder.setCancelable(true);
		builder.setNeutralButton(activity.getString(android.R.string.ok),
				new CriticalLevelClickListener(this));
		dialog = builder.create();
		dialog.show();

		timer = new Timer();
		timer.schedule(new CriticalLevelTimeoutTask(this), 5000);
	}
}
