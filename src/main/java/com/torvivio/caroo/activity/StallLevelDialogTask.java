/*
 * Handles a storage stall. It marks recording as stopped in the record indicator and the stopped
 * text, closes any warning and critical dialogs along with their timers, and shows a cancelable OK
 * dialog that has no auto-close timer. StallLevelClickListener frees stallLevelTask on OK, and
 * dismiss() closes this dialog.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;
import android.view.View;

import com.torvivio.skids.R;

/** Task for stall level */
class StallLevelDialogTask implements Runnable {
	final MainFuncActivity activity;
	private AlertDialog dialog;
	private long availableMb;

	public StallLevelDialogTask(MainFuncActivity activity, long availableMb) {
		this.activity = activity;
		this.availableMb = availableMb;
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void run() {
		activity.setRecIndicator(false);
		// Closing the lower-level dialogs first leaves only the stall dialog on screen.
		if (activity.warningLevelTask != null) {
			activity.warningLevelTask.dismiss();
			activity.warningLevelTask = null;
		}
		if (activity.criticalLevelTask != null) {
			activity.criticalLevelTask.dismiss();
			activity.criticalLevelTask = null;
		}

		activity.blackboxStoppedText
				.setText(R.string.msg_recording_stopped);
		activity.blackboxStoppedText.setVisibility(View.VISIBLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity
				.getString(R.string.msg_blackbox_stall_level));
		builder.setCancelable(true);
		builder.setNeutralButton(activity.getString(android.R.string.ok),
				new StallLevelClickListener(this));
		dialog = builder.create();
		dialog.show();
	}
}
