/*
 * On each broadcast, looks for the app's own process name among the running processes. If no entry
 * matches and background mode is enabled in its preferences, it logs the loss and opens the
 * recover screen in a new task.
 */
package com.torvivio.caroo.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvivio.caroo.activity.RecoverActivity;
import com.torvivio.caroo.prefs.BackgroundPrefs;
import com.torvivio.caroo.util.CarooLog;

import java.util.Iterator;
import java.util.List;

public class ProcessCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String processName = context.getApplicationInfo().processName;
		List<RunningAppProcessInfo> procList = am.getRunningAppProcesses();
		boolean isAlive = false;
		Iterator<RunningAppProcessInfo> it = procList.iterator();
		while(it.hasNext()) {
			RunningAppProcessInfo proc = it.next();
			// Names must match exactly, and the first match ends the scan.
			if(proc.processName.equals(processName)) {
				isAlive = true;
				break;
			}
		}
		if(isAlive == false) {
			// check background mode
			BackgroundPrefs prefs = new BackgroundPrefs(context);
			// With background mode off, a missing process is neither logged nor recovered.
			if (prefs.isBackgroundEnabled()) {
				CarooLog.error("ProcessCheckReceiver", "Process is killed while CaroO is running in background => recover!");
				Intent i = new Intent(context, RecoverActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
		
	}

}
