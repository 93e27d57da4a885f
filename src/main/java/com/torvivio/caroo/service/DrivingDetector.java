/*
 * Detects when the user starts or stops driving and then opens or closes the app. It runs as a
 * Handler, so every state change happens in handleMessage on the given looper. Accelerometer
 * samples, GPS speed and power broadcasts become messages, and each handler updates a flag and
 * calls checkDrivingDetection. That check tests the flags against the enabled preferences for the
 * current DrivingState. Callers must prepare first, which moves IDLE to PREPARED and registers the
 * power receiver and accelerometer, then request on- or off-driving detection. A match or a stop
 * returns to PREPARED, and release returns to IDLE.
 */
package com.torvivio.caroo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torvivio.caroo.activity.MainActivity;
import com.torvivio.caroo.activity.MainFuncActivity;

import java.util.ArrayList;

/**
 * Implements the sensor and location listener interfaces itself, so registration and removal pass
 * this object, and its callbacks post their results back to it as messages.
 */
public class DrivingDetector extends Handler implements SensorEventListener, LocationListener {

	private final static String TAG = DrivingDetector.class.getSimpleName();

	/**
	 * The public codes (detect on/off, stop, engine) are visible to other classes; the private
	 * ones are posted from this class's callbacks and delayed confirmations.
	 */
	private static final int MSG_PREPARE = 1;
	private static final int MSG_RELEASE = 2;
	public static final int MSG_DETECT_ON_DRIVING = 3;
	public static final int MSG_DETECT_OFF_DRIVING = 4;
	public static final int MSG_STOP = 5;
	private static final int MSG_SCREEN = 6;
	private static final int MSG_MOTION = 7;
	private static final int MSG_POWER = 8;
	private static final int MSG_SPEED = 9;
	public static final int MSG_ENGINE = 10;
	private static final int MSG_CONFIRM_REALPOWER = 20;
	private static final int MSG_VIRTUAL_POWER = 21;

	/**
	 * Motion is judged only over a full window of this many samples per axis.
	 */
	private static final int NUM_ACCEL_VALUES = 20;
	private static final float ACCEL_X_AXIS_THRESHOLD = 8.0f;
	private static final float ACCEL_Y_AXIS_THRESHOLD = 2.0f;
	private static final float ACCEL_Z_AXIS_THRESHOLD = 5.0f;
	/**
	 * In km/h; onLocationChanged converts the GPS speed from m/s before comparing.
	 */
	private static final float ON_DRIVING_SPEED_THRESHOLD = 20.0f;

	private final Context context;

	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final LocationManager locationManager;

	private boolean batteryReceiverRegistered = false;
	private boolean sensorRegistered = false;
	private boolean powerReceiverRegistered = false;
	private boolean locationRegistered = false;

	/**
	 * Latest inputs read by isOnDrivingDetected and isOffDrivingDetected; notCharging is set to
	 * the negation of charging everywhere charging is assigned.
	 */
	private boolean screenOn = false;
	private boolean notCharging = false;
	private boolean charging = false;
	/**
	 * Last connect/disconnect value seen by powerReceiver, which a delayed confirmation must still
	 * match before it counts as a real power change.
	 */
	private boolean virtualPowerPending = false;
	private boolean speedAboveThreshold = false;
	private boolean engineOn = false;
	private boolean motionDetected = false;

	private DrivingState state = DrivingState.IDLE;

	/**
	 * Sliding windows of the most recent accelerometer readings per axis, with the oldest at index
	 * 0.
	 */
	private final ArrayList<Float> xValues;
	private final ArrayList<Float> yValues;
	private final ArrayList<Float> zValues;

	public DrivingDetector(Context context, Looper looper) {
		super(looper);
		this.context = context;
		this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		xValues = new ArrayList<Float>(NUM_ACCEL_VALUES);
		yValues = new ArrayList<Float>(NUM_ACCEL_VALUES);
		zValues = new ArrayList<Float>(NUM_ACCEL_VALUES);
		// Seeds the power flags from the sticky battery status, so power-based detection has a
		// value before any connect or disconnect broadcast arrives.
		this.charging = isCharging();
		this.notCharging = !charging;
	}

	public void requestPrepare() {
		sendEmptyMessage(MSG_PREPARE);
	}

	public void requestRelease() {
		sendEmptyMessage(MSG_RELEASE);
	}

	public void requestDetectOnDriving() {
		sendEmptyMessage(MSG_DETECT_ON_DRIVING);
	}

	/**
	 * Acts only from IDLE, so a repeated prepare does not re-register; the register helpers are
	 * also guarded by their own flags.
	 */
	private void onPrepare(Message msg) {
		if (state == DrivingState.IDLE) {
			state = DrivingState.PREPARED;

			registerPowerReceiver();
			registerSensor();
		}
	}

	private void onRelease(Message msg) {
		// Stopping first moves a detecting state back to PREPARED and cancels queued detect
		// requests, so the cleanup below also runs when detection was active.
		onStop(null);
		if (state == DrivingState.PREPARED) {
			unregisterSensor();
			unregisterBatteryReceiver();
			unregisterPowerReceiver();
			state = DrivingState.IDLE;
		}
	}

	private void onDetectOnDriving(Message msg) {
		if (state == DrivingState.PREPARED) {
			// a first request is re-posted after 10 seconds before detection starts
			if(msg.arg1 != 1) {
				// The repost carries arg1 = 1 so it passes the check above; a stop within the 10
				// seconds removes it from the queue.
				sendMessageDelayed(obtainMessage(MSG_DETECT_ON_DRIVING, 1 , 0), 10000);
				return;
			}
			
			// With the preference off, the request is dropped and the state stays PREPARED.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			final boolean driveDetection = sp.getBoolean("auto_driving_detection_preference",
					false);
			if (driveDetection) {
				Log.e(TAG, ">>> detect on-driving...");
				state = DrivingState.DETECT_ON_DRIVING;
			}
		}
	}

	private void onDetectOffDriving(Message msg) {
		if (state == DrivingState.PREPARED) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			final boolean driveDetection = sp.getBoolean("auto_off_driving_detection_preference",
					false);
			if (driveDetection) {
				Log.e(TAG, ">>> detect off-driving...");
				// Starts from engine on and power connected, and drops any pending power
				// confirmation, so only a fresh disconnect or engine-off message can satisfy
				// isOffDrivingDetected.
				engineOn = true;
				removeMessages(MSG_CONFIRM_REALPOWER);
				charging = true;
				notCharging = !charging;
				state = DrivingState.DETECT_OFF_DRIVING;
			}
		}
	}

	/**
	 * Runs after each input change. On a match, it stops detection first (back to PREPARED, GPS
	 * off), so later messages cannot fire the same launch or finish again. It returns true when it
	 * acted.
	 */
	private boolean checkDrivingDetection() {
		boolean detected = false;
		if (state == DrivingState.DETECT_ON_DRIVING && isOnDrivingDetected()) {
			onStop(null);
			launchApp();
			detected = true;
		} else if (state == DrivingState.DETECT_OFF_DRIVING && isOffDrivingDetected()) {
			onStop(null);
			finishApp();
			detected = true;
		}
		return detected;
	}

	/**
	 * Pending detect requests are removed even when not detecting. The engine and speed flags are
	 * reset so the next session starts from off.
	 */
	private void onStop(Message msg) {
		removeMessages(MSG_DETECT_ON_DRIVING);
		removeMessages(MSG_DETECT_OFF_DRIVING);
		if (state == DrivingState.DETECT_ON_DRIVING || state == DrivingState.DETECT_OFF_DRIVING) {
			Log.e(TAG, ">>> stop...");
			stopLocationUpdates();
			engineOn = false;
			speedAboveThreshold = false;
			state = DrivingState.PREPARED;
		}
	}

	private void onScreen(Message msg) {
		// When the screen is on, the accelerometer is re-registered only if no detection fired.
		// When it is off, motion is cleared and sampling stops, so motion-based detection cannot
		// match while the screen is off.
		screenOn = (Boolean) msg.obj;
		Log.d(TAG, ">>> handleScreenMessage(): on=" + screenOn);
		if (screenOn) {
			if (!checkDrivingDetection()) {
				registerSensor();
			}
		} else {
			motionDetected = false;
			unregisterSensor();
		}
	}

	private void onMotion(Message msg) {
		// Arrives once per accelerometer sample. With the speed option on, GPS runs only while
		// motion holds during on-driving detection, and losing motion turns it off again.
		motionDetected = (Boolean) msg.obj;
		if (motionDetected) {
			if (state == DrivingState.DETECT_ON_DRIVING) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				boolean speedDetectionEnabled = sp.getBoolean(
						"auto_driving_detection_option_speed_preference", false);
				if (speedDetectionEnabled) {
					startLocationUpdates();
				}
			}
			checkDrivingDetection();
		} else {
			if (state == DrivingState.DETECT_ON_DRIVING) {
				stopLocationUpdates();
			}
		}
	}

	private void onPower(Message msg) {
		charging = (Boolean) msg.obj;
		notCharging = !charging;
		Log.i(TAG, "power state changed: " + charging);
		checkDrivingDetection();
	}

	private void onSpeed(Message msg) {
		speedAboveThreshold = (Boolean) msg.obj;
		checkDrivingDetection();
	}

	private void onEngine(Message msg) {
		engineOn = (msg.arg1 == 1);
		checkDrivingDetection();
	}

	/**
	 * Debounces power changes: a connect is confirmed after 10 s, a disconnect after 5 s. Example:
	 * connect at 0 s, then disconnect at 3 s sets pending to false. The connect confirmation at 10
	 * s no longer matches and is dropped, while the disconnect confirmation at 8 s passes.
	 */
	private void onVirtualPower(Message msg) {
		Boolean power = (Boolean) msg.obj;
		virtualPowerPending = power;
		// 10sec;
		if(virtualPowerPending) 
			sendMessageDelayed(obtainMessage(MSG_CONFIRM_REALPOWER, 0, 0, power), 10000); 
		else
			sendMessageDelayed(obtainMessage(MSG_CONFIRM_REALPOWER, 0, 0, power), 5000); 
	}

	/**
	 * Forwards the power value only if no opposite broadcast arrived during the delay.
	 */
	private void onConfirmPower(Message msg) {
		Boolean power = (Boolean) msg.obj;
		if (virtualPowerPending == power) {
			sendMessage(obtainMessage(MSG_POWER, 0, 0, power));
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// Each message is logged with the state it was received in; codes without a case are
		// ignored.
		logMessage(state, msg);
		switch (msg.what) {
		case MSG_PREPARE:
			onPrepare(msg);
			break;
		case MSG_RELEASE:
			onRelease(msg);
			break;
		case MSG_DETECT_ON_DRIVING:
			onDetectOnDriving(msg);
			break;
		case MSG_DETECT_OFF_DRIVING:
			onDetectOffDriving(msg);
			break;
		case MSG_STOP:
			onStop(msg);
			break;
		case MSG_SCREEN:
			onScreen(msg);
			break;
		case MSG_MOTION:
			onMotion(msg);
			break;
		case MSG_POWER:
			onPower(msg);
			break;
		case MSG_SPEED:
			onSpeed(msg);
			break;
		case MSG_ENGINE:
			onEngine(msg);
			break;
		case MSG_VIRTUAL_POWER:
			onVirtualPower(msg);
			break;
		case MSG_CONFIRM_REALPOWER:
			onConfirmPower(msg);
			break;
		}
	}

	private void launchApp() {
		Log.i(TAG, ">>> launch caroo");
		Intent i = new Intent(context, MainActivity.class);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("automatic_driving_detected", true);
		context.startActivity(i);
	}

	private void finishApp() {
		Log.i(TAG, ">>> finish caroo");
		Intent i = new Intent(context, MainFuncActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(i);
		Intent intent = new Intent("com.torvivio.caroo.action.ACTION_FINISH");
		context.sendBroadcast(intent);
	}

	/**
	 * Motion messages return without logging because one is sent per sensor sample.
	 */
	private void logMessage(DrivingState state, Message msg) {
		StringBuilder sb = new StringBuilder();
		switch (msg.what) {
		case MSG_PREPARE:
			sb.append("PREPARE");
			break;
		case MSG_RELEASE:
			sb.append("RELEASE");
			break;
		case MSG_DETECT_ON_DRIVING:
			sb.append("DETECT_ON_DRIVING");
			break;
		case MSG_DETECT_OFF_DRIVING:
			sb.append("DETECT_OFF_DRIVING");
			break;
		case MSG_STOP:
			sb.append("STOP");
			break;
		case MSG_SCREEN:
			sb.append("SCREEN");
			break;
		case MSG_MOTION:
			return;
		case MSG_POWER:
			sb.append("POWER");
			break;
		case MSG_SPEED:
			sb.append("SPEED");
			break;
		case MSG_VIRTUAL_POWER:
			sb.append("VIRTUAL_POWER");
			break;
		case MSG_CONFIRM_REALPOWER:
			sb.append("CONFIRM_REALPOWER");
			break;
		case MSG_ENGINE:
			sb.append("ENGINE");
			break;
		}

		sb.append("@").append(state);
		Log.d(TAG, sb.toString());
	}

	private void registerSensor() {
		if (!sensorRegistered) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			sensorRegistered = true;
		}
	}

	private void unregisterSensor() {
		if (sensorRegistered) {
			sensorManager.unregisterListener(this);
			sensorRegistered = false;
		}
	}

	private void registerPowerReceiver() {
		if (!powerReceiverRegistered) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			context.registerReceiver(powerReceiver, intentFilter);
			powerReceiverRegistered = true;
		}
	}

	private void unregisterPowerReceiver() {
		if (powerReceiverRegistered) {
			context.unregisterReceiver(powerReceiver);
			powerReceiverRegistered = false;
		}
	}

	private void unregisterBatteryReceiver() {
		if (batteryReceiverRegistered) {
			context.unregisterReceiver(batteryReceiver);
			batteryReceiverRegistered = false;
		}
	}

	private void startLocationUpdates() {
		if (!locationRegistered) {
			// Minimum time and distance of 0, so every GPS fix reaches onLocationChanged.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			locationRegistered = true;
		}
	}

	private void stopLocationUpdates() {
		if (locationRegistered) {
			locationManager.removeUpdates(this);
			locationRegistered = false;
		}
	}

	/**
	 * Both paths require motion. The power path needs charging; the speed path needs the last GPS
	 * speed at or above 20 km/h. When both hold, the power path is the one logged.
	 */
	private boolean isOnDrivingDetected() {
		boolean detected = true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean powerDetectionEnabled = sp.getBoolean(
				"auto_driving_detection_option_power_preference", false);
		boolean speedDetectionEnabled = sp.getBoolean(
				"auto_driving_detection_option_speed_preference", false);

		if (powerDetectionEnabled && motionDetected && !notCharging && charging) {
			Log.i(TAG, "detected on-driving by power");
		} else if (speedDetectionEnabled && motionDetected && speedAboveThreshold) {
			Log.i(TAG, "detected on-driving by speed");
		} else {
			detected = false;
		}
		return detected;
	}

	/**
	 * Both paths require motion. The power path needs power disconnected; the engine path needs
	 * engineOn false, which a stop or an engine message with arg1 other than 1 produces.
	 */
	private boolean isOffDrivingDetected() {
		boolean detected = true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean powerDetectionEnabled = sp.getBoolean(
				"auto_off_driving_detection_option_power_preference", false);
		boolean engineDetectionEnabled = sp.getBoolean(
				"auto_off_driving_detection_option_engine_preference", false);

		if (powerDetectionEnabled && motionDetected && notCharging && !charging) {
			Log.i(TAG, "detected off-driving by power");
		} else if (engineDetectionEnabled && motionDetected && !engineOn) {
			Log.i(TAG, "detected off-driving by engine");
		} else {
			detected = false;
		}
		return detected;
	}

	// true when every buffered x value is at least the threshold in magnitude
	private boolean isXAxisAboveThreshold() {
		// Until the window holds 20 samples, the result is false, so motion is never reported from
		// a partial window.
		if (xValues.size() == NUM_ACCEL_VALUES) {
			for (float value : xValues) {
				if (Math.abs(value) < ACCEL_X_AXIS_THRESHOLD) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// true when every buffered y value is at most the threshold in magnitude
	private boolean isYAxisWithinThreshold() {
		if (yValues.size() == NUM_ACCEL_VALUES) {
			for (float value : yValues) {
				if (Math.abs(value) > ACCEL_Y_AXIS_THRESHOLD) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	// true when every buffered z value is at most the threshold in magnitude
	private boolean isZAxisWithinThreshold() {
		if (zValues.size() == NUM_ACCEL_VALUES) {
			for (float value : zValues) {
				if (Math.abs(value) > ACCEL_Z_AXIS_THRESHOLD) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private boolean isCharging() {
		// registerReceiver with a null receiver returns the sticky battery intent. Both the
		// charging and full statuses count as charging.
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent battery = context.registerReceiver(null, filter);
		int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		// Drops the oldest reading once the window is full, so each list stays at most 20 long.
		if (xValues.size() >= NUM_ACCEL_VALUES) {
			xValues.remove(0);
		}
		xValues.add(x);

		if (yValues.size() >= NUM_ACCEL_VALUES) {
			yValues.remove(0);
		}
		yValues.add(y);

		if (zValues.size() >= NUM_ACCEL_VALUES) {
			zValues.remove(0);
		}
		zValues.add(z);

		// All 20 samples in the window must fit: |x| at least 8 and |y| at most 2 and |z| at most
		// 5. One sample outside these ranges keeps the result false until it leaves the window 20
		// samples later.
		boolean isMoving = (isYAxisWithinThreshold() && isZAxisWithinThreshold() && isXAxisAboveThreshold());
		if (isMoving) {
			sendMessage(obtainMessage(MSG_MOTION, 0, 0, Boolean.valueOf(true)));
		} else {
			sendMessage(obtainMessage(MSG_MOTION, 0, 0, Boolean.valueOf(false)));
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location.hasSpeed()) {
			// Converts m/s to km/h; for example, 6 m/s gives 21.6 km/h, which meets the threshold.
			// Fixes without a speed send nothing and leave the last value unchanged.
			final float speed = location.getSpeed() * 3600 / 1000;
			if (speed >= ON_DRIVING_SPEED_THRESHOLD) {
				sendMessage(obtainMessage(MSG_SPEED, 0, 0, Boolean.valueOf(true)));
			} else {
				sendMessage(obtainMessage(MSG_SPEED, 0, 0, Boolean.valueOf(false)));
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private final BroadcastReceiver powerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two power actions are in the filter, so the default of true applies just to
			// the connect case.
			boolean power = true;
			String action = intent.getAction();
			if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
				power = false;
			} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
				power = true;
			}
			// The value goes through the virtual-power debounce rather than straight to MSG_POWER.
			sendMessage(obtainMessage(MSG_VIRTUAL_POWER, power));
		}
	};

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int currentlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int level = -1;
			if (currentlevel >= 0 && scale > 0) {
				// Percent of the scale, computed only when both extras are valid; for example,
				// level 45 with scale 50 gives 90. Otherwise it stays -1.
				level = (currentlevel * 100) / scale;
			}
			Log.d(TAG, "battery current: " + currentlevel + ", scale: " + scale + ", level: " + level + "%");
		}
	};
}
