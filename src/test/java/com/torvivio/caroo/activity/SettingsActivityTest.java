/*
 * Robolectric tests of the settings screen and the two pickers it uses, the app picker and the
 * Bluetooth device picker. Tests that build SettingsActivity first install the encoder and camera
 * shadows, because the screen builds its video size choices from them. Each test then calls the
 * preference listeners directly or feeds results and broadcasts back, and checks what ends up in
 * the default SharedPreferences under the keys the app reads. The last two tests drive
 * AppPickerDialog and DeviceListActivity on their own, checking exactly what each reports back to
 * its caller.
 */
package com.torvivio.caroo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.torvivio.adapter.AppPickerDialog;
import com.torvivio.standin.ShadowAvcEncoder;
import com.torvivio.standin.ShadowPreviewCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	@Config(shadows = { ShadowAvcEncoder.class, ShadowPreviewCamera.class })
	public void showsRowsAndStoresChangesUnderTheKeysRead() {
		// the video sizes offered come from the phone's encoder and camera
		ShadowAvcEncoder.install();
		// Both shadows are installed before the activity is built, so its video rows can be
		// filled.
		ShadowPreviewCamera.install();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (String key : new String[] { "enable_obd_preference", "bluetooth_list_preference", "launchapp_package_preference",
				"auto_driving_detection_preference", "auto_off_driving_detection_preference", "auto_launch_list_preference",
				"settings_units", "engine_displacement_preference", "fuel_type_preference", "fuel_economy_preference",
				"blackbox_video_engine", "blackbox_video_size", "blackbox_video_quality", "blackbox_sd_root_preference",
				"blackbox_max_store_size", "sensor_level_preference", "sw_version" })
			assertNotNull(key, settings.findPreference(key));
		// not an alpha build: no engineer mode
		assertNull(settings.findPreference("enable_engineer_mode_preference"));
		// The displacement summary shows the stored value, 1.6 when nothing has been changed.
		assertEquals("1.6L", settings.findPreference("engine_displacement_preference").getSummary());
		assertEquals("1.0", settings.findPreference("sw_version").getSummary());

		ListPreference units = (ListPreference) settings.findPreference("settings_units");
		// Calling the listener directly skips the preference's own persisting step, so the stored
		// "imperial" below can only come from the listener.
		units.getOnPreferenceChangeListener().onPreferenceChange(units, "imperial");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals("imperial", prefs.getString("settings_units", "meter"));
		Preference displacement = settings.findPreference("engine_displacement_preference");
		displacement.getOnPreferenceChangeListener().onPreferenceChange(displacement, "2.4");
		// The stored text "2.4" is read back as a double, compared within 1e-9.
		assertEquals(2.4, SettingsActivity.getEngineDisplacement(prefs), 1e-9);

		// the OBD adapter row opens the device picker, whose answer is kept where the OBD service reads it
		Preference row = settings.findPreference("bluetooth_list_preference");
		// A click opens the device picker as a started activity instead of a dialog.
		row.getOnPreferenceClickListener().onPreferenceClick(row);
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
		Intent picked = new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, "OBDII")
				.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:55");
		// Feeding back the picker's result stores the address under the row's key and the name
		// under a separate _name key.
		shadowOf(settings).receiveResult(started, Activity.RESULT_OK, picked);
		assertEquals("00:11:22:33:44:55", prefs.getString("bluetooth_list_preference", null));
		assertEquals("OBDII", prefs.getString("bluetooth_list_preference_name", null));
	}

	@Test
	@Config(shadows = { ShadowAvcEncoder.class, ShadowPreviewCamera.class })
	public void obdSwitchedOnWithoutBluetoothHardware() {
		ShadowAvcEncoder.install();
		ShadowPreviewCamera.install();
		// With no Bluetooth hardware, turning OBD on must still leave the box checked and open no
		// dialog.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference obd = (CheckBoxPreference) settings.findPreference("enable_obd_preference");
		obd.getOnPreferenceChangeListener().onPreferenceChange(obd, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(obd.isChecked());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	@Config(shadows = { ShadowAvcEncoder.class, ShadowPreviewCamera.class })
	public void switchesAndPickersStoreTheirChoice() {
		ShadowAvcEncoder.install();
		ShadowPreviewCamera.install();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth starts off, so turning OBD on has to enable it.
		shadowOf(adapter).setEnabled(false);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ResolveInfo music = new ResolveInfo();
		music.activityInfo = new ActivityInfo();
		music.activityInfo.packageName = "com.example.music";
		music.activityInfo.name = "Player";
		music.activityInfo.nonLocalizedLabel = "Music";
		music.activityInfo.applicationInfo = new ApplicationInfo();
		// One launcher activity is registered, so the app picker has a single row.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, music);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

		// OBD on: Bluetooth is switched on behind a progress dialog, which goes when it is on
		CheckBoxPreference obd = (CheckBoxPreference) settings.findPreference("enable_obd_preference");
		obd.getOnPreferenceChangeListener().onPreferenceChange(obd, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isEnabled());
		assertTrue(prefs.getBoolean("enable_obd_preference", false));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The STATE_ON broadcast is what makes the progress dialog go away; without it the dialog
		// stays up.
		settings.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(progress.isShowing());

		// driving detection: the options chosen in its dialog
		CheckBoxPreference detect = (CheckBoxPreference) settings.findPreference("auto_driving_detection_preference");
		detect.getOnPreferenceChangeListener().onPreferenceChange(detect, true);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// The test expects toggling row 1 to turn on the speed option while the power option stays
		// off.
		options.getListView().performItemClick(null, 1, 1);
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("auto_driving_detection_option_speed_preference", false));
		assertFalse(prefs.getBoolean("auto_driving_detection_option_power_preference", true));
		assertTrue(prefs.getBoolean("auto_driving_detection_preference", false));

		// quick launcher: the app picked in the picker
		Preference launch = settings.findPreference("launchapp_package_preference");
		launch.getOnPreferenceClickListener().onPreferenceClick(launch);
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView apps = (ListView) picker.findViewById(com.torvivio.skids.R.id.applist);
		// populateItems creates the child views so the shadow list can click row 0.
		shadowOf(apps).populateItems();
		shadowOf(apps).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.music", prefs.getString("packagename", null));
		// The summary shows the app's label, taken from nonLocalizedLabel.
		assertEquals("Music", launch.getSummary());

		settings.onBackPressed();
		// Because settings switched Bluetooth on, the result reports bluetoothTurnedOn as true.
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("bluetoothTurnedOn", false));
	}

	@Test
	public void appPickerReportsOnePickOnce() {
		ResolveInfo music = new ResolveInfo();
		music.activityInfo = new ActivityInfo();
		music.activityInfo.packageName = "com.example.music";
		music.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), music);
		// A bare activity hosts the dialog; the second argument is passed as null.
		AppPickerDialog picker = new AppPickerDialog(Robolectric.buildActivity(Activity.class).setup().get(), null);
		List<ResolveInfo> picks = new ArrayList<ResolveInfo>();
		// Every pick the dialog reports is collected, so a second report would show up as a second
		// entry.
		picker.setListener(picks::add);
		picker.show();
		ListView apps = (ListView) picker.findViewById(com.torvivio.skids.R.id.applist);
		shadowOf(apps).populateItems();
		shadowOf(apps).performItemClick(0);
		picker.onDetachedFromWindow(); // what a device's window manager calls on the dismiss
		shadowOf(Looper.getMainLooper()).idle();
		// The click and the later detach must together give one report, not two.
		assertEquals(1, picks.size());
		assertEquals("com.example.music", picks.get(0).activityInfo.packageName);
	}

	private static BluetoothDevice device(String address, String name, int deviceClass) {
		BluetoothDevice dev = ShadowBluetoothDevice.newInstance(address);
		shadowOf(dev).setName(name);
		// The class value goes through a Parcel because BluetoothClass is built here only from its
		// CREATOR.
		Parcel p = Parcel.obtain();
		p.writeInt(deviceClass);
		// Rewinding to position 0 makes the CREATOR read the int just written rather than read
		// past the end.
		p.setDataPosition(0);
		shadowOf(dev).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(p));
		return dev;
	}

	@Test
	public void devicePickerReturnsTheChosenAdapter() {
		// LinkedHashSet keeps insertion order, so the OBD adapter comes first once both devices
		// are listed.
		Set<BluetoothDevice> bonded = new LinkedHashSet<BluetoothDevice>();
		bonded.add(device("00:11:22:33:44:55", "OBDII", 0x1F00));
		bonded.add(device("66:77:88:99:AA:BB", "Phone", 0x0200));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);

		DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(com.torvivio.skids.R.id.paired_devices);
		// Only one of the two bonded devices is listed at first; the more button shows the rest.
		assertEquals(1, list.getAdapter().getCount());
		picker.findViewById(com.torvivio.skids.R.id.button_more).performClick();
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		// A pick finishes the picker at once with RESULT_OK, and the name and address go in the
		// result.
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("OBDII", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
		assertEquals("00:11:22:33:44:55", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}
}
