/*
 * Binds MainActivity to the OBD service. On connect it stores the binder and sets obdServiceBound.
 * It requests MSG_BT_ENABLE when the activity is ready but OBD is not connected, then shows the
 * service's connection state on the OBD icon. On disconnect it clears the flag and the icon.
 */
package com.torvivio.caroo.activity;

import android.content.ComponentName;
import android.os.IBinder;

import com.torvivio.lib.logging.Logger;

class MainObdServiceConnection extends com.torvivio.optimus.obdii.io.ObdServiceConnection {

	final MainActivity activity;

	MainObdServiceConnection(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.info("MainActivity", "onServiceConnected() : " + activity.isReady() + " / "
				+ activity.obdConnected);
		// The binder is attached before getService() is used below.
		setBinder(service);

		activity.obdServiceBound = true;

		// Both conditions must hold: a ready activity that already has an OBD connection sends
		// nothing.
		if (activity.isReady() && !activity.obdConnected) {
			activity.handler.sendEmptyMessage(MainActivity.MSG_BT_ENABLE);
		}
		activity.setObdIconState(activity.obdServiceConnection.getService().isConnected());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.obdServiceBound = false;
		Logger.logError("MainActivity", "onServiceDisconnected() : " + this.getClass().getSimpleName());
		activity.setObdIconState(false);
	}
}
