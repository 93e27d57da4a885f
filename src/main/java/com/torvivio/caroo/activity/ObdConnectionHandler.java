package com.torvivio.caroo.activity;

import android.content.ComponentName;
import android.os.IBinder;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.optimus.obdii.io.ObdServiceConnection;

class ObdConnectionHandler extends ObdServiceConnection {
	final MainFuncActivity activity;
	ObdConnectionHandler(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		CarooLog.info("MainFuncActivity", "onServiceConnected");
		// The binder must be stored before getService() can be used below.
		setBinder(binder);
		boolean obdConnected = getService().isConnected();
		// Not yet connected, data is requested with obdConnectStatus 0. Connected, polling and
		// the update thread start with obdConnectStatus 1. The result callback comes after the status is
		// set.
		if( ! obdConnected ) {
			activity.obdConnectStatus = 0;
			activity.requestObdData();
		} else {
			activity.obdConnectStatus = 1;
			getService().startPolling();
			activity.startUpdateThread();
		}
		activity.setObdIndicator(obdConnected);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {
		CarooLog.error("MainFuncActivity", "onServiceDisconnected");
	}
}
