/*
 * Builds the app's settings screen from an XML preference resource and keeps each preference's
 * summary line in step with its stored value. onCreate looks up preferences by key, wires this
 * activity as their change listener, and resets stale recording prefs before
 * initBlackboxPreferences runs. That method sets up the video engine first, then the video size,
 * then the storage root and store size, because each step reads values set up by the one before.
 * onPreferenceChange dispatches on the key, stores the new value itself and refreshes summaries. A
 * picked Bluetooth device returns through onActivityResult, and pressing back hands
 * bluetoothTurnedOn back to the caller.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.torvivio.adapter.AppPickerDialog;
import com.torvivio.adapter.AppSelectedListener;
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.caroo.util.ReleaseChannel;
import com.torvivio.lib.recording.RecordingPrefs;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.lib.logging.Logger;
import com.torvivio.skids.R;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	ProgressDialog progressDialog;
	/**
	 * Sent back to the caller as the "bluetoothTurnedOn" extra by onBackPressed; nothing in this
	 * class sets it.
	 */
	boolean bluetoothTurnedOn;
	private CheckBoxPreference obdEnablePref;
	Handler handler;
	private ListPreference autoLaunchPref;
	ResolveInfo launchResolveInfo = null;
	String selectedDisplayName;
	String selectedPackageName;
	/**
	 * Guards showQuickLauncherDialog so a second call opens no further picker while this is true;
	 * this class sets it to true and never back to false.
	 */
	boolean quickLauncherShowing = false;
	private ListPreference blackboxVideoSizePref;
	private ListPreference blackboxVideoQualityPref;
	private ListPreference sensorLevelPref;
	private ListPreference blackboxSdRootPref;
	private ListPreference blackboxMaxStoreSizePref;
	private PreferenceScreen vehicleInfoPref;
	private EditTextPreference engineDisplacementPref;
	private ListPreference fuelTypePref;
	private EditTextPreference fuelEconomyPref;
	private ListPreference unitsPref;
	private CheckBoxPreference blackboxColorMappingPref;
	private ListPreference blackboxVideoEnginePref;
	private RecordingPrefs recordingPrefs;
	private EditTextPreference videoTestFrameratePref;
	private EditTextPreference videoTestFramerateTimePref;
	private EditTextPreference videoTestBitratePref;
	/**
	 * Static, so it holds across instances; when false, initBlackboxPreferences removes the video
	 * test screen and the three video test fields stay null.
	 */
	public static boolean videoTestMode = false;

	private static final String[] UNIT_OPTIONS = new String[] { "Imperial",
			"Metric" };

	/** 
	 * Update period in milliseconds
	 * */
	public static int getUpdatePeriod(SharedPreferences prefs) {
		// The stored value is in seconds as a string, defaulting to "4", so the default result is
		// 4000 ms.
		String p = prefs
				.getString("update_period_preference", "4");
		int updatePeriod = 4000;

		try {
			// For example "2" gives 2000; a value that does not parse leaves 4000 in place.
			updatePeriod = Integer.parseInt(p) * 1000;
		} catch (Exception e) {
		}

		// Zero or negative seconds, such as "0" giving 0, become 250 ms; a value large enough that
		// times 1000 it wraps to a negative int also lands here.
		if (updatePeriod <= 0) {
			updatePeriod = 250;
		}

		return updatePeriod;
	}

	/**
	 * Copies the chosen entry label into the summary for the sensor level, storage root and max
	 * store size lists; the null checks let this run before initBlackboxPreferences has looked
	 * them up.
	 */
	private void updateSummaries() {
		try {
			if (null != sensorLevelPref) {
				sensorLevelPref.setSummary(sensorLevelPref.getEntry());
			}
			if (null != blackboxSdRootPref) {
				blackboxSdRootPref.setSummary(blackboxSdRootPref.getEntry());
			}
			if (null != blackboxMaxStoreSizePref) {
				blackboxMaxStoreSizePref.setSummary(blackboxMaxStoreSizePref
						.getEntry());
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Offers "Full" (value "0", no cap) plus each GB cap that fits the volume; entries and values
	 * stay index-aligned. For example sizeGb 12 takes the second branch: Full, 8, 4, 2, 1. A
	 * volume of exactly 8 takes the third branch, so 8 is only offered as a cap when the volume is
	 * 16 or more.
	 */
	private void setStoreSizeEntries(int sizeGb) {
		if (16 <= sizeGb) {
			CharSequence[] entries = { "Full", "16 GB", "8 GB", "4 GB", "2 GB",
					"1 GB" };
			CharSequence[] entryValues = { "0", "16", "8", "4", "2", "1" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		} else if (8 < sizeGb) {
			CharSequence[] entries = { "Full", "8 GB", "4 GB", "2 GB", "1 GB" };
			CharSequence[] entryValues = { "0", "8", "4", "2", "1" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		} else if (4 < sizeGb) {
			CharSequence[] entries = { "Full", "4 GB", "2 GB", "1 GB" };
			CharSequence[] entryValues = { "0", "4", "2", "1" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		} else if (2 < sizeGb) {
			CharSequence[] entries = { "Full", "2 GB", "1 GB" };
			CharSequence[] entryValues = { "0", "2", "1" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		} else if (1 < sizeGb) {
			CharSequence[] entries = { "Full", "1 GB" };
			CharSequence[] entryValues = { "0", "1" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		} else {
			CharSequence[] entries = { "Full" };
			CharSequence[] entryValues = { "0" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		}
	}

	private void disablePreference(Preference pref) {
		pref.setEnabled(false);
		pref.setSelectable(false);
	}

	/**
	 * value is the storage root key ("internal" or "external") and option is the video size value,
	 * where "hd" selects the list without 1 GB. The cap list is rebuilt for that volume and the
	 * previous cap is carried over where it still fits.
	 */
	private void setStoreSizePreference(String value, String option) {
		if (null == value) {
			CarooLog.error("SettingsActivity",
					"setSoreSizePreference : root directory is null !!");
		} else {
			long sizeMb = StorageUtils.getTotalSpaceMb(value);
			// Divides by 1000, not 1024, and truncates: 15,900 MB gives 15 GB.
			int sizeGb = (int) (sizeMb / 1000L);
			blackboxMaxStoreSizePref.setEnabled(true);
			Logger.info("SettingsActivity", "setStoreSizePreference : " + value
					+ " " + sizeGb);
			int prevSize;
			// A null or non-numeric stored cap fails to parse and is treated as 0, meaning "Full".
			try {
				prevSize = Integer
						.parseInt(blackboxMaxStoreSizePref.getValue());
			} catch (NumberFormatException e) {
				prevSize = 0;
			}
			// A cap bigger than the volume, such as 16 on a 12 GB volume, falls back to 0.
			if (sizeGb < prevSize) {
				prevSize = 0;
			}
			// The HD list has no "1" entry, so a 1 GB cap becomes "Full" when HD video is chosen.
			if (option.equals("hd")) {
				if (prevSize == 1) {
					prevSize = 0;
				}
				setHdStoreSizeEntries(sizeGb);
			} else {
				setStoreSizeEntries(sizeGb);
			}
			// Sets the value after the new entries are in place so that getEntry on the next line
			// looks it up in the rebuilt list.
			blackboxMaxStoreSizePref.setValue(Integer.toString(prevSize));
			blackboxMaxStoreSizePref.setSummary(blackboxMaxStoreSizePref
					.getEntry());
		}
	}

	/**
	 * Parses the stored string and falls back to 0.85 when it is missing or unparseable; the value
	 * is not range-checked.
	 */
	public static double getVolumetricEfficiency(SharedPreferences prefs) {
		String p = prefs.getString("volumetric_efficiency_preference",
				".85");
		double volumetricEfficiency = 0.85;

		try {
			volumetricEfficiency = Double.parseDouble(p);
		} catch (Exception e) {
		}

		return volumetricEfficiency;
	}

	/**
	 * Summaries append the units "L" and "km/L" to the raw text the user typed.
	 */
	private void updateFuelSummaries() {
		if (null != engineDisplacementPref) {
			engineDisplacementPref.setSummary(engineDisplacementPref.getText()
					+ "L");
		}
		if (null != fuelTypePref) {
			fuelTypePref.setSummary(fuelTypePref.getEntry());
		}
		if (null != fuelEconomyPref) {
			fuelEconomyPref.setSummary(fuelEconomyPref.getText() + "km/L");
		}
	}

	/**
	 * Same thresholds as setStoreSizeEntries but without the 1 GB cap, so a volume of 2 GB or less
	 * offers only "Full".
	 */
	private void setHdStoreSizeEntries(int sizeGb) {
		if (16 <= sizeGb) {
			CharSequence[] entries = { "Full", "16 GB", "8 GB", "4 GB", "2 GB" };
			CharSequence[] entryValues = { "0", "16", "8", "4", "2" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		} else if (8 < sizeGb) {
			CharSequence[] entries = { "Full", "8 GB", "4 GB", "2 GB" };
			CharSequence[] entryValues = { "0", "8", "4", "2" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		} else if (4 < sizeGb) {
			CharSequence[] entries = { "Full", "4 GB", "2 GB" };
			CharSequence[] entryValues = { "0", "4", "2" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		} else if (2 < sizeGb) {
			CharSequence[] entries = { "Full", "2 GB" };
			CharSequence[] entryValues = { "0", "2" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		} else {
			CharSequence[] entries = { "Full" };
			CharSequence[] entryValues = { "0" };
			blackboxMaxStoreSizePref.setEntryValues(entryValues);
			blackboxMaxStoreSizePref.setEntries(entries);
		}
	}

	private void enablePreference(Preference pref) {
		pref.setEnabled(true);
		pref.setSelectable(true);
	}

	/**
	 * Litres, defaulting to 1.6 when missing or unparseable.
	 */
	public static double getEngineDisplacement(SharedPreferences prefs) {
		String p = prefs.getString("engine_displacement_preference",
				"1.6");
		double engineDisplacement = 1.6;

		try {
			engineDisplacement = Double.parseDouble(p);
		} catch (Exception e) {
		}

		return engineDisplacement;
	}

	/**
	 * The two detection summaries come from format strings filled with the app's full name; they
	 * do not depend on the checkbox state.
	 */
	private void updateDrivingDetectionSummaries() {
		if (autoLaunchPref != null) {
			autoLaunchPref.setSummary(autoLaunchPref.getEntry());
		}

		CheckBoxPreference detectPref = (CheckBoxPreference) findPreference("auto_driving_detection_preference");
		if (null != detectPref) {
			detectPref.setSummary(String.format(
					getString(R.string.settings_detect_driving_summary),
					getString(R.string.app_full_name)));
		}

		detectPref = (CheckBoxPreference) findPreference("auto_off_driving_detection_preference");
		if (null != detectPref) {
			detectPref.setSummary(String.format(
					getString(R.string.settings_detect_off_driving_summary),
					getString(R.string.app_full_name)));
		}
	}

	private void updateUnitsSummary() {
		if (null != unitsPref) {
			unitsPref.setSummary(unitsPref.getEntry());
		}
	}

	public static boolean isEngineerModeEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("enable_engineer_mode_preference", false);
	}

	private void initBlackboxPreferences() {
		// Must come first: both the colour mapping and the video size setup read
		// blackboxVideoEnginePref's value.
		initVideoEnginePreference();
		
		blackboxColorMappingPref = (CheckBoxPreference) findPreference("blackbox_video_color_mapping");
		// Below API 16 (Jelly Bean) the colour mapping option is removed from the screen, while
		// the field still refers to the removed preference.
		if (Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT) {
			PreferenceScreen preferenceGroup = (PreferenceScreen) findPreference("blackbox_preference");
			preferenceGroup.removePreference(blackboxColorMappingPref);
		} else {
			updateColorMappingPreference();
		}

		// Must run before the store size setup below, which reads blackboxVideoSizePref's value.
		initVideoSizePreference();
		blackboxVideoQualityPref = (ListPreference) findPreference("blackbox_video_quality");
		if (null != blackboxVideoQualityPref) {
			blackboxVideoQualityPref.setSummary(blackboxVideoQualityPref
					.getEntry());
			blackboxVideoQualityPref.setOnPreferenceChangeListener(this);
		}

		sensorLevelPref = (ListPreference) findPreference("sensor_level_preference");
		sensorLevelPref.setOnPreferenceChangeListener(this);

		blackboxSdRootPref = (ListPreference) findPreference("blackbox_sd_root_preference");
		blackboxSdRootPref.setOnPreferenceChangeListener(this);
		// Only when exactly one storage is available is the root forced to it and locked. With
		// both available the list stays choosable, and with neither it is left as stored.
		if (!(StorageUtils
				.isStorageAvailable("internal") && StorageUtils
				.isStorageAvailable("external"))) {
			if (StorageUtils
					.isStorageAvailable("internal")
					&& !StorageUtils
							.isStorageAvailable("external")) {
				blackboxSdRootPref.setDefaultValue("internal");
				blackboxSdRootPref.setValue("internal");
				String[] entryValues = getResources().getStringArray(
						R.array.blackbox_filepath_list);
				// The summary indexes blackbox_filepath_list with 0 for internal and 1 for
				// external, so that array's order must match.
				blackboxSdRootPref.setSummary(entryValues[0]);
				blackboxSdRootPref.setEnabled(false);
				blackboxSdRootPref.setSelectable(false);
			} else if (!StorageUtils
					.isStorageAvailable("internal")
					&& StorageUtils
							.isStorageAvailable("external")) {
				blackboxSdRootPref.setDefaultValue("external");
				blackboxSdRootPref.setValue("external");
				String[] entryValues = getResources().getStringArray(
						R.array.blackbox_filepath_list);
				blackboxSdRootPref.setSummary(entryValues[1]);
				blackboxSdRootPref.setEnabled(false);
				blackboxSdRootPref.setSelectable(false);
			}
		}

		blackboxMaxStoreSizePref = (ListPreference) findPreference("blackbox_max_store_size");
		blackboxMaxStoreSizePref.setOnPreferenceChangeListener(this);
		// The current video size value is passed as the option, so "hd" gets the HD cap list.
		setStoreSizePreference(blackboxSdRootPref.getValue(),
				blackboxVideoSizePref.getValue());

		// Only in video test mode are the three test fields looked up; every other path leaves
		// them null, and their branches in onPreferenceChange can only fire while the screen is
		// present.
		if (videoTestMode) {
			videoTestFrameratePref = (EditTextPreference) findPreference("video_test_framerate");
			videoTestFrameratePref
					.setSummary(videoTestFrameratePref.getText());
			videoTestFrameratePref.setOnPreferenceChangeListener(this);
			videoTestFramerateTimePref = (EditTextPreference) findPreference("video_test_framerate_time");
			videoTestFramerateTimePref
					.setSummary(videoTestFramerateTimePref.getText());
			videoTestFramerateTimePref.setOnPreferenceChangeListener(this);
			videoTestBitratePref = (EditTextPreference) findPreference("video_test_bitrate");
			videoTestBitratePref.setSummary(videoTestBitratePref.getText());
			videoTestBitratePref.setOnPreferenceChangeListener(this);
		} else {
			PreferenceScreen preferenceGroup = (PreferenceScreen) findPreference("blackbox_preference");
			PreferenceScreen preference = (PreferenceScreen) findPreference("video_test_preference");
			preferenceGroup.removePreference(preference);
		}

		updateSummaries();
	}

	/**
	 * Only the "mediacodec" engine enables colour mapping; any other value, including null,
	 * disables it.
	 */
	private void updateColorMappingPreference() {
		String value = blackboxVideoEnginePref.getValue();
		if ("mediacodec".equals(value)) {
			enablePreference(blackboxColorMappingPref);
		} else {
			disablePreference(blackboxColorMappingPref);
		}
	}

	/**
	 * Sets the two size labels (SD first, HD second) with the values coming from the XML. Below
	 * API 16 the plain size getters are used; otherwise the engine value picks the mediacodec
	 * getters or the plain ones. When HD is unsupported or has no size, the HD label reads "not
	 * supported" and the list is disabled without a listener.
	 */
	@SuppressWarnings("deprecation")
	private void initVideoSizePreference() {
		blackboxVideoSizePref = (ListPreference) findPreference("blackbox_video_size");
		if (Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT) {
			String hdSize;
			if (recordingPrefs.isHdSupported() && null != recordingPrefs.getHdSize()) {
				hdSize = recordingPrefs.getHdSize();
			} else {
				hdSize = "not supported";
			}

			CharSequence[] entries = { recordingPrefs.getSdSize(), hdSize };
			blackboxVideoSizePref.setEntries(entries);
			if (recordingPrefs.isHdSupported() && null != recordingPrefs.getHdSize()) {
				blackboxVideoSizePref.setOnPreferenceChangeListener(this);
				enablePreference(blackboxVideoSizePref);
			} else {
				disablePreference(blackboxVideoSizePref);
			}
		} else {
			String value = blackboxVideoEnginePref.getValue();
			String hdSize;
			if ("mediacodec".equals(value)) {
				if (recordingPrefs.isHdSupported()
						&& null != recordingPrefs.getMcHdSize()) {
					hdSize = recordingPrefs.getMcHdSize();
				} else {
					hdSize = "not supported";
				}
				CharSequence[] entries = { recordingPrefs.getMcSdSize(), hdSize };
				blackboxVideoSizePref.setEntries(entries);
				if (recordingPrefs.isHdSupported()
						&& null != recordingPrefs.getMcHdSize()) {
					blackboxVideoSizePref.setOnPreferenceChangeListener(this);
					enablePreference(blackboxVideoSizePref);
				} else {
					disablePreference(blackboxVideoSizePref);
				}
			} else {
				if (recordingPrefs.isHdSupported() && null != recordingPrefs.getHdSize()) {
					hdSize = recordingPrefs.getHdSize();
				} else {
					hdSize = "not supported";
				}
				CharSequence[] entries = { recordingPrefs.getSdSize(), hdSize };
				blackboxVideoSizePref.setEntries(entries);
				if (recordingPrefs.isHdSupported() && null != recordingPrefs.getHdSize()) {
					blackboxVideoSizePref.setOnPreferenceChangeListener(this);
					enablePreference(blackboxVideoSizePref);
				} else {
					disablePreference(blackboxVideoSizePref);
				}
			}
		}
		// If the stored value points at the "not supported" label, it is reset to index 0, the SD
		// size.
		if ("not supported".equals(blackboxVideoSizePref.getEntry())) {
			blackboxVideoSizePref
					.setValueIndex(0);
		}
		blackboxVideoSizePref.setSummary(blackboxVideoSizePref.getEntry());
	}

	/**
	 * Below API 16 the engine list is removed and the method returns before any listener is
	 * attached.
	 */
	private void initVideoEnginePreference() {
		blackboxVideoEnginePref = (ListPreference) findPreference("blackbox_video_engine");
		if (Build.VERSION_CODES.JELLY_BEAN > Build.VERSION.SDK_INT) {
			PreferenceScreen preferenceGroup = (PreferenceScreen) findPreference("blackbox_preference");
			preferenceGroup.removePreference(blackboxVideoEnginePref);
			return;
		}
		blackboxVideoEnginePref.setOnPreferenceChangeListener(this);

		// The mediacodec summary is the default, and only "mediarecorder" switches it, so a null
		// value also shows the mediacodec text.
		String summary = getResources().getString(
				R.string.settings_blackbox_engine_mc);
		String value = blackboxVideoEnginePref.getValue();
		if ("mediarecorder".equals(value)) {
			summary = getResources().getString(
					R.string.settings_blackbox_engine_mr);
		}
		blackboxVideoEnginePref.setSummary(summary);
	}

	@SuppressWarnings("deprecation")
	final void showQuickLauncherDialog() {
		if (!quickLauncherShowing) {
			quickLauncherShowing = true;

			AppPickerDialog dlg = new AppPickerDialog(this, selectedPackageName);
			dlg.setListener(quickLauncherListener);

			dlg.setTitle(getString(R.string.settings_quick_launcher_summary));
			TextView title = (TextView) dlg.findViewById(android.R.id.title);
			// Lets a long title wrap onto several lines instead of being cut off.
			title.setSingleLine(false);
			// Limit the dialog width to the shorter side of the display
			
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int w = display.getWidth();
			int h = display.getHeight();
			// The width is the shorter display side: on a 1280x720 display it is 720. A height of
			// -2 is WindowManager.LayoutParams.WRAP_CONTENT.
			int dlgWidth = w > h ? h : w;
			int dlgHeight = -2;

			display.getOrientation();

			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			// Starts from the dialog's current window attributes so that only width and height
			// change.
			layoutParams.copyFrom(dlg.getWindow().getAttributes());

			layoutParams.width = dlgWidth;
			layoutParams.height = dlgHeight;

			dlg.show();

			// The changed size is applied to the window after show() has been called.
			dlg.getWindow().setAttributes(layoutParams);

		}
	}

	/**
	 * Must only be called when getDefaultAdapter() is non-null, as the caller in
	 * onPreferenceChange checks.
	 */
	private boolean isBluetoothEnabled() {
		boolean result = false;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		// getDefaultAdapter() returns null on devices without Bluetooth, so the caller checks for
		// an adapter first.
		if (adapter.isEnabled()) {
			result = true;
		}

		return result;
	}

	/**
	 * Does nothing when Bluetooth is already on. Otherwise the receiver is registered for
	 * ACTION_STATE_CHANGED before enable() is called, so it can receive the state change
	 * broadcasts that the enable() request produces.
	 */
	private void enableBluetooth() {

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		if (!adapter.isEnabled()) {

			IntentFilter filter = new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED);

			registerReceiver(bluetoothReceiver, filter);

			adapter.enable();
		}

	}

	/* package */Preference.OnPreferenceClickListener bluetoothClickListener = new BluetoothPreferenceClickListener(
			this);

	/* package */AppSelectedListener quickLauncherListener = new QuickLauncherSelectListener(
			this);

	/* package */BroadcastReceiver bluetoothReceiver = new BluetoothStateReceiver(
			this);

	/**
	 * Request code 1 carries the device picked in DeviceListActivity; other codes, and results
	 * other than RESULT_OK, change nothing.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode != RESULT_OK) {
				break;
			}

			String deviceName = data.getExtras().getString(
					DeviceListActivity.EXTRA_DEVICE_NAME);

			String deviceAddress = data.getExtras().getString(
					DeviceListActivity.EXTRA_DEVICE_ADDRESS);

			SharedPreferences prefsObj = getPreferenceManager()
					.getSharedPreferences();

			SharedPreferences.Editor editor = prefsObj.edit();

			editor.putString("bluetooth_list_preference", deviceAddress);

			editor.putString("bluetooth_list_preference_name", deviceName);

			// commit() writes synchronously, so the address and name are stored before the summary
			// is updated.
			editor.commit();

			PreferenceScreen p = (PreferenceScreen) getPreferenceScreen()
					.findPreference("bluetooth_list_preference");
			
			// Uses the same two-line "name, newline, address" format that onCreate shows for a
			// saved device.
			p.setSummary(deviceName + "\n" + deviceAddress);

			break;
		}
	}

	/**
	 * Reuses the launching intent as the result, so its extras go back along with the flag; back
	 * always finishes with RESULT_OK.
	 */
	@Override
	public void onBackPressed() {
		Intent result = getIntent();
		result.putExtra("bluetoothTurnedOn", bluetoothTurnedOn);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The preferences must be inflated before any findPreference lookup below, or those
		// lookups find nothing.
		addPreferencesFromResource(R.xml.caroo_preferences);
		SharedPreferences prefs = getPreferenceManager()
				.getSharedPreferences();

		PreferenceScreen p = (PreferenceScreen) getPreferenceScreen()
				.findPreference("bluetooth_list_preference");
		p.setOnPreferenceClickListener(bluetoothClickListener);

		String deviceName = prefs.getString(
				"bluetooth_list_preference_name", null);
		String deviceAddr = prefs.getString("bluetooth_list_preference",
				null);
		// The saved device is shown only when a name is stored.
		if (null != deviceName) {
			p.setSummary(deviceName + "\n" + deviceAddr);
		}

		CheckBoxPreference detectPref = (CheckBoxPreference) findPreference("auto_driving_detection_preference");
		detectPref.setOnPreferenceChangeListener(this);
		detectPref = (CheckBoxPreference) findPreference("auto_off_driving_detection_preference");
		detectPref.setOnPreferenceChangeListener(this);

		obdEnablePref = (CheckBoxPreference) findPreference("enable_obd_preference");
		obdEnablePref.setOnPreferenceChangeListener(this);

		PreferenceScreen about = (PreferenceScreen) findPreference("sw_version");
		about.setSummary(ReleaseChannel.getVersion(this));

		autoLaunchPref = (ListPreference) findPreference("auto_launch_list_preference");
		autoLaunchPref.setOnPreferenceChangeListener(this);

		vehicleInfoPref = (PreferenceScreen) findPreference("vehicle_info_preference");

		engineDisplacementPref = (EditTextPreference) findPreference("engine_displacement_preference");
		engineDisplacementPref.setOnPreferenceChangeListener(this);

		fuelTypePref = (ListPreference) findPreference("fuel_type_preference");
		fuelTypePref.setOnPreferenceChangeListener(this);

		fuelEconomyPref = (EditTextPreference) findPreference("fuel_economy_preference");
		fuelEconomyPref.setOnPreferenceChangeListener(this);

		recordingPrefs = new RecordingPrefs(this);

		// Prefs have to be reset before initBlackboxPreferences reads video size and engine values
		// through recordingPrefs.
		if (!recordingPrefs.isVersionCurrent()) {
			recordingPrefs.resetPrefs();
		}

		initBlackboxPreferences();

		updateFuelSummaries();
		updateDrivingDetectionSummaries();

		PreferenceScreen launchPref = (PreferenceScreen) getPreferenceScreen()
				.findPreference("launchapp_package_preference");
		
		// The quick launcher entry shares bluetoothClickListener with the Bluetooth device entry.
		launchPref.setOnPreferenceClickListener(bluetoothClickListener);
		
		selectedPackageName = prefs.getString("packagename", null);
		selectedDisplayName = prefs.getString("displayname", null);
		
		
		if (selectedPackageName == null) {
			launchPref.setSummary(getString(R.string.settings_quick_launcher_summary));
		} else {
			launchPref.setSummary(selectedDisplayName);
		}
		
		String releaseChannelLabel = ReleaseChannel
				.getVersion(getApplicationContext());

		int version = 0;
		// indexOf must be greater than 0, so the word has to appear after the label's first
		// character. A label starting with "alpha" gives 0 and is treated as a release (version
		// 1).
		if (releaseChannelLabel.indexOf("alpha") > 0) {
			version = 3;
		} else if (releaseChannelLabel.indexOf("beta") > 0) {
			version = 2;
		} else {
			version = 1;
		}

		// The engineer mode switch stays on the screen only for alpha builds (version 3).
		if (version != 3) {
			Preference engineerModePref = findPreference("enable_engineer_mode_preference");
			getPreferenceScreen().removePreference(engineerModePref);
		}

		unitsPref = (ListPreference) findPreference("settings_units");
		unitsPref.setOnPreferenceChangeListener(this);
		updateUnitsSummary();
		
		// Created on the thread running onCreate; onPreferenceChange posts obdEnableRunnable to
		// it.
		handler = new Handler();
	}

	/**
	 * Each key's branch stores newValue itself through setValue or setText and refreshes the
	 * summaries. The method then returns false, so the framework does not store the value a second
	 * time.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference,
			final Object newValue) {

		if ("blackbox_video_size"
				.equals(preference.getKey())) {
			blackboxVideoSizePref.setValue((String) newValue);
			blackboxVideoSizePref.setSummary(blackboxVideoSizePref.getEntry());

			// A size change rebuilds the cap list, since the HD list has no 1 GB entry.
			setStoreSizePreference(blackboxSdRootPref.getValue(),
					blackboxVideoSizePref.getValue());
		} else if ("blackbox_video_quality"
				.equals(preference.getKey())) {
			blackboxVideoQualityPref.setValue((String) newValue);
			blackboxVideoQualityPref.setSummary(blackboxVideoQualityPref
					.getEntry());
		} else if ("blackbox_video_engine"
				.equals(preference.getKey())) {
			blackboxVideoEnginePref.setValue((String) newValue);
			String summary = getResources().getString(
					R.string.settings_blackbox_engine_mc);
			if ("mediarecorder".equals(newValue)) {
				summary = getResources().getString(
						R.string.settings_blackbox_engine_mr);
			}
			blackboxVideoEnginePref.setSummary(summary);
			updateColorMappingPreference();
			// An engine change rebuilds the size labels, since mediacodec uses a different pair of
			// size getters.
			initVideoSizePreference();
		}

		if ("auto_launch_list_preference".equals(preference.getKey())) {
			autoLaunchPref.setValue((String) newValue);
			updateDrivingDetectionSummaries();
		}
		if ("sensor_level_preference".equals(preference.getKey())) {
			sensorLevelPref.setValue((String) newValue);
			updateSummaries();
		}
		if ("blackbox_sd_root_preference"
				.equals(preference.getKey())) {
			blackboxSdRootPref.setValue((String) newValue);
			updateSummaries();

			// newValue is passed as the new root so that the cap list is built for the newly
			// chosen volume.
			setStoreSizePreference(
					(String) newValue,
					blackboxVideoSizePref.getValue());
		}
		if ("blackbox_max_store_size".equals(preference.getKey())) {
			blackboxMaxStoreSizePref.setValue((String) newValue);
			updateSummaries();
		}

		if ("engine_displacement_preference".equals(preference.getKey())) {
			engineDisplacementPref.setText((String) newValue);
			updateFuelSummaries();
		}

		if ("fuel_type_preference".equals(preference.getKey())) {
			fuelTypePref.setValue((String) newValue);
			updateFuelSummaries();
		}

		if ("fuel_economy_preference".equals(preference.getKey())) {
			fuelEconomyPref.setText((String) newValue);
			updateFuelSummaries();
		}
		if ("enable_obd_preference".equals(preference.getKey())) {
			// A checkbox preference delivers its new state as a Boolean.
			boolean newCheckedVal = ((Boolean) newValue).booleanValue();
			if (newCheckedVal) {
				// obdEnableRunnable is posted only when Bluetooth had to be switched on; a device
				// without Bluetooth switches nothing on.
				if (BluetoothAdapter.getDefaultAdapter() != null && !isBluetoothEnabled()) {
					enableBluetooth();
					// obdEnableRunnable is queued on the handler after the enable request has been
					// made.
					handler.post(obdEnableRunnable);
				}
			}
			
			// The checkbox follows the new value whether or not Bluetooth had to be switched on.
			obdEnablePref.setChecked(newCheckedVal);
		}
		if (preference.getKey().equals("settings_units")) {
			unitsPref.setValue((String) newValue);
			updateUnitsSummary();
		} else if (preference.getKey().equals("video_test_framerate")) {
			videoTestFrameratePref.setText((String) newValue);
			videoTestFrameratePref
					.setSummary(videoTestFrameratePref.getText());
		} else if (preference.getKey().equals("video_test_framerate_time")) {
			videoTestFramerateTimePref.setText((String) newValue);
			videoTestFramerateTimePref.setSummary(videoTestFramerateTimePref.getText());
		} else if (preference.getKey().equals("video_test_bitrate")) {
			videoTestBitratePref.setText((String) newValue);
			videoTestBitratePref
					.setSummary(videoTestBitratePref.getText());
		}

		// The options dialog opens whether the checkbox is being checked or unchecked. Its initial
		// ticks come from the two stored option booleans, and the same checked array is handed to
		// the OK listener.
		if ("auto_driving_detection_preference".equals(preference.getKey())) {
			CarooLog.debug("SettingsActivity", "Automatic driving detection : " + ((Boolean) newValue).booleanValue());
			String[] items = { getString(R.string.settings_detect_driving_option_power), 
					getString(R.string.settings_detect_driving_option_speed), 
			};
			SharedPreferences pref = getPreferenceManager().getSharedPreferences();
			boolean[] checked = { 
					pref.getBoolean("auto_driving_detection_option_power_preference", false),
					pref.getBoolean("auto_driving_detection_option_speed_preference", false),
			};
			new AlertDialog.Builder(this)
				.setTitle(R.string.settings_detect_driving)
				.setMultiChoiceItems(items, checked, new DrivingDetectionChoiceListener(this))
				.setPositiveButton(android.R.string.ok, new DrivingDetectionOkListener(this, checked))
				.show();
		} else if("auto_off_driving_detection_preference".equals(preference.getKey())) {
			CarooLog.debug("SettingsActivity", "Automatic off-driving detection : " + ((Boolean) newValue).booleanValue());
			String[] items = { getString(R.string.settings_detect_off_driving_option_power), 
					getString(R.string.settings_detect_off_driving_option_engine), 
			};
			SharedPreferences pref = getPreferenceManager().getSharedPreferences();
			boolean[] checked = { 
					pref.getBoolean("auto_off_driving_detection_option_power_preference", false),
					pref.getBoolean("auto_off_driving_detection_option_engine_preference", false),
			};
			new AlertDialog.Builder(this)
				.setTitle(R.string.settings_detect_off_driving)
				.setMultiChoiceItems(items, checked, new OffDrivingDetectionChoiceListener(this))
				.setPositiveButton(android.R.string.ok, new OffDrivingDetectionOkListener(this, checked))
				.show();
		}	
		
		return false;
	}

	Runnable dismissProgressRunnable = new DismissBluetoothProgressRunnable(this);

	/**
	 * Posted by onPreferenceChange only after enableBluetooth has been called.
	 */
	private Runnable obdEnableRunnable = new ObdEnableRunnable(this);
}
