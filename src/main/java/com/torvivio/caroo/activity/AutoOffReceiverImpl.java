/*
 * Reacts to an auto-off broadcast by posting the dialog-showing runnable to the activity's UI
 * handler; that runnable fills in dialog and timer, and the dialog's listeners read them.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

class AutoOffReceiverImpl extends BroadcastReceiver {
	final MainFuncActivity activity;
	AlertDialog dialog;
	CountDownTimer timer;
	
	AutoOffReceiverImpl(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		activity.uiHandler.post(new ShowAutoOffDialogRunnable(this));
	}
}
