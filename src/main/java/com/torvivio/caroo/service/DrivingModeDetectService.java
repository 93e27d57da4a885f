/*
 * Builds a driving detector on the main looper and asks it to prepare. It also asks for driving
 * detection when auto_driving_detection_preference is on, which defaults to false. Bound clients
 * get a Messenger whose messages go to the detector, and destroying the service asks it to
 * release.
 */
package com.torvivio.caroo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

public class DrivingModeDetectService extends Service {
	private static final String TAG = DrivingModeDetectService.class
			.getSimpleName();

	private Messenger messenger;
	private DrivingDetector detector;

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate()");
		super.onCreate();

		Looper prepareLooper = getMainLooper();
		detector = new DrivingDetector(this, prepareLooper);
		detector.requestPrepare();

		boolean isDrivingAutoDetect = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"auto_driving_detection_preference", false);
		if (isDrivingAutoDetect) {
			detector.requestDetectOnDriving();
		}

		// onBind hands out this messenger's binder, which relies on the system calling onCreate
		// before onBind.
		messenger = new Messenger(detector);

	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy()");
		super.onDestroy();

		detector.requestRelease();
	}
}
