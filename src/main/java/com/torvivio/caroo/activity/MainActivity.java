/*
 * Runs the app's launch menu. On creation it reads preferences, registers Bluetooth and OBD status
 * receivers, and binds the OBD reader and driving-detection services. Unless it is restored from
 * the background, it then runs a startup chain: checkAgreementAndStart, checkGpsAndProceed,
 * checkStorageAndProceed, then showStartupPrompt. Dialogs from onCreateDialog and results in
 * onActivityResult re-enter that chain at the matching step. Listener, receiver, handler and timer
 * classes are given this activity and call its package-visible methods and fields, such as
 * connectObd, markReady and obdConnected. The resumed flag, the ready flag and the Bluetooth
 * bookkeeping fields are state shared between those callbacks and the lifecycle methods.
 */
package com.torvivio.caroo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvivio.caroo.prefs.PersistentPrefs;
import com.torvivio.caroo.service.DrivingDetector;
import com.torvivio.caroo.service.DrivingModeDetectService;
import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.file.ExternalStorage;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.lib.logging.Logger;
import com.torvivio.optimus.obdii.io.ObdReaderService;
import com.torvivio.optimus.obdii.io.ObdServiceConnection;
import com.torvivio.skids.R;

import java.util.Calendar;
import java.util.Set;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	/**
	 * Message codes for the handler. MSG_DISMISS_DRIVING_TOUCH_DEL_DIALOG is posted 5 s after
	 * showStartupPrompt and MSG_DISMISS_LOW_SPACE_DIALOG 5 s after dialog 9 is built.
	 * MSG_BT_ENABLE and MSG_BT_SELECTED_OBD follow OBD changes made in settings.
	 */
	static final int MSG_BT_ENABLE = 0;
	static final int MSG_DISMISS_LOW_SPACE_DIALOG = 5;
	static final int MSG_BT_SELECTED_OBD = 11;
	static final int MSG_DISMISS_DRIVING_TOUCH_DEL_DIALOG = 2;
	
	/**
	 * Broadcast action registered in onCreate along with the service started, finished, not-found
	 * and vehicle-info actions; all of them go to obdStatusReceiver.
	 */
	final private static String ACTION_OBDSTATUS = "com.torvivio.optimus.OBDSTATUS";

	/**
	 * Used as intent actions, not as text shown to the user, so senders and the receiver must use
	 * these exact strings.
	 */
	final private static String GET_VEHICLEINFO_ACTION = "get von vehicleinfo finished";
	final private static String SET_VEHICLEINFO_ACTION = "set von vehicleinfo finished";
	
	/**
	 * Passed to showDialog and used as a case label in onCreateDialog, so it must stay a constant
	 * and must not clash with the numeric ids used there (0 to 4, 7, 8, 9, 20).
	 */
	final private int agreementDialogId = 10;
	final private int secondaryDialogId = 11;
	
	private LocationManager locationManager = null;
	/**
	 * Null on a device without Bluetooth; isBluetoothEnabled returns false in that case.
	 */
	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Cleared only after the GPS-settings result (request 1); until then onResume skips its GPS
	 * check.
	 */
	private boolean firstResume = true;
	
	/**
	 * When true, showStartupPrompt skips the no-touch warning entirely.
	 */
	private boolean driveTouchWarningShown= false;
	
	/** last read preferences values */
	private boolean obdEnabledPreference = false;
	private boolean autoDrivingDetectionEnabled = false;
	/**
	 * Read from the launch intent's automatic_driving_detected extra. Together with
	 * autoLaunchCheckEnabled it picks the countdown auto-start path and skips the splash screen.
	 */
	private boolean drivingDetectedAtLaunch = false;
	private boolean autoLaunchCheckEnabled = false;
	/**
	 * Set when onCreate finds the background flag written by onSaveInstanceState. It suppresses
	 * the delayed auto-dismiss of the no-touch and low-space dialogs.
	 */
	private boolean restoredFromBackground = false;

	/**
	 * Fuel type read from PersistentPrefs in onCreate; it is -1 until then.
	 */
	int prevFuelType = -1;
	private SharedPreferences preferences = null;
	/**
	 * Editor on the default preferences, used by saveDisplaySize. It is rebuilt after the settings
	 * result because preferences is reloaded there.
	 */
	SharedPreferences.Editor preferencesEditor;
	PersistentPrefs persistentPrefs = null;
	
	private ImageView gpsIcon;
	private ImageView bluetoothIcon;
	private ImageView obdIcon;

	private Button blackboxButton;
	private Button playButton;
	private Button settingButton;
	
	/**
	 * Device name from bluetooth_list_preference. After settings return it is compared
	 * case-insensitively to tell whether a different OBD device was chosen.
	 */
	private String selectedBluetoothDevice; 
	/**
	 * The values MyCar, Blackbox and Map each select a view extra in openMainFunction; any other
	 * value launches with no extra.
	 */
	private String autoLaunchTarget;
	
	/* OBD */
	boolean obdConnected = false;

	/**
	 * Set only by stopObdForExit in this class, just before it disconnects.
	 */
	boolean obdExitRequested = false;
	/**
	 * Counts only the calls to connectObd that reached startService; resetCounters zeroes it
	 * together with bluetoothResetCount.
	 */
	int obdConnectCount = 0;

	/* Bluetooth */
	boolean bluetoothOnByApp = false;
	/**
	 * When true at destroy, Bluetooth is switched off. It is set after settings report
	 * bluetoothTurnedOn while the adapter is on, restored from saved state, and cleared by
	 * disableBluetooth.
	 */
	boolean autoBluetoothOn = false;
	/**
	 * Set by resetBluetooth before it toggles the adapter.
	 */
	boolean bluetoothResetting = false;
	/**
	 * Grows only on the enable half of a reset, so one full off-then-on cycle adds one.
	 */
	private int bluetoothResetCount = 0;

	/**
	 * Written through the synchronized markReady so that a value set on one thread is seen by
	 * isReady on another. onCreate sets it at once if Bluetooth is already on.
	 */
	boolean ready = false;
	
	/**
	 * Bound in onCreate with flags 0 after startService, and unbound in onDestroy.
	 */
	final private ServiceConnection drivingDetectConnection = new MainServiceConnection(this);
	private BroadcastReceiver obdStatusReceiver = new MainStatusReceiver(this);
	
	/** bind ObdService */
	ObdServiceConnection obdServiceConnection = new MainObdServiceConnection(this);
	/**
	 * Messenger to the driving-detection service. onDestroy sends MSG_DETECT_ON_DRIVING through it
	 * only when it is non-null.
	 */
	Messenger drivingModeMessenger = null;
	
	/* press again to exit */
	private boolean backPressedOnce;

	/**
	 * Starts true; onPause clears it, onResume sets it again, and isActivityResumed exposes it to
	 * package callers.
	 */
	private boolean resumed = true;

	// UI
	AlertDialog driveTouchDialog;
	AlertDialog lowSpaceDialog;
	AlertDialog autoStartDialog;
	/**
	 * True from openMainFunction until the main-function result (request 5) comes back.
	 */
	boolean launchingMainFunction;	
	boolean obdDevicesPaired;
	/**
	 * Countdown of 5 s with 1 s ticks, created only on showStartupPrompt's auto-start path.
	 */
	CountDownTimer autoStartTimer;
	/**
	 * Kept so that onDestroy skips tearing down receivers and services that onCreate never set up.
	 */
	private boolean duplicateLaunch;
	
	boolean delayedReconnect;
	boolean obdServiceBound;
	
	final boolean isActivityResumed() {
		return resumed;
	}

	final synchronized void markReady() {
		ready = true;
	}
	
	final synchronized boolean isReady() {
		return ready;
	}

	/**
	 * @param width: in pixels
	 * @param height: in pixels
	 */	
	private void saveDisplaySize(int width, int height) {
		// onCreate reads these keys back right after saving them, to pick a layout.
		preferencesEditor.putInt("display_width_pixel", width);
		preferencesEditor.putInt("display_height_pixel", height);
		preferencesEditor.commit();
	}

	final void setBluetoothIconState(boolean btStatus) {
		if (btStatus) 
			bluetoothIcon.setImageResource(R.drawable.mainmenu_bt_highlight);
		else 
			bluetoothIcon.setImageResource(R.drawable.mainmenu_bt_disable);
	}	
	
	/**
	 * True when the launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, meaning an existing task
	 * was brought forward; onCreate then finishes at once.
	 */
	private boolean isDuplicateLaunch() {
		Intent intent = getIntent();
		int flags = intent.getFlags();
		return (flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
	}
	
	private void bindObdService() {
		// Binds only while no service instance is held, so calls from both onCreate and the
		// settings result do not bind twice.
		if (obdServiceConnection.getService() == null) {
			final Context context = getApplicationContext();
			Intent intent = new Intent(context, ObdReaderService.class);
			bindService(intent, obdServiceConnection, BIND_AUTO_CREATE);
		}
	}
	
	final void setObdIconState(boolean status) {
		if (status) 
			obdIcon.setImageResource(R.drawable.mainmenu_obd_highlight);
		else 			
			obdIcon.setImageResource(R.drawable.mainmenu_obd_disable);
	}
	
	private void unbindObdService() {
		// Stops the reader before unbinding. reset then clears the held service, so a later
		// bindObdService binds again.
		if (obdServiceConnection.getService() != null) {
			obdServiceConnection.getService().stopService();
			unbindService(obdServiceConnection);
			obdServiceConnection.reset();
		}
	}
	
	private void loadPreferences() {
		obdEnabledPreference = preferences.getBoolean("enable_obd_preference", false);
		autoDrivingDetectionEnabled = preferences.getBoolean("auto_driving_detection_preference", false);
		autoLaunchCheckEnabled = preferences.getBoolean("auto_launch_check_preference", false);
		// Falls back to the auto_launch_default string resource, which keeps autoLaunchTarget
		// non-null for the equals checks in openMainFunction.
		autoLaunchTarget = preferences.getString("auto_launch_list_preference", getString(R.string.auto_launch_default));
		// Taken from the current launch intent rather than from preferences, so it is re-read each
		// time loadPreferences runs.
		drivingDetectedAtLaunch = getIntent().getBooleanExtra("automatic_driving_detected", false);
	}
	
	final void checkAgreementAndStart() {
		// The checks run in this order: location agreement, then storage root, then GPS. Each
		// failure shows a dialog and stops the chain here.
		boolean locationAgreement = preferences.getBoolean("use_location_agreement_preference", false);
		if (locationAgreement == false) {
            showDialog(agreementDialogId);
		} else {
            // Must run before getRootPath, because it configures StorageUtils with the chosen root
            // and maximum size.
            setupSdRoot();
            if (StorageUtils.getRootPath() != null) {
            	if (!isGpsEnabled()) 
            		showDialog(4);
            	else 
            		checkGpsAndProceed();
			} else {
				CarooLog.warn(TAG, "NO SD CARD!!!!!!");
				// With no root, dialog 20 offers internal storage when it exists. Otherwise dialog
				// 8 shows, whose only button is wired to CloseAppListener.
				if (StorageUtils.isStorageAvailable("internal")) {
					showDialog(20);	// use internal sdcard
				} else {
					showDialog(8); // no sdcard dialog
				}
			}
		}
	}
	
	final void checkGpsAndProceed() {
		// Also reached from the GPS-settings result, so GPS is tested again here: the user may
		// have come back without turning it on.
		if (!isGpsEnabled()) {
			showDialog(4);
			return;
		}
		// The app switches Bluetooth on only once per activity. After that bluetoothOnByApp stays
		// true, so this step does not turn it on again if the user switches it off.
		if (obdEnabledPreference && !isBluetoothEnabled() && !bluetoothOnByApp)
			enableBluetooth();
		checkStorageAndProceed();
	}
	
	private void checkStorageAndProceed() {
		final boolean enoughMemory = hasEnoughMemory();
		if (!enoughMemory) {
			CarooLog.info(TAG, "NOT ENOUGH SPACE!!!");	
			// On low space, automatic launches skip the warning so the countdown still starts;
			// manual launches get dialog 9 instead of the prompt.
			if (autoLaunchCheckEnabled || drivingDetectedAtLaunch) {
				showStartupPrompt();
			} else {
				showDialog(9);
			}
		} else {
			showStartupPrompt();
		}
	}
	
	final void showStartupPrompt() {
        if (autoLaunchCheckEnabled || drivingDetectedAtLaunch) {
            // auto start
			final long autoStartDelayMillis = 5000;
			// 5000 ms / 1000 = 5, the number of seconds shown in the auto_start_after message; the
			// timer ticks every 1000 ms.
			final int countSec = (int) (autoStartDelayMillis/1000);
			autoStartTimer = new AutoStartCountDownTimer(this, autoStartDelayMillis, 1000);
			final String message = String.format(getString(R.string.auto_start_after), countSec);
			autoStartDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new ConfirmCancelListener(this))
				.setNegativeButton(getString(android.R.string.cancel), new CancelDialogListener(this))
				.show();
			// The timer starts only after the dialog is on screen.
			autoStartTimer.start();
        } else {
        	if (!driveTouchWarningShown) {
            	if (!restoredFromBackground) {
            		// On a fresh start the no-touch dialog is dismissed by the handler after 5 s;
            		// after a restore from the background it waits for OK.
            		handler.sendEmptyMessageDelayed(MSG_DISMISS_DRIVING_TOUCH_DEL_DIALOG, 5000L);
                }
            	showDialog(3); // show please remove hand from touch before it is launched
            }
        }
	}
	
	private boolean isGpsEnabled() {
		// False while no LocationManager is held, which is the case until onCreate fetches it.
		return locationManager != null ? locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) : false;
	}

	final boolean isBluetoothEnabled() {
		return bluetoothAdapter != null ? bluetoothAdapter.isEnabled() == true : false;
	}

	private void enableBluetooth() {
		// bluetoothOnByApp records that this app switched the adapter on. enable works
		// asynchronously, so the new state arrives later through bluetoothStateReceiver.
		if (bluetoothAdapter != null && !isBluetoothEnabled()) {
			bluetoothAdapter.enable();
			bluetoothOnByApp = true;
			Logger.debug(TAG, "bluetoothOn()");
		}
	}

	private void disableBluetooth() {
		if (isBluetoothEnabled()) {
			bluetoothAdapter.disable();
			autoBluetoothOn = false;
			Logger.debug(TAG, "bluetoothOff()");
		}
	}
	
	/**
	 * Each call moves the adapter one way: if it is on, it is turned off; if it is off, it is
	 * turned on and the count grows. A full reset therefore takes two calls.
	 */
	final void resetBluetooth() {
		// Skipped once the activity is finishing, so a closing activity does not toggle the radio.
		if (!isFinishing()) {			
			bluetoothResetting = true;
			if (isBluetoothEnabled()) {
				bluetoothAdapter.disable();
			} else {
				bluetoothAdapter.enable();
				bluetoothResetCount++;
			}
			Logger.warn(TAG, "bluetoothReset() : resetcount = " + bluetoothResetCount);
		}
	}

	/**
	 * Counts bonded devices that ObdReaderService.isObdDevice accepts; a null bonded set gives 0.
	 * Example: three paired devices of which one is accepted returns 1.
	 */
	final int countObdDevices() {
		int obdDeviceCount = 0;
		// getBondedDevices is called on the adapter directly, so this needs a non-null adapter.
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices == null)
			CarooLog.debug(TAG, "pairedDevices null");
		else {
			CarooLog.info(TAG, "paired size:" + pairedDevices.size());
			if (pairedDevices.size() > 0) {
			    // Loop through paired devices
			    for (BluetoothDevice device : pairedDevices) {
			    	CarooLog.debug(TAG, "DEVNAME:" + device.getName()+ ",DEVADDR:" + device.getAddress());
			        if (ObdReaderService.isObdDevice(device)) {
			        	obdDeviceCount++;
			        }
			    }
			}
			CarooLog.info(TAG, "OBD DEVICE COUNT:" + obdDeviceCount);
		}
		return obdDeviceCount;
	}
	
	private void updateGpsIcon() {
		if (isGpsEnabled()) 
			gpsIcon.setImageResource(R.drawable.mainmenu_gps_highlight); 
		else
			gpsIcon.setImageResource(R.drawable.mainmenu_gps_disable);
	}

	private void updateBluetoothIcon() {
		setBluetoothIconState(isBluetoothEnabled());
	}
		
	final void openMainFunction() {
		// Clears PersistentPrefs before each launch of the main function.
		persistentPrefs.clearAll();
		Intent intent = new Intent(MainActivity.this, MainFuncActivity.class);
		if (autoLaunchTarget.equals("MyCar")){
			intent.putExtra("view", 1);
		} else if (autoLaunchTarget.equals("Blackbox")) {
			intent.putExtra("view", 4);
		} else if (autoLaunchTarget.equals("Map")) {
			intent.putExtra("view", 5);
		}
		launchingMainFunction = true;
		// Request code 5 sends the result to the rating-and-finish branch of onActivityResult.
		startActivityForResult(intent, 5);
	}
	
	final void connectObd() {
		CarooLog.info(TAG, "liveData serviceConn:" + obdServiceConnection);
		Logger.warn(TAG, "obdConnect -------------------- " + obdConnected);
		// Starts the reader only when it is not connected and a service is bound.
		if (!obdConnected && obdServiceConnection.getService() != null) {
			obdServiceConnection.getService().startService();
			obdConnectCount++;
		}
	}	
	
	final void disconnectObd() {
		Logger.warn(TAG, "obdDisconnect --------------------- " + obdConnected);
		// stopService is called only while obdConnected is true and a service instance is held.
		if (obdConnected) {
			if (obdServiceConnection.getService() != null) {
				CarooLog.info(TAG, "cancel serviceConn.isRunning():" + obdServiceConnection.isRunning());
				obdServiceConnection.getService().stopService();
			}
		}
	}
	
	final void stopObdForExit() {
		obdExitRequested = true;
		disconnectObd();
	}
	
	final void resetCounters() {
		obdConnectCount = 0;		
		bluetoothResetCount = 0;
	}	
	
	private boolean hasEnoughMemory() {
		long availMem = StorageUtils.getAvailableQuotaMb();
		Logger.warn(TAG, "Available Memory:" + availMem +"MB");
		// Compares megabytes against RecordingConfig.BLACKBOX_SPACE_IN_MB; an equal amount counts
		// as enough.
		return availMem >= RecordingConfig.BLACKBOX_SPACE_IN_MB;
	}
	
	final void saveDefaultBlackboxSettings() {
		final SharedPreferences.Editor editor = preferences.edit();
		// Stored as strings ("internal" and "4"), matching how setupSdRoot reads them back with
		// getString.
		editor.putString("blackbox_sd_root_preference", "internal");
		editor.putString("blackbox_max_store_size", "4");
		editor.commit();
	}
	
	final void setupSdRoot() {
		String sdRoot = preferences.getString("blackbox_sd_root_preference", null);
		// The maximum size defaults to "0" when unset and is passed unchanged to
		// StorageUtils.configure.
		String maxSize = preferences.getString("blackbox_max_store_size", "0");

		SharedPreferences.Editor editor = preferences.edit();
		// A missing root, or an internal root whose storage is gone, is replaced by
		// ExternalStorage.getStorageType and saved. Any other stored root is kept as it is.
		if (sdRoot == null) {
			editor.putString("blackbox_sd_root_preference", ExternalStorage.getStorageType());
			sdRoot = ExternalStorage.getStorageType();
		} else if (sdRoot.equals("internal") && !StorageUtils.isStorageAvailable("internal")) {
			editor.putString("blackbox_sd_root_preference", ExternalStorage.getStorageType());
			sdRoot = ExternalStorage.getStorageType();
		}
		// Committed even when nothing was changed.
		editor.commit();
		StorageUtils.configure(sdRoot, maxSize);
		CarooLog.info(TAG, "setSDRoot : sdRoot = " + sdRoot + "max store size = " + maxSize);
	}
	
	private void markResumed() {
		resumed = true;
	}

	private void markPaused() {
		resumed = false;
	}

	/**
	 * Handler built around this activity. It receives the MSG_ codes above and runs the delayed
	 * wake-lock release.
	 */
	final Handler handler = new MainHandler(this); 
	
	/* UI stuff */
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch cancels a pending back press, so exiting needs two back presses with no touch
		// in between.
		backPressedOnce = false;
		return super.dispatchTouchEvent(ev);
	}	
	
	/* callbacks */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 0 is the splash screen started from onCreate; returning from it begins the
		// startup chain.
		case 0:
			checkAgreementAndStart();
			break;
		case 1:
			// After the GPS-settings round trip the chain resumes at the GPS step, and from then
			// on onResume checks GPS every time.
			checkGpsAndProceed();
			firstResume = false;
			break;
		case 2: // setting
			// Preferences are reloaded because the settings screen may have changed them, and the
			// editor is rebuilt along with them.
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			preferencesEditor = preferences.edit();
			
			if (data != null) { 
				boolean bluetoothOn = data.getBooleanExtra("bluetoothTurnedOn", false);
				if (bluetoothOn && isBluetoothEnabled()) 
					autoBluetoothOn = true;					
			}			

			// Keeps the previous OBD flag so that a toggle can be told apart from other setting
			// changes.
			boolean obdEnabledOld = obdEnabledPreference;
			loadPreferences();

			if (obdEnabledPreference != obdEnabledOld) {
				// OBD turned on: bind, then either send MSG_BT_ENABLE now or switch Bluetooth on.
				// OBD turned off: stop and unbind the reader.
				if (obdEnabledPreference) {			
					bindObdService();
					if (isBluetoothEnabled())
						handler.sendEmptyMessage(MSG_BT_ENABLE);
					else 
						enableBluetooth();
				} else {					
					unbindObdService();
				}
			} else {
				if (obdEnabledPreference) {
					if (obdServiceConnection.getService() != null) {
						String btDevice = preferences.getString("bluetooth_list_preference", null);
						// A different OBD device is reported through MSG_BT_SELECTED_OBD and
						// remembered. Otherwise, an OBD type of 1 reloads the reader's settings in
						// place.
						if (btDevice != null && !selectedBluetoothDevice.equalsIgnoreCase(btDevice)) {
							handler.sendEmptyMessage(MSG_BT_SELECTED_OBD);
							selectedBluetoothDevice = btDevice;
					    } else {							
					    	if (obdServiceConnection.getService().getObdType() == 1) {
					    		obdServiceConnection.getService().reloadSettings();
					    	}
					    }
					}
				}
			}

			// Reapplies the storage root in case settings changed it.
			setupSdRoot();
			break;
		case 5:
			// Main-function result: counts launches under app_rater, may open a rating screen,
			// then finishes after 1 s.
			final boolean autoDrivingOffDetected = data != null ? data.getBooleanExtra("auto_driving_off_detected", false) : false;
			final SharedPreferences pref = getSharedPreferences("app_rater", 0);
			final SharedPreferences.Editor editor = pref.edit();
			
			long launch_count = pref.getLong("launch_count", 0);
			launch_count++;
			editor.putLong("launch_count", launch_count);
			editor.commit();
			
			long rate_time = pref.getLong("rate_time", 0);
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(rate_time);
			// Example: with rate_time 0 (never stored) the threshold is one month after the epoch,
			// so the rating screen opens. A stored rate_time pushes the threshold to one month
			// after that time.
			c.add(Calendar.MONTH, 1);
			if (System.currentTimeMillis() >= c.getTimeInMillis()) {
				Intent intent = new Intent("com.torvivio.caroo.ACTION_SHOW_RATING");
				// Limited to this package, so only this app's own activity can handle the rating
				// action.
				intent.setPackage(getPackageName());
				startActivity(intent);
			}
			
			// The finish is posted 1000 ms later on a new Handler, carrying autoDrivingOffDetected
			// with it.
			new Handler().postDelayed(new FinishActivityRunnable(this, autoDrivingOffDetected), 1000);			
			launchingMainFunction = false;
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The first press only shows a toast. A second press with no touch in between calls super
		// and leaves.
		if (!backPressedOnce) {
			backPressedOnce = true;
			Toast.makeText(this, getString(R.string.msg_exit_confirm), Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		CarooLog.info(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// A duplicate launch finishes and returns before any receiver or service is set up;
		// onDestroy checks the same flag.
		duplicateLaunch = isDuplicateLaunch();
		if (duplicateLaunch) {
			finish();
			return;
		}
		
		CarooLog.info(TAG, "onCreate: " + savedInstanceState);
        
		System.gc();
    	
		preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
	    preferencesEditor = preferences.edit();
	    persistentPrefs = new PersistentPrefs(this);
		
		// initialize prefs
		loadPreferences();
		
		IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	    // Registered before any Bluetooth enable below, so the resulting state broadcast is
	    // caught.
	    registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
	    
	    // If Bluetooth is already on, no state broadcast will come, so the ready flag is set right
	    // away.
	    if (isBluetoothEnabled()) 
			this.markReady();
	    
	    if (obdEnabledPreference && !isBluetoothEnabled())	// auto start bluetooth when app created
	    	enableBluetooth();
       
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    
	    // Restored from the background: only the saved flags come back, and the startup chain does
	    // not run again.
	    if (savedInstanceState != null && savedInstanceState.getBoolean("background")) {
		    if (savedInstanceState.getBoolean("background")) {
		    	restoredFromBackground = true;
				autoBluetoothOn = savedInstanceState.getBoolean("auto_bluetooth_on");
				CarooLog.info(TAG, "savedInstanceState background autoBluetoothOn:" + autoBluetoothOn);
			}
	    } else {	    	
	    	// Automatic launches go straight to the checks. Otherwise the splash screen runs
	    	// first, and its result (request 0) starts them.
	    	if (autoLaunchCheckEnabled || drivingDetectedAtLaunch) {
				checkAgreementAndStart();
			} else {
		    	startActivityForResult(new Intent(this, SplashActivity.class), 0);
		    }
	    }
	    
	    DisplayMetrics metrics = new DisplayMetrics();	    
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    // Saved, then read back just below with defaults of 800 and 480.
	    saveDisplaySize(metrics.widthPixels, metrics.heightPixels);
	    
	    final int widthPixel = preferences.getInt("display_width_pixel", 800);
	    final int heightPixel = preferences.getInt("display_height_pixel", 480);
	    CarooLog.info(TAG, "widthPixels:" + widthPixel + ", heightPixels" + heightPixel);
	    
	    // Only exactly 1024x600 uses the alternate layout; 800x480 and every other size use main.
	    if (widthPixel == 800 && heightPixel == 480) {
	    	setContentView(R.layout.main);
	    } else if (widthPixel == 1024 && heightPixel == 600) {	    	
	    	setContentView(R.layout.main_1024_600);
	    } else {
	    	setContentView(R.layout.main);
	    }

	    gpsIcon = (ImageView)findViewById(R.id.image_mainmenu_gps);
		bluetoothIcon = (ImageView)findViewById(R.id.image_mainmenu_bt);
		obdIcon = (ImageView)findViewById(R.id.image_mainmenu_obd);
		
		// The default no_bluetooth_device keeps this non-null for the case-insensitive comparison
		// after the settings result.
		selectedBluetoothDevice = preferences.getString("bluetooth_list_preference", "no_bluetooth_device");
		
	    // obd event
	    IntentFilter obdFilter = new IntentFilter(ACTION_OBDSTATUS);
	    obdFilter.addAction("obd service started");
	    obdFilter.addAction("obd service finished");
	    obdFilter.addAction("obd not found");
	    obdFilter.addAction(GET_VEHICLEINFO_ACTION);
	    obdFilter.addAction(SET_VEHICLEINFO_ACTION);
	    registerReceiver(obdStatusReceiver, obdFilter);
	    
		prevFuelType = persistentPrefs.getFuelType();
		
		blackboxButton = (Button)findViewById(R.id.button_mainmenu_blackbox);
		blackboxButton.setOnClickListener(new OpenMainFunctionListener(this));
		playButton = (Button)findViewById(R.id.button_mainmenu_play);
		playButton.setOnClickListener(new PlayListClickListener(this));
		settingButton = (Button)findViewById(R.id.button_mainmenu_setting);
		settingButton.setOnClickListener(new SettingsClickListener(this));	
		
		Button upgrade = (Button) findViewById(R.id.caroo_pro_upgrade);
		upgrade.setOnClickListener(new MarketClickListener(this));
		
		// The reader service is bound here only when OBD is enabled.
		if (obdEnabledPreference) 
			bindObdService();		
		
		// Started first, then bound with flags 0 instead of BIND_AUTO_CREATE, so the binding
		// attaches to the started service rather than creating it.
		startService(new Intent(getApplicationContext(), DrivingModeDetectService.class));
		bindService(new Intent(getApplicationContext(), DrivingModeDetectService.class), drivingDetectConnection, 0);
		
		if (drivingDetectedAtLaunch) {
			final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			// Runs only when auto-detection launched the app with the screen off: a wake lock
			// turns the screen on, and a yellow toast reports the automatic launch.
			if (pm.isScreenOn() == false) {
				@SuppressWarnings("deprecation")
				PowerManager.WakeLock wakeLock = pm.newWakeLock(
						(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "temp");
				wakeLock.acquire();

				String text = String.format(getString(R.string.auto_launched), getString(R.string.app_full_name));
				TextView autoStartToastView = new TextView(this);
				autoStartToastView.setText(text);
				autoStartToastView.setTextColor(Color.BLACK);
				autoStartToastView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				autoStartToastView.setBackgroundColor(Color.YELLOW);
				autoStartToastView.setPadding(20, 20, 20, 20);
				
				Toast autoStartToast = new Toast(this);
				autoStartToast.setDuration(Toast.LENGTH_LONG);
				autoStartToast.setGravity(Gravity.CENTER, 0, 0);
				autoStartToast.setView(autoStartToastView);
				autoStartToast.show();
				// Released after 10000 ms by WakeLockReleaseRunnable; ON_AFTER_RELEASE keeps the
				// screen on briefly after that.
				handler.postDelayed(
						new WakeLockReleaseRunnable(this, wakeLock), 
						10000L);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids with no matching case return null.
		Dialog retDialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case 0:
			// Ids 0, 1, 2 and 7 are cancelable indeterminate progress dialogs. Ids 3, 4, 8, 9,
			// agreementDialogId and 20 cannot be cancelled and need a button press.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.msg_bt_on));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			retDialog = progressDialog;
			break;
			
		case 1:
			ProgressDialog bluetoothOffDialog = new ProgressDialog(this);
			bluetoothOffDialog.setMessage(getString(R.string.msg_bt_off));
			bluetoothOffDialog.setIndeterminate(true);
			bluetoothOffDialog.setCancelable(true);
			retDialog = bluetoothOffDialog;
			break;
			
		case 2:
			ProgressDialog obdConnectingDialog = new ProgressDialog(this);
			obdConnectingDialog.setMessage(getString(R.string.msg_obd_connecting));
			obdConnectingDialog.setIndeterminate(true);
			obdConnectingDialog.setCancelable(true);
			retDialog = obdConnectingDialog;
			break;
			
		case 3:			
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.msg_no_touch_on_drive))
				.setCancelable(false)
				.setNeutralButton(getString(android.R.string.ok), new RemoveMessagesListener(this));
			// Stored in a field so code outside this method can reach the dialog.
			driveTouchDialog = builder.create();
			retDialog = driveTouchDialog;
			
			break;
			
		case 4:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.msg_must_turn_on_gps), getString(R.string.app_full_name)))
				.setCancelable(false)
				.setNeutralButton(android.R.string.ok, new LocationSettingsListener(this));
			retDialog = builder.create();
			
			break;
			
		case 7:
			final ProgressDialog obdReconnectingDialog = new ProgressDialog(MainActivity.this);
			obdReconnectingDialog.setMessage(getString(R.string.msg_obd_reconnecting));
			obdReconnectingDialog.setIndeterminate(true);
			obdReconnectingDialog.setCancelable(true);
			retDialog = obdReconnectingDialog;
			break;
			
		case 8:
			builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(getString(R.string.msg_no_sdcard))
				.setCancelable(false)
				.setNeutralButton(android.R.string.ok, new CloseAppListener(this));
			retDialog = builder.create();
			
			break;
			
		case 9: 
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.msg_warning_low_space))
				.setCancelable(false)
				.setNeutralButton(android.R.string.ok, new StopHandlerListener(this));			
			lowSpaceDialog = builder.create();
			retDialog = lowSpaceDialog;
			
			// showDialog caches the dialogs it creates, so this 5 s auto-dismiss is scheduled only
			// when the dialog is first built.
			if (!restoredFromBackground) {
				handler.sendEmptyMessageDelayed(MSG_DISMISS_LOW_SPACE_DIALOG, 5000L);
			}			
			break;
			
		case agreementDialogId: 
			builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.msg_gps_agreement), getString(R.string.app_full_name)))
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new LocationAgreementListener(this))
				.setNegativeButton(android.R.string.no, new QuitDialogListener(this));
			retDialog = builder.create();
			
			break;
			
		case 20:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.msg_use_internal_sd))
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new ResetDrivingListener(this))
				.setNegativeButton(android.R.string.no, new DeclineInternalSdListener(this));
			retDialog = builder.create();
			
			break;
		default:
			break;
		}
		
		return retDialog;
	}
	
	@Override
	protected void onDestroy() {
		CarooLog.info(TAG, "onDestroy");
		// A duplicate launch registered nothing, so only super runs.
		if (duplicateLaunch) {
			super.onDestroy();
			return;
		}
		
		// Exceptions from unregistering are ignored.
		try {
			unregisterReceiver(bluetoothStateReceiver);
			unregisterReceiver(obdStatusReceiver);
		} catch (Exception e) {
		}
		unbindObdService();
		// Bluetooth is switched off only when autoBluetoothOn is set.
		if (autoBluetoothOn) 
			disableBluetooth();
		
		if (drivingModeMessenger != null) {
			CarooLog.info(TAG, "onDestroy automaticDrivingDetection:" + autoDrivingDetectionEnabled);
			// Before this activity goes away, the detection service is told to watch for driving
			// again, but only when auto detection is enabled and the service is
			// connected.
			if (autoDrivingDetectionEnabled) {
				Log.e("DrivingModeDetectHandler", "MainActivity> onDestroy automaticDrivingDetection:send MSG_DETECT_ON_DRIVING");
				Message message = Message.obtain(null, DrivingDetector.MSG_DETECT_ON_DRIVING);
				try {
					drivingModeMessenger.send(message);
				} catch (RemoteException e) {				
				}
			}
		}
		
		// Errors from unbinding are ignored.
		try {
			unbindService(drivingDetectConnection);
		} catch (Exception e) {}
		
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {		
		markPaused();
		super.onPause();
	}
	
	@Override
	protected void onResume() {		
		super.onResume();		
		CarooLog.info(TAG, "onResume");
		// GPS is checked again on resume only after the first GPS-settings round trip.
		if (firstResume == false) {
			if (isGpsEnabled() == false)
	    		showDialog(4);
		}
		updateGpsIcon();
		updateBluetoothIcon();
		markResumed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The background key tells onCreate that this state came from a save, so the startup chain
		// is skipped. auto_bluetooth_on survives recreation along with it.
		outState.putBoolean("background", true);
		outState.putBoolean("auto_bluetooth_on", autoBluetoothOn);
		super.onSaveInstanceState(outState);
	}
	
	/* broadcast receiver */
	
	private BroadcastReceiver bluetoothStateReceiver = new MainBluetoothReceiver(this);
}
