/*
 * Keeps a Messenger to the driving-detection service once it binds, storing it on the activity for
 * other code to send through. It also asks the service to detect the end of driving when that
 * setting is on.
 */
package com.torvivio.caroo.activity;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import com.torvivio.caroo.service.DrivingDetector;

class DrivingModeConnectionImpl implements ServiceConnection {
	final MainFuncActivity activity;
	DrivingModeConnectionImpl(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The Messenger wraps the service's binder; it stays set after a disconnect, since
		// onServiceDisconnected does nothing.
		activity.drivingModeMessenger = new Messenger(service);
		
		// 자동탑승해제
		boolean autoOffDrivingEnabled = activity.preferences.getBoolean(
				"auto_off_driving_detection_preference", false);
		// MSG_DETECT_OFF_DRIVING is sent only when the preference is on (default off). A RemoteException
		// drops it silently.
		if (autoOffDrivingEnabled) {
			Log.e("DrivingModeDetectHandler",
					"MainFuncActivity> onServiceConnected: send MSG_DETECT_OFF_DRIVING");
			Message msg = Message.obtain(null, DrivingDetector.MSG_DETECT_OFF_DRIVING);
			try {
				activity.drivingModeMessenger.send(msg);
			} catch (RemoteException e) {
			}
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName className) {}
}
