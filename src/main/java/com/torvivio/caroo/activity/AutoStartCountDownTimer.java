/*
 * Drives the MainActivity auto-start dialog: each tick rewrites the dialog message with the whole
 * seconds left, and on finish it clicks the dialog's positive button as though the user had
 * pressed it.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;
import android.os.CountDownTimer;

import com.torvivio.skids.R;

class AutoStartCountDownTimer extends CountDownTimer {

	final MainActivity activity;

	AutoStartCountDownTimer(MainActivity activity, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		activity.autoStartDialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, so 2999 ms left shows as 2 seconds.
		String message = String.format(
				activity.getString(R.string.auto_start_after),
				(int) (millisUntilFinished / 1000));
		activity.autoStartDialog.setMessage(message);
	}
}
