package com.torvivio.caroo.activity;

import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

class MainServiceConnection implements ServiceConnection {
	
	final MainActivity activity;

	MainServiceConnection(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(android.content.ComponentName className, IBinder service) {		
		activity.drivingModeMessenger = new Messenger(service);
		Log.e("DrivingModeDetectHandler", "MainActivity> onServiceConnected :send MSG_STOP");
		// Message what=5 goes out as soon as the binder arrives; the log calls it MSG_STOP.
		Message msg = Message.obtain(null, 5);
		// A RemoteException is ignored, and drivingModeMessenger keeps the new Messenger.
		try {
			activity.drivingModeMessenger.send(msg);
		} catch (RemoteException e) {
		}		
	}

	@Override
	public void onServiceDisconnected(android.content.ComponentName className) {
	}
}
