/*
 * Logs the error broadcast and opens the recover screen with show set to false; the new-task flag
 * is required because a receiver's context is not an activity.
 */
package com.torvivio.caroo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvivio.caroo.activity.RecoverActivity;
import com.torvivio.caroo.util.CarooLog;

public class BlackboxRunningErrorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		CarooLog.error("BlackboxRunningErrorReceiver", "Blackbox running error => recover!");
		Intent i = new Intent(context, RecoverActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("show", false);
		context.startActivity(i);
	}

}
