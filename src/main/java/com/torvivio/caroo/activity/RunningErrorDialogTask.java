/*
 * Shows the recording-failure dialog and, when background mode is enabled, schedules a recovery
 * broadcast. OK, back press and the 5000 ms timeout all end in dialog.cancel(), so
 * RunningErrorCancelListener performs the recorder restart in each of those cases. dismiss()
 * closes the dialog without triggering that restart.
 */
package com.torvivio.caroo.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torvivio.caroo.prefs.BackgroundPrefs;
import com.torvivio.caroo.receiver.BlackboxRunningErrorReceiver;
import com.torvivio.skids.R;

import java.util.Timer;

//Task for recording error level
class RunningErrorDialogTask implements Runnable {
	final MainFuncActivity activity;
	AlertDialog dialog;
	Timer timer;
	private final int errorCode;

	public RunningErrorDialogTask(MainFuncActivity activity, int errorCode) {
		this.activity = activity;
		timer = null;
		this.errorCode = errorCode;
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

		// Clearing runningErrorTask lets the next running error show a new dialog.
		activity.runningErrorTask = null;
	}

	@Override
	public void run() {
		if (new BackgroundPrefs(activity).isBackgroundEnabled()) {
			AlarmManager alarmMgr = (AlarmManager) activity
					.getSystemService(Context.ALARM_SERVICE);
			Intent recoveryIntent = new Intent(activity,
					BlackboxRunningErrorReceiver.class);
			// Request code 0 with no flags yields a matching PendingIntent on each run, so
			// cancel() removes any earlier alarm before the new one is set.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity,
					0, recoveryIntent, 0);
			alarmMgr.cancel(pendingIntent);
			// RTC_WAKEUP at the current time plus 100 ms delivers the broadcast to
			// BlackboxRunningErrorReceiver almost at once, waking the device if it is asleep.
			alarmMgr.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 100, pendingIntent);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity
				.getString(R.string.msg_blackbox_running_error));
		builder.setCancelable(true);
		builder.setNeutralButton(activity.getString(android.R.string.ok),
				new RunningErrorOkListener(this));
		builder.setOnCancelListener(new RunningErrorCancelListener(this));
		dialog = builder.create();
		dialog.show();

		timer = new Timer();
		timer.schedule(new RunningErrorTimeoutTask(this), 5000);
	}
}
