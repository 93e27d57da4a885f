/*
 * Robolectric tests of MainActivity's start path and of how it reacts to results and broadcasts.
 * Before each test, devices() enables GPS, mounts storage, sends a battery broadcast and makes two
 * services bindable through bindable(); launch() then starts MainActivity as the launcher would.
 * Tests write shared preferences before launch, so the values are in place when the activity
 * starts. They also read or set package-visible fields such as obdConnected, autoStartDialog and
 * obdServiceConnection directly.
 */
package com.torvivio.caroo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torvivio.caroo.service.DrivingModeDetectService;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.optimus.obdii.io.ObdReaderService;
import com.torvivio.skids.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default preferences the app reads, so writes here act as changes made in Settings.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void devices() {
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The broadcast is sticky, so the battery receiver gets this status whenever it registers.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, 0));
		bindable(DrivingModeDetectService.class);
		bindable(ObdReaderService.class);
	}

	/**
	 * Creates the service once and registers its binder for that intent, so the activity's
	 * bindService reaches a real instance.
	 */
	void bindable(Class<? extends Service> type) {
		Intent intent = new Intent(app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				Robolectric.buildService(type, intent).create().get().onBind(intent));
	}

	MainActivity launch() {
		// setup() runs create, start and resume, so anything MainActivity starts or shows at
		// launch is already queued.
		return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
	}

	@Test
	public void splashLeadsToTheStartPromptAndTheMainFunction() throws Exception {
		MainActivity main = launch();
		IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
		// The splash uses request code 0, and its result is routed back by that code.
		assertEquals(0, splash.requestCode);
		Activity splashScreen = Robolectric.buildActivity(SplashActivity.class, splash.intent).setup().get();
		assertEquals("ver 1.0", ((TextView) splashScreen.findViewById(R.id.splash_version)).getText().toString());
		// Polls in real time for at most 100 × 100 ms = 10 s, well over the splash's own delay.
		for (int i = 0; i < 100 && !splashScreen.isFinishing(); i++)
			Thread.sleep(100); // the splash closes itself after 3 s
		assertTrue(splashScreen.isFinishing());
		// Handing the result back by hand makes MainActivity show the location agreement.
		shadowOf(main).receiveResult(splash.intent, shadowOf(splashScreen).getResultCode(), null);

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // location agreement
		// Idling lets the work the click posted open the start prompt.
		ShadowLooper.idleMainLooper();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_no_touch_on_drive), shadowOf(prompt).getMessage().toString());
		// The neutral button dismisses the prompt before the menu is used.
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		main.findViewById(R.id.button_mainmenu_blackbox).performClick();
		IntentForResult func = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainFuncActivity.class.getName(), func.intent.getComponent().getClassName());
		// The blackbox button uses request code 5 and asks for view 4.
		assertEquals(5, func.requestCode);
		assertEquals(4, func.intent.getIntExtra("view", 0));
	}

	/**
	 * Overriding getPackageName makes the splash follow its path for that package name without a
	 * second app.
	 */
	public static class OtherPackageSplash extends SplashActivity {
		@Override
		public String getPackageName() {
			return "com.torvivio.optimus";
		}
	}

	@Test
	public void splashUnderTheOtherPackageNameShowsItsTexts() {
		Activity splash = Robolectric.buildActivity(OtherPackageSplash.class).setup().get();
		assertEquals(app.getString(R.string.sound_license), ((TextView) splash.findViewById(R.id.splash_license)).getText().toString());
	}

	@Test
	public void withoutBluetoothHardwareTheObdSettingStartsTheMenu() {
		// The shadow's static flag reports no Bluetooth adapter for this test.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		prefs.edit().putBoolean("enable_obd_preference", true).commit();
		MainActivity main = launch();
		// With OBD switched on but no Bluetooth hardware, the activity reports Bluetooth as off
		// and keeps running.
		assertFalse(main.isBluetoothEnabled());
		assertFalse(main.isFinishing());
	}

	@Test
	public void obdSwitchInSettingsBindsAndUnbindsTheServiceOnReturn() {
		MainActivity main = launch();
		// Takes the splash off the queue, so the next started activity read is the settings
		// screen.
		shadowOf(main).getNextStartedActivityForResult(); // the splash
		main.findViewById(R.id.button_mainmenu_setting).performClick();
		IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

		prefs.edit().putBoolean("enable_obd_preference", true).commit();
		// Even a cancelled return makes the activity read the OBD switch again; with it on, the
		// service is bound once the looper idles.
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
		assertNotNull(main.obdServiceConnection.getService());

		prefs.edit().putBoolean("enable_obd_preference", false).commit();
		// With the switch off, no idle is needed: the connection is already empty right after the
		// result.
		shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertNull(main.obdServiceConnection.getService());
	}

	@Test
	public void autoLaunchCountsDownIntoTheChosenView() {
		// Auto-launch is on, with Map as its target and the agreement preference set, so the
		// countdown dialog shows at launch.
		prefs.edit().putBoolean("auto_launch_check_preference", true).putString("auto_launch_list_preference", "Map")
				.putBoolean("use_location_agreement_preference", true).commit();
		MainActivity main = launch();
		assertTrue(main.autoStartDialog.isShowing());
		// Five seconds of looper time run out the countdown, and Map leads to view 5.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		IntentForResult func = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MainFuncActivity.class.getName(), func.intent.getComponent().getClassName());
		assertEquals(5, func.intent.getIntExtra("view", 0));
	}

	@Test
	public void withoutStorageTheNoSdCardDialogClosesTheApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Clears the cached root so the removed storage is seen, as it would be in a newly started
		// process.
		ReflectionHelpers.setStaticField(StorageUtils.class, "rootPath", null); // a fresh process
		prefs.edit().putBoolean("auto_launch_check_preference", true).putBoolean("use_location_agreement_preference", true).commit();
		MainActivity main = launch();
		AlertDialog noSd = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_no_sdcard), shadowOf(noSd).getMessage().toString());
		// The neutral button's work runs on the looper, and after idling the activity is
		// finishing.
		noSd.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
	}

	@Test
	public void returnFromMainFunctionAsksForRatingOnceAMonthAndFinishesAfterAutoOff() {
		MainActivity main = launch();
		shadowOf(main).clearNextStartedActivities(); // the splash
		// Request code 5 belongs to the main function. With no rating time stored, a return from
		// it asks for a rating.
		shadowOf(main).callOnActivityResult(5, Activity.RESULT_OK, null);
		assertEquals("com.torvivio.caroo.ACTION_SHOW_RATING", shadowOf(main).getNextStartedActivity().getAction());

		// A rating time of now means a month has not passed, so the next return starts no rating
		// screen.
		app.getSharedPreferences("app_rater", 0).edit().putLong("rate_time", System.currentTimeMillis()).commit();
		// The auto-off flag makes the activity finish, but only one second later, on the looper.
		shadowOf(main).callOnActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("auto_driving_off_detected", true));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aDroppedObdLinkIsRetriedAndTheFifthResetsBluetooth() {
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts on, so the reset at the fifth drop has something to turn off.
		shadowOf(bluetooth).setEnabled(true);
		MainActivity main = launch();
		// The service-started broadcast marks the link as up.
		app.sendBroadcast(new Intent("obd service started"));
		ShadowLooper.idleMainLooper();
		assertTrue(main.obdConnected);
		// The counter is set to 5 directly instead of dropping the link five times.
		main.obdConnectCount = 5;
		app.sendBroadcast(new Intent("obd service finished"));
		ShadowLooper.idleMainLooper();
		assertFalse(main.obdConnected);
		// At that count, the drop turns Bluetooth off and sets a later reconnect.
		assertFalse(bluetooth.isEnabled());
		assertTrue(main.delayedReconnect);
	}
}
