/*
 * Robolectric tests of DrivingModeDetectService's automatic launch. Preferences turn detection on,
 * the battery helper sends a sticky ACTION_BATTERY_CHANGED with the chosen status, and a shadow
 * accelerometer feeds twenty identical readings. If the charger connects after the motion,
 * MainActivity starts with the automatic_driving_detected extra between nine and ten seconds
 * later. If the battery is already charging, motion alone launches it. After the service gets
 * message 4 over its Messenger, a power disconnect starts MainFuncActivity and broadcasts
 * ACTION_FINISH within five seconds.
 */
package com.torvivio.caroo.service;

import static org.junit.Assert.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.torvivio.caroo.activity.MainActivity;
import com.torvivio.caroo.activity.MainFuncActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DrivingDetectorTest {
	@Test
	public void launchesAppOnPowerAndMotionAndFinishesWhenDrivingEnds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes the preferences synchronously, so the service created below reads them
		// already set.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("auto_driving_detection_preference", true)
				.putBoolean("auto_driving_detection_option_power_preference", true)
				.putBoolean("auto_off_driving_detection_preference", true)
				.putBoolean("auto_off_driving_detection_option_power_preference", true).commit();
		// A discharging battery makes the power-connected broadcast, not the motion, the last
		// condition to arrive.
		Sensor accelerometer = battery(app, BatteryManager.BATTERY_STATUS_DISCHARGING);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		DrivingModeDetectService service = Robolectric.buildService(DrivingModeDetectService.class).create().get();
		// Advancing the main looper ten seconds runs whatever the service posted during onCreate
		// before any readings are sent.
		ShadowLooper.idleMainLooper(10, SECONDS);

		// lying flat on its side in a moving car, then the charger comes on with the engine
		for (int i = 0; i < 20; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0.5f, 1f}).build());
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// Nothing has started nine seconds after the connect, and one more second brings the
		// launch. The launch delay therefore falls between 9 and 10 s of looper time.
		ShadowLooper.idleMainLooper(9, SECONDS);
		assertNull(shadowOf(app).peekNextStartedActivity());
		ShadowLooper.idleMainLooper(1, SECONDS);
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		// The extra marks the launch as automatic, so MainActivity can tell it apart from a user
		// start.
		assertTrue(launch.getBooleanExtra("automatic_driving_detected", false));

		// the main function asks for off-driving detection; the charger goes off
		new Messenger(service.onBind(null)).send(Message.obtain(null, 4));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		// Five seconds of looper time is the window in which the off-driving reaction must start
		// MainFuncActivity.
		ShadowLooper.idleMainLooper(5, SECONDS);
		assertEquals(MainFuncActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Only the most recent broadcast is checked, so ACTION_FINISH must come after the
		// POWER_DISCONNECTED broadcast the test itself sent.
		assertEquals("com.torvivio.caroo.action.ACTION_FINISH", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
	}

	@Test
	public void launchesAppOnMotionWhenAlreadyCharging() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("auto_driving_detection_preference", true)
				.putBoolean("auto_driving_detection_option_power_preference", true).commit();
		// With the battery already charging, no ACTION_POWER_CONNECTED is sent, so the motion
		// readings alone must trigger the launch.
		Sensor accelerometer = battery(app, BatteryManager.BATTERY_STATUS_CHARGING);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Robolectric.buildService(DrivingModeDetectService.class).create();
		ShadowLooper.idleMainLooper(10, SECONDS);
		for (int i = 0; i < 20; i++)
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0.5f, 1f}).build());
		// idleMainLooper() without a duration runs only tasks already due. So in this case the
		// launch happens without the delay the first test waits for.
		ShadowLooper.idleMainLooper();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The battery's state as the sticky broadcast tells it, and an accelerometer to listen to. */
	private static Sensor battery(Application app, int status) {
		// A sticky broadcast is returned at once by registerReceiver for ACTION_BATTERY_CHANGED,
		// so the service sees this status as soon as it registers.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Adding the sensor to the shadow SensorManager lets the service find an accelerometer to
		// register on.
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
		return accelerometer;
	}
}
