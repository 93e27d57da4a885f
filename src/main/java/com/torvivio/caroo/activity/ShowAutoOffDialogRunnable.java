/*
 * Shows a cancelable auto-off dialog on the UI thread and starts a five-second countdown. OK ends
 * the activity, while Cancel or dismissal only stops the timer.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;

import com.torvivio.skids.R;

class ShowAutoOffDialogRunnable implements Runnable {
	final AutoOffReceiverImpl receiver;
	ShowAutoOffDialogRunnable(AutoOffReceiverImpl receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public void run() {
		int count = 5;
		// count 5 gives 5000 ms in 1000 ms steps, so the message counts down about once a second.
		receiver.timer = new AutoOffCountDownTimer(this, 1000*count, 1000);
		
		String title = String.format(receiver.activity.getString(R.string.auto_stop_after), count);
		
		receiver.dialog = new AlertDialog.Builder(receiver.activity)
			.setMessage(title)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, new ConfirmOffClickListener(this))
			.setNegativeButton(android.R.string.cancel, new CancelOffClickListener(this))
			.setOnCancelListener(new AutoOffCancelListener(this))
			.show();
		// The timer starts after show(), so the dialog exists before the first tick rewrites its
		// message.
		receiver.timer.start();
	}
}
