/*
 * Connects MainActivity to a service through a Messenger. As soon as the binder arrives, it wraps
 * the binder, stores the Messenger on the activity for later sends and sends one
 * DrivingDetector.MSG_STOP.
 */
package com.torvivio.caroo.activity;

import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import com.torvivio.caroo.service.DrivingDetector;

class MainServiceConnection implements ServiceConnection {
	
	final MainActivity activity;

	MainServiceConnection(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(android.content.ComponentName className, IBinder service) {		
		activity.drivingModeMessenger = new Messenger(service);
		Log.e("DrivingModeDetectHandler", "MainActivity> onServiceConnected :send MSG_STOP");
		// MSG_STOP goes out as soon as the binder arrives.
		Message msg = Message.obtain(null, DrivingDetector.MSG_STOP);
		// A RemoteException from send is swallowed, so a failed send leaves only the stored
		// Messenger behind.
		try {
			activity.drivingModeMessenger.send(msg);
		} catch (RemoteException e) {
		}		
	}

	@Override
	public void onServiceDisconnected(android.content.ComponentName className) {
	}
}
