/*
 * Wakes the device every five seconds to send a broadcast to ProcessCheckReceiver; start and stop
 * both cancel through one PendingIntent.
 */
package com.torvivio.caroo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torvivio.caroo.receiver.ProcessCheckReceiver;

public class ProcessCheckAlarm {

	private final AlarmManager alarmManager;
	private final PendingIntent alarmIntent;
	
	public ProcessCheckAlarm(Context context) {
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ProcessCheckReceiver.class);
		// The same intent and request code 1 yield a matching PendingIntent, so any instance can
		// cancel an alarm another one set.
		alarmIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
	}
	
	public void start() {
		alarmManager.cancel(alarmIntent);
		// The first broadcast comes 5000 ms from now by wall clock, then one every 5000 ms;
		// cancelling first means repeated start calls keep a single alarm.
		long firstTime = System.currentTimeMillis() + 5000;
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, 5000, alarmIntent);
	}
	
	public void stop() {
		alarmManager.cancel(alarmIntent);
	}
}
