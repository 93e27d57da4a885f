/*
 * Receives OBD broadcasts for MainFuncActivity and handles two action strings. Connection status
 * sets obdConnectStatus and the indicator, and starts or stops service polling and the update
 * thread. Key-on status is compared with the previously received value, and only an actual change
 * is forwarded to the driving detector as an MSG_ENGINE message.
 */
package com.torvivio.caroo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.torvivio.caroo.service.DrivingDetector;
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.logging.Logger;

/** Broadcast receiver for OBD status */
class ObdStatusReceiver extends BroadcastReceiver {
	final MainFuncActivity activity;

	ObdStatusReceiver(MainFuncActivity activity) {
		this.activity = activity;
	}

	/**
	 * obdKeyOn starts false. A first key-on broadcast of true therefore counts as a transition,
	 * while a first broadcast of false sends nothing.
	 */
	private boolean obdKeyOn = false;
	private boolean prevObdKeyOn = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		final Bundle b = intent.getExtras();
		// OBD connect state: stores 1 or 0 in obdConnectStatus, updates the indicator and starts or
		// stops the update thread to match.
		if ("com.torvivio.optimus.OBDSTATUS".equals(action)) {
			final boolean status = b.getBoolean("obd connected");
			CarooLog.info("MainFuncActivity", "ACTION_OBD_STATUS:"+status);
			Logger.warn("MainFuncActivity", "ObdReaderService.ACTION_OBD_STATUS");
			activity.obdConnectStatus = status ? 1 : 0;
			CarooLog.info("MainFuncActivity", "obdConnectStatus:"+activity.obdConnectStatus);
			Logger.warn("MainFuncActivity", "obdConnectStatus:"+activity.obdConnectStatus);
			activity.setObdIndicator(status);
			if (status) {
				// Polling is toggled only when the service is bound, but the update thread is
				// started or stopped either way.
				if (activity.obdConnection.getService() != null)
					activity.obdConnection.getService().startPolling();
				activity.startUpdateThread();
			} else {
				if (activity.obdConnection.getService() != null)
					activity.obdConnection.getService().stopPolling();
				activity.stopUpdateThread();
			}
		}else if ("com.torvivio.optimus.OBD_KEYON_STATUS".equals(action)) {
			final boolean status = b.getBoolean("keyon status");			
			CarooLog.info("MainFuncActivity", "ACTION_OBD_KEYON_STATUS:"+status);
			// prevObdKeyOn takes the old value before obdKeyOn is overwritten. Identical repeats,
			// such as true then true, match neither branch and send no message.
			prevObdKeyOn = obdKeyOn;
			obdKeyOn = status;
			
			Log.e("MainFuncActivity", ">>> obdKeyOn="+obdKeyOn);
			Log.e("MainFuncActivity", ">>> prevObdKeyOn="+prevObdKeyOn);
			
			// arg1 of MSG_ENGINE carries the new key-on state
			if (prevObdKeyOn == false && obdKeyOn == true) {
				Log.e("MainFuncActivity", ">>> engine is running");				
				// With a null drivingModeMessenger the new state is still recorded, so the next
				// broadcast compares against it.
				if (null != activity.drivingModeMessenger) {
					// MSG_ENGINE with arg1=1 marks key turned on; send failures are ignored.
					Message msg = Message.obtain(null, DrivingDetector.MSG_ENGINE, 1, 0);
					try {
						activity.drivingModeMessenger.send(msg);
					} catch (RemoteException e) {
					}
				}
			} else if (prevObdKeyOn == true && obdKeyOn == false) {
				Log.e("MainFuncActivity", ">>> engine is NOT running");				
				if (null != activity.drivingModeMessenger) {
					// MSG_ENGINE with arg1=0 marks key turned off.
					Message msg = Message.obtain(null, DrivingDetector.MSG_ENGINE, 0, 0);
					try {
						activity.drivingModeMessenger.send(msg);
					} catch (RemoteException e) {
					}
				}
			}
		}
	}
}
