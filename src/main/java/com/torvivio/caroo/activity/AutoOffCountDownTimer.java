/*
 * Drives the auto-off dialog: each tick rewrites its message with the seconds left, and finishing
 * clicks the OK button as if the user had.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;
import android.os.CountDownTimer;

import com.torvivio.skids.R;

class AutoOffCountDownTimer extends CountDownTimer {
	final ShowAutoOffDialogRunnable owner;
	AutoOffCountDownTimer(ShowAutoOffDialogRunnable owner, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.owner = owner;
	}

	@Override
	public void onFinish() {
		owner.receiver.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
	
	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, so 3999 ms left shows as 3 seconds.
		String title = String.format(owner.receiver.activity.getString(R.string.auto_stop_after), 
				(int)(millisUntilFinished / 1000));
		owner.receiver.dialog.setMessage(title);
	}
}
