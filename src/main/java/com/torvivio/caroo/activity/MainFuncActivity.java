/*
 * Runs the main in-car screen. It switches among five content views, shows the speed, GPS, OBD and
 * recording indicators, and owns the dashcam recording back end chosen at creation. onCreate reads
 * the default shared preferences, picks the ratchet or bumblebee recording engine from the API
 * level and a preference, binds the OBD reader and driving-mode services, starts location
 * monitoring and takes a screen-dim wake lock. onDestroy releases these again. Work from other
 * threads reaches views only through posts to uiHandler. Pausing without finishing moves each live
 * recording service into a foreground notification, and resuming cancels it.
 */
package com.torvivio.caroo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.MapActivity;
import com.torvivio.caroo.prefs.BackgroundPrefs;
import com.torvivio.caroo.prefs.PersistentPrefs;
import com.torvivio.caroo.service.DrivingDetector;
import com.torvivio.caroo.service.DrivingModeDetectService;
import com.torvivio.caroo.util.DisplayUtils;
import com.torvivio.caroo.view.BlackBoxLayout;
import com.torvivio.caroo.view.MyCarDetailLayout;
import com.torvivio.caroo.view.MyCarDtcLayout;
import com.torvivio.caroo.view.MyCarEcoLayout;
import com.torvivio.caroo.view.SocialDriveLayout;
import com.torvivio.lib.optimus.OptimusService;
import com.torvivio.lib.ratchet.BlackboxClient;
import com.torvivio.optimus.blackbox.BlackboxController;
import com.torvivio.optimus.obdii.pid.ObdParameter;
import com.torvivio.optimus.obdii.io.ObdReaderService;
import com.torvivio.skids.R;

import java.util.Map;
import java.util.Stack;

@SuppressLint("NewApi")
public class MainFuncActivity extends MapActivity {

	private static final String TAG = "MainFuncActivity";

	private final int STATE_OFF = 0;
	private final int STATE_ON = 1;
	private final int STATE_STANDBY = 2;

	/**
	 * Registered on blackboxSurface's holder only when onCreate picks the bumblebee engine.
	 */
	private SurfaceHolder.Callback surfaceCallback = new SurfaceCallbackImpl(
			this);
	private BroadcastReceiver obdStatusReceiver = new ObdStatusReceiver(this);
	private com.torvivio.lib.location.LocationMonitor locationMonitor;
	private com.torvivio.lib.motion.MotionMonitor motionMonitor;
	PersistentPrefs persistentPrefs;
	private PowerManager.WakeLock wakeLock;

	Handler uiHandler = null;
	/**
	 * The current OBD update thread, or null before the first start. A replaced thread is only
	 * flagged to stop and is never joined.
	 */
	private ObdUpdateThread updateThread = null;
	Map obdData = null;
	private View.OnClickListener buttonClickListener = new MainButtonClickListener(
			this);
	private com.torvivio.lib.location.GpsListener gpsListener = new GpsListener(
			this);
	private com.torvivio.lib.motion.MotionListener motionListener = new MotionEventListener(
			this);

	private boolean obdEnabled = false;
	boolean blackboxEnabled = true;
	OptimusService optimusService;
	private ServiceConnection optimusConnection = new OptimusConnectionImpl(
			this);
	BlackboxClient ratchetService;
	com.torvivio.lib.bumblebee.BlackboxController bumblebeeService;
	private com.torvivio.lib.ratchet.ConnectionListener ratchetListener = new RatchetListenerImpl(
			this);
	private com.torvivio.lib.bumblebee.ServiceStateListener bumblebeeListener = new BumblebeeListenerImpl(
			this);
	/**
	 * These are compared against blackboxEngine to choose which recorder initBlackbox builds and
	 * which release path onDestroy takes.
	 */
	private final String optimusEngineName = "optimus";
	private final String ratchetEngineName = "ratchet";
	private final String bumblebeeEngineName = "bumblebee";
	/**
	 * Values for bumblebeeState. onBackPressed asks for confirmation only while the state equals
	 * statusRunning.
	 */
	private final int statusIdle = 0;
	private final int statusStarting = 1;
	final int statusRunning = 2;
	private final int statusStopping = 3;
	com.torvivio.optimus.blackbox.BlackboxController blackboxRecorder;
	/**
	 * stopBumblebee sets this to statusStopping, which stops onBackPressed from showing the
	 * stop-recording dialog.
	 */
	int bumblebeeState = statusIdle;
	private String blackboxEngine;
	Object previewSurface;
	private com.torvivio.optimus.blackbox.StorageManager storageManager;
	com.torvivio.lib.metadata.MetadataSource metadataSource;
	com.torvivio.optimus.blackbox.BlackboxCallback recorderListener = new ServiceStatusListener(
			this);
	/**
	 * Runnables built once and reused when posted. Each holds a reference to this activity.
	 */
	Runnable startBlackboxTask = new PreviewToggleTask(this);
	Runnable showProgressTask = new ShowProgressTask(this);
	Runnable dismissProgressTask = new DismissProgressTask(this);
	Runnable configErrorTask = new ConfigErrorRunnable(this);
	Runnable recordingStartedTask = new RecordingStartedRunnable(this);
	Runnable updateViewTask = new UpdateViewRunnable(this);

	/**
	 * Each error task is null while no such error is pending. startBlackbox refuses to run while
	 * runningErrorTask is non-null, and a restart cancels and clears prepareErrorTask.
	 */
	PrepareErrorTask prepareErrorTask = null;
	RunningErrorDialogTask runningErrorTask = null;
	WarningLevelDialogTask warningLevelTask = null;
	CriticalLevelDialogTask criticalLevelTask = null;
	StallLevelDialogTask stallLevelTask = null;
	Runnable dismissTask = new DismissRunnable(this);

	com.torvivio.optimus.obdii.io.ObdServiceConnection obdConnection = new ObdConnectionHandler(this);
	private final ServiceConnection drivingModeConnection = new DrivingModeConnectionImpl(this);
	private final BroadcastReceiver autoOffReceiver = new AutoOffReceiverImpl(this);

	SoundPool soundPool;
	int soundEventId;
	/**
	 * Stays -1 until initBlackbox loads the video-recorder sound into its two-stream pool.
	 */
	int videoSoundId = -1;

	/**
	 * The last speed passed to setCurrentSpeed. It is used to skip redundant UI posts and to gate
	 * isOperationAllowed.
	 */
	private int currentSpeed;
	boolean realEventOngoing = false;
	/**
	 * Start handshake flag for startBlackbox. In a state other than idle or started, a call with
	 * this false only arms it, and the next call starts recording.
	 */
	boolean pendingStart = false;

	int obdConnectStatus = 0;
	MyCarEcoLayout ecoLayout = null;
	MyCarDetailLayout detailLayout = null;
	MyCarDtcLayout dtcLayout = null;
	private BlackBoxLayout blackBoxLayout = null;
	SocialDriveLayout socialDriveLayout = null;
	private LinearLayout metadataSection = null;
	private LinearLayout engineerSection = null;
	TextView speedText = null;
	private TextView speedUnitText = null;
	TextView mafInfoText = null;
	SurfaceView blackboxSurface = null;
	private RelativeLayout menuLayout = null;

	/**
	 * History of view ids for popView. switchView pushes the view being left unless backScan is
	 * true.
	 */
	private Stack<Integer> viewStack = null;
	/**
	 * 0 means no view has been shown yet. Ids 1 to 5 select the eco, detail, DTC, blackbox and
	 * social-drive layouts in switchView.
	 */
	int currentView = 0;

	ImageView gpsIndicator = null;
	private ImageView obdIndicator = null;
	Button launchAppButton = null;
	SharedPreferences preferences = null;
	String launchPackageName = null;

	private ImageView diagAnimView = null;
	private AnimationDrawable diagAnimation;
	TextView blackboxStoppedText = null;
	private Button diagButton = null;
	private Button mycarButton = null;
	private Button blackboxButton = null;
	private Button mapButton = null;
	private Button emergencyButton = null;

	private ImageView recIndicator = null;
	Animation gpsAnimation;
	ProgressDialog progressDialog;
	ProgressDialog busyProgressDialog;
	Dialog dialog;
	private AlertDialog stopRecordingDialog;

	/**
	 * gpsActive and gpsLocked together pick the indicator state in updateGpsIndicator.
	 */
	boolean gpsActive = false;
	boolean gpsLocked = false;
	boolean troubleCodesExist = false;
	/**
	 * updateMilAnimation changes the diag button animation only when this differs from
	 * troubleCodesExist.
	 */
	boolean milShown = false;

	Messenger drivingModeMessenger;

	/**
	 * Takes the first space-separated token of an OBD value. For example, "42 km/h" gives 42, and
	 * null or a value that ObdParameter.isNoData flags gives 0. A non-numeric first token makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	int parseLeadingInt(String value) {
		if (value == null || ObdParameter.isNoData(value)) {
			return 0;
		} else {
			return Integer.parseInt(value.split(" ")[0]);
		}
	}

	/**
	 * The listener is attached before the settings are applied, so it is already in place for
	 * anything the client reports while configuring.
	 */
	private void initRatchetBlackbox(com.torvivio.lib.recording.RecordingConfig config) {
		ratchetService = new BlackboxClient(this);
		ratchetService.setEventListener(ratchetListener);
		ratchetService.setSettings(config);
	}

	void setRecIndicator(boolean on) {
		if (on) {
			recIndicator.setImageResource(R.drawable.indi_rec_enable);
		} else {
			recIndicator.setImageResource(R.drawable.indi_rec_disable);
		}
	}

	private void initBumblebeeBlackbox(com.torvivio.lib.recording.RecordingConfig config) {
		bumblebeeService = new com.torvivio.lib.bumblebee.BlackboxController(
				this);
		bumblebeeService.setCallback(bumblebeeListener);
		bumblebeeService.setSettings(config);
	}

	void launchApp(String packageName) {
		PackageManager manager = getPackageManager();
		Intent intent = manager.getLaunchIntentForPackage(packageName);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		startActivity(intent);
	}

	void setObdIndicator(boolean on) {
		if (on) {
			obdIndicator.setImageResource(R.drawable.indi_obd_enable);
		} else {
			obdIndicator.setImageResource(R.drawable.indi_obd_disable);
		}
	}

	/**
	 * Marks background mode in BackgroundPrefs and builds one ongoing notification. Every live
	 * service (optimus, ratchet, bumblebee) receives it under the same id 1, which
	 * cancelBackgroundNotification later cancels. It then starts ProcessCheckAlarm, which
	 * cancelBackgroundNotification stops.
	 */
	private void showBackgroundNotification() {
		BackgroundPrefs bgPref = new BackgroundPrefs(
				getApplicationContext());
		bgPref.setBackgroundEnabled(true);

		Intent notifyIntent = new Intent(getApplicationContext(),
				MainFuncActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of this activity to the front
		// instead of stacking a new one.
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_ONE_SHOT lets the PendingIntent fire only once. A new one is built on every pause.
		PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
				0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);

		Notification noti = new Notification();
		String text = String.format(
				getString(R.string.notify_background_ticker),
				getString(R.string.app_full_name));
		noti.tickerText = text;
		noti.icon = R.drawable.icon;
		noti.when = System.currentTimeMillis();
		// FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user while the app
		// runs in the background.
		noti.flags |= Notification.FLAG_ONGOING_EVENT;

		text = getString(R.string.notify_background_content);
		noti.setLatestEventInfo(getApplicationContext(),
				getString(R.string.app_full_name), text, pi);

		if (optimusService != null) {
			optimusService.startForegroundNotification(1, noti);
		}

		if (ratchetService != null) {
			ratchetService.showNotification(1, noti);
		}

		if (bumblebeeService != null) {
			bumblebeeService.showNotification(1, noti);
		}
		// set alarm
		new com.torvivio.caroo.ProcessCheckAlarm(this).start();
	}

	/**
	 * Undoes showBackgroundNotification in reverse: it stops the alarm, clears the background
	 * flag, then cancels id 1 on each live service.
	 */
	private void cancelBackgroundNotification() {
		new com.torvivio.caroo.ProcessCheckAlarm(this).stop();
		BackgroundPrefs bgPref = new BackgroundPrefs(
				getApplicationContext());
		bgPref.setBackgroundEnabled(false);
		if (optimusService != null) {
			optimusService.stopForegroundNotification(1);
		}

		if (ratchetService != null) {
			ratchetService.cancelNotification(1);
		}

		if (bumblebeeService != null) {
			bumblebeeService.cancelNotification(1);
		}
	}

	/**
	 * State 0 shows the disabled icon with no animation. State 1 (searching) shows the enabled
	 * icon and posts AnimationRunnable after loading gpsAnimation. State 2 (locked) shows the
	 * enabled icon still. Any other value changes nothing.
	 */
	private void setGpsState(int state) {
		switch (state) {
		case 0:
			gpsIndicator.setImageResource(R.drawable.indi_gps_disable);
			gpsIndicator.setAnimation(null);
			break;
		case 1:
			gpsAnimation = AnimationUtils.loadAnimation(this,
					R.drawable.status_animation);
			gpsIndicator.setImageResource(R.drawable.indi_gps_enable);
			uiHandler.post(new AnimationRunnable(this));
			break;
		case 2:
			gpsIndicator.setAnimation(null);
			gpsIndicator.setImageResource(R.drawable.indi_gps_enable);
			break;
		default:
			break;
		}
	}

	/**
	 * Built once in onCreate and shown by onBackPressed whenever a recorder is active.
	 */
	private void buildStopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.msg_stop_recording))
				.setCancelable(true)
				.setPositiveButton(getString(android.R.string.ok),
						new ExitDialogListener(this))
				.setNegativeButton(getString(android.R.string.cancel),
						new DismissListener(this));
		stopRecordingDialog = builder.create();
	}

	/**
	 * Not active gives state 0, active but unlocked gives 1, and active and locked gives 2.
	 */
	final void updateGpsIndicator() {
		if (gpsActive) {
			if (gpsLocked) {
				setGpsState(2);
			} else {
				setGpsState(1);
			}
		} else {
			setGpsState(0);
		}
	}

	/**
	 * Does nothing until the OBD service connection has a bound service.
	 */
	final void requestObdData() {
		if (obdConnection.getService() != null) {
			obdConnection.getService().startService();
		}
	}

	/**
	 * Sets stopRequested on any previous thread without waiting for it to end, then starts a fresh
	 * ObdUpdateThread. For a short time both threads may still be alive.
	 */
	final void startUpdateThread() {
		com.torvivio.caroo.util.CarooLog.info(TAG, "startUpdateThread");
		if (updateThread != null) {
			updateThread.stopRequested = true;
		}
		updateThread = new ObdUpdateThread(this);
		updateThread.start();
	}

	/**
	 * Leaves updateThread referenced after flagging it, and also turns off the diag button
	 * highlight.
	 */
	final void stopUpdateThread() {
		com.torvivio.caroo.util.CarooLog.info(TAG, "stopUpdateThread");
		if (updateThread != null) {
			updateThread.stopRequested = true;
		}
		hideDiagButton();
	}

	/**
	 * Acts only when the animation exists and is idle, so repeated calls do not restart it.
	 * onDestroy nulls diagAnimation, which makes later calls no-ops.
	 */
	final void showDiagButton() {
		if (diagAnimation != null) {
			if (!diagAnimation.isRunning()) {
				diagAnimation.start();
				diagButton
						.setBackgroundResource(R.drawable.common_button_diag_enable);
				diagAnimView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The mirror of showDiagButton. It acts only while the animation is running.
	 */
	final void hideDiagButton() {
		if (diagAnimation != null) {
			if (diagAnimation.isRunning()) {
				diagAnimation.stop();
				diagButton
						.setBackgroundResource(R.drawable.common_button_diag);
				diagAnimView.setVisibility(View.INVISIBLE);
			}
		}
	}

	final void updateMilAnimation() {
		if (milShown != troubleCodesExist) {
			if (troubleCodesExist) {
				Animation milAnimation = AnimationUtils.loadAnimation(this,
						R.drawable.mil_animation);
				diagButton.startAnimation(milAnimation);
			} else {
				diagButton.setAnimation(null);
			}
		}
	}

	/**
	 * Label priority is displayname, then packagename, then the default title. With neither
	 * stored, the method returns before any icon lookup. An unknown package keeps the text, logs
	 * the stack trace and sets no icon.
	 */
	private void updateLaunchButton() {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		String displayName = pref.getString("displayname", null);
		launchPackageName = pref.getString("packagename", null);

		if (displayName == null) {
			if (launchPackageName == null) {
				launchAppButton.setText(getString(R.string.launchbutton_title));
				return;
			} else {
				launchAppButton.setText(launchPackageName);
			}
		} else {
			launchAppButton.setText(displayName);
		}

		PackageManager pManager = getPackageManager();
		try {
			Drawable d = pManager.getApplicationIcon(launchPackageName);
			// The app icon is scaled to a 30dp square. setCompoundDrawables uses the bounds set
			// here.
			int iconSize = DisplayUtils.dpToPx(this, 30);
			d.setBounds(0, 0, iconSize, iconSize);
			launchAppButton.setCompoundDrawables(d, null, null, null);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called only for the optimus engine. It sets up the event sound, motion sensing and storage
	 * quota from preferences.
	 */
	private void initSoundAndSensors() {
		// A one-stream pool, so only one sound plays at a time.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundEventId = soundPool.load(this, R.raw.sound_event, 1);

		motionMonitor = new com.torvivio.lib.motion.MotionMonitor(this);
		String sensorLevel = preferences.getString(
				"sensor_level_preference", "medium");
		// Maps the sensor-level string to a sensitivity: very_high 4, high 3, medium 2, low 1,
		// very_low 0, off 5. An unrecognized string keeps the default 2.
		int sensitivity = 2;
		if (sensorLevel.equals("very_high")) {
			sensitivity = 4;
		} else if (sensorLevel.equals("high")) {
			sensitivity = 3;
		} else if (sensorLevel.equals("medium")) {
			sensitivity = 2;
		} else if (sensorLevel.equals("low")) {
			sensitivity = 1;
		} else if (sensorLevel.equals("very_low")) {
			sensitivity = 0;
		} else if (sensorLevel.equals("off")) {
			sensitivity = 5;
		}

		motionMonitor.setSensitivity(sensitivity);
		motionMonitor.addListener(motionListener);
		motionMonitor.start();
		final String root = preferences.getString(
				"blackbox_sd_root_preference",
				com.torvivio.lib.file.ExternalStorage.getStorageType());
		final String maxStoreSize = preferences.getString(
				"blackbox_max_store_size", "0");

		com.torvivio.lib.file.StorageUtils.configure(root, maxStoreSize);
		storageManager = new com.torvivio.optimus.blackbox.StorageManager(
				com.torvivio.lib.file.StorageUtils.getRootPath());
		// When the key is absent, configure receives "0" while the quota below is parsed from "4".
		final String storeSizePref = preferences.getString(
				"blackbox_max_store_size", "4");
		int max;
		// Any parse failure falls back to a quota of 4. For example, "8" gives 8 and "abc" gives
		// 4.
		try {
			max = Integer.parseInt(storeSizePref);
		} catch (NumberFormatException e) {
			max = 4;
		} catch (Exception e) {
			max = 4;
		}
		storageManager.setQuota(max);

		metadataSource = new com.torvivio.lib.metadata.MetadataSource();
	}

	/**
	 * Does nothing without a recorder. Otherwise it wires the metadata source, storage and
	 * callback into the recorder.
	 */
	final void applyRecorderSettings() {
		if (blackboxRecorder == null) {
			return;
		}
		blackboxRecorder.setMetadataSource(metadataSource);
		blackboxRecorder.setStorage(storageManager);
		blackboxRecorder.setCallback(recorderListener);

		// In video test mode, each of measure time, frame rate and bitrate is overridden only when
		// its preference is set.
		if (SettingsActivity.videoTestMode) {
			// One try covers all three settings, so a non-numeric value silently skips the rest.
			// For example, a framerate of "x" leaves the measure time applied and the frame rate
			// and bitrate untouched.
			try {
				String framerateTime = preferences.getString(
						"video_test_framerate_time", null);
				String framerate = preferences.getString(
						"video_test_framerate", null);
				String bitrate = preferences.getString("video_test_bitrate",
						null);
				if (framerateTime != null) {
					blackboxRecorder.setMeasureTime(Integer
							.parseInt(framerateTime));
				}
				if (framerate != null) {
					blackboxRecorder.setFrameRate(Integer.parseInt(framerate));
				}
				if (bitrate != null) {
					blackboxRecorder.setBitRate(Integer.parseInt(bitrate));
				}
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Needs a preview surface, a recorder and no running-error dialog pending.
	 */
	final void startBlackbox() {
		if (blackboxSurface == null || blackboxRecorder == null
				|| runningErrorTask != null) {
			return;
		}

		com.torvivio.caroo.util.CarooLog.debug(TAG, "blackbox start : state = "
				+ blackboxRecorder.getState());
		// Recorded real events take priority: instead of starting, the method flags them and posts
		// a dialog to the UI thread.
		if (blackboxRecorder.hasRealEvents()) {
			com.torvivio.caroo.util.CarooLog.debug(TAG, "isRealEventOnGoing");
			realEventOngoing = true;
			uiHandler.post(new EventDialogTask(this, false));
		} else if (blackboxRecorder.getState() == BlackboxController.STATE_IDLE) {
			pendingStart = true;
			blackboxRecorder.prepare();
		} else if (blackboxRecorder.getState() == BlackboxController.STATE_STARTED) {
			if (prepareErrorTask != null) {
				prepareErrorTask.cancel();
				prepareErrorTask = null;
			}
			blackboxRecorder.stop();
			blackboxRecorder.start(blackboxSurface.getHolder().getSurface());
		} else {
			com.torvivio.caroo.util.CarooLog.debug(TAG, "pendingStartBlackbox = "
					+ pendingStart);

			// Other states use the two-call handshake. If pendingStart is armed, it is cleared and
			// recording starts. If not, it is only armed.
			if (pendingStart) {
				pendingStart = false;
				blackboxRecorder.start(blackboxSurface.getHolder().getSurface());
			} else {
				pendingStart = true;
			}
		}
	}

	/**
	 * Leaves background mode first when it is enabled. It then sets pendingStart, so the next
	 * startBlackbox in a prepared state starts at once.
	 */
	private void stopBlackboxRecording() {
		BackgroundPrefs backgroundPrefs = new BackgroundPrefs(this);
		if (backgroundPrefs.isBackgroundEnabled()) {
			blackboxRecorder.finishBackgroundMode();
		}
		blackboxRecorder.stop();
		pendingStart = true;
	}

	/**
	 * The recorder is released only while the blackbox preference is enabled. The field is nulled
	 * so later null checks skip it.
	 */
	private void releaseRecorder() {
		if (blackboxRecorder != null && blackboxEnabled) {
			blackboxRecorder.release();
			blackboxRecorder = null;
		}
	}

	/**
	 * Builds one RecordingConfig from preferences and hands it to the engine named in
	 * blackboxEngine. An unrecognized engine builds the config but creates no recorder. Each call
	 * creates a fresh metadata source and a two-stream SoundPool.
	 */
	final void initBlackbox() {
		com.torvivio.caroo.util.CarooLog.debug(TAG, "[+] blackboxInit() " + blackboxEngine);

		metadataSource = new com.torvivio.lib.metadata.MetadataSource();

		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundEventId = soundPool.load(this, R.raw.sound_event, 1);
		videoSoundId = soundPool.load(this, R.raw.videorecorder, 1);
		com.torvivio.lib.recording.RecordingConfig config = new com.torvivio.lib.recording.RecordingConfig();

		final String root = preferences.getString(
				"blackbox_sd_root_preference",
				com.torvivio.lib.file.ExternalStorage.getStorageType());
		final String maxStoreSize = preferences.getString(
				"blackbox_max_store_size", "0");
		final boolean overlayEnabled = preferences.getBoolean(
				"blackbox_video_color_mapping", false);

		com.torvivio.lib.file.StorageUtils.configure(root, maxStoreSize);
		String sensorLevel = null;
		// The sensor-level string ("medium" by default) is passed as the motion sensitivity.
		sensorLevel = preferences.getString("sensor_level_preference", "medium");
		final boolean audioEnabled = preferences.getBoolean(
				"enable_blackbox_audio", false);
		final String videoSize = preferences.getString("blackbox_video_size",
				"sd");
		final String videoQuality = preferences.getString(
				"blackbox_video_quality", "medium");

		// Preferred video configuration
		com.torvivio.lib.recording.RecordingPrefs recordingPrefs = new com.torvivio.lib.recording.RecordingPrefs(this);

		// The stored preferences are reset when outdated, before any frame size is read from them,
		// so the sizes below come from current preferences.
		if (!recordingPrefs.isVersionCurrent()) {
			recordingPrefs.resetPrefs();
		}

		config.setStorageDir(com.torvivio.lib.file.StorageUtils.getAppDir()
				.getAbsolutePath());
		// The raw preference strings are passed through. For the storage limit, an absent key
		// gives "0".
		config.setStorageLimitGb(maxStoreSize);
		config.setSensitivity(sensorLevel);
		config.setOverlayEnabled(overlayEnabled);

		// Only "hd" picks the HD size and the HD free-space reserve. Any other value, including an
		// unknown one, falls back to SD and the default reserve.
		if ("hd".equals(videoSize)) {
			config.setVideoFrameSize(recordingPrefs.getHdWidth(), recordingPrefs.getHdHeight());
			config.setVideoBitrate(videoQuality, true);
			config.setReserveMb(com.torvivio.lib.recording.RecordingConfig.HD_RESERVE_MB);
		} else {
			config.setVideoFrameSize(recordingPrefs.getSdWidth(), recordingPrefs.getSdHeight());
			config.setVideoBitrate(videoQuality, false);
			config.setReserveMb(com.torvivio.lib.recording.RecordingConfig.DEFAULT_RESERVE_MB);
		}

		config.setAudioEnabled(audioEnabled);

		// The ratchet engine overrides the frame size with its own Mc widths and heights. The
		// bitrate and reserve still follow the same hd-or-else-SD rule.
		if (optimusEngineName.equals(blackboxEngine)) {
			initSoundAndSensors();
		} else if (ratchetEngineName.equals(blackboxEngine)) {
			if ("hd".equals(videoSize)) {
				config.setVideoFrameSize(recordingPrefs.getMcHdWidth(), recordingPrefs.getMcHdHeight());
				config.setVideoBitrate(videoQuality, true);
				config.setReserveMb(com.torvivio.lib.recording.RecordingConfig.HD_RESERVE_MB);
			} else {
				config.setVideoFrameSize(recordingPrefs.getMcSdWidth(), recordingPrefs.getMcSdHeight());
				config.setVideoBitrate(videoQuality, false);
				config.setReserveMb(com.torvivio.lib.recording.RecordingConfig.DEFAULT_RESERVE_MB);
			}
			initRatchetBlackbox(config);
		} else if (bumblebeeEngineName.equals(blackboxEngine)) {
			initBumblebeeBlackbox(config);
		}
		com.torvivio.caroo.util.CarooLog.debug(TAG, "[-] blackboxInit() " + blackboxEngine);
	}

	/**
	 * Assumes ratchetService is non-null, since its caller checks first. The order is finish
	 * background mode, then stop, then release.
	 */
	private void releaseRatchet() {
		BackgroundPrefs backgroundPref = new BackgroundPrefs(this);
		if (backgroundPref.isBackgroundEnabled()) {
			ratchetService.finishBackgroundMode();
		}
		ratchetService.stop();
		ratchetService.release();
		ratchetService = null;
	}

	private void releaseBumblebee() {
		if (bumblebeeService != null) {
			com.torvivio.lib.logging.Logger.debug(TAG, "blackbox stop() : bumblebeeRelease()");
			bumblebeeService.stop();
			bumblebeeService.release();
			bumblebeeService = null;
		}
	}

	/**
	 * Null-safe. It moves bumblebeeState to statusStopping so the back key stops asking for
	 * confirmation.
	 */
	private void stopBumblebee() {
		if (bumblebeeService != null) {
			BackgroundPrefs backgroundPref = new BackgroundPrefs(this);
			if (backgroundPref.isBackgroundEnabled()) {
				bumblebeeService.finishBackgroundMode();
			}
			com.torvivio.lib.logging.Logger.debug(TAG, "blackbox stop() : bumblebeeStop()");
			bumblebeeService.stop();
			bumblebeeState = statusStopping;
		}
	}

	/**
	 * Requires a non-empty viewStack, because Stack.pop throws EmptyStackException when empty.
	 * backScan true keeps the popped move out of the history.
	 */
	public void popView() {
		int oldViewIndex = viewStack.pop();
		switchView(oldViewIndex, true);
	}

	/**
	 * The UI is only updated when the speed changes. The update is posted so callers on other
	 * threads never touch views.
	 */
	public void setCurrentSpeed(int speed) {
		if (currentSpeed != speed) {
			currentSpeed = speed;
			uiHandler.post(new SpeedTextUpdater(this, speed));
		}
	}

	/**
	 * Returns early when the target is already shown. Every call first resets all three tab labels
	 * to white and then highlights the chosen tab in gold. Views 2 and 3 hide the menu and make
	 * the launch button invisible, which keeps its space. An id outside 1 to 5 only updates the
	 * colors and currentView. For example, going from 4 to 2 pushes 4 and sets poll mode 2, and
	 * popping later returns to 4.
	 */
	public void switchView(int to, boolean backScan) {

		if (to == currentView) {
			return;
		}

		boolean showEngineerView = SettingsActivity
				.isEngineerModeEnabled(preferences);

		if (!backScan) {
			viewStack.push(currentView != 0 ? currentView : 4); // none shown yet: back leads to the blackbox view
			com.torvivio.caroo.util.CarooLog.info(TAG, "PUSH:" + currentView);
		}

		mapButton.setTextColor(Color.WHITE);
		blackboxButton.setTextColor(Color.WHITE);
		mycarButton.setTextColor(Color.WHITE);

		switch (to) {
		case 1:
			ecoLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.VISIBLE);
			blackBoxLayout.setVisibility(View.GONE);
			socialDriveLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.GONE);
			dtcLayout.setVisibility(View.GONE);
			speedText.setVisibility(View.GONE);
			speedUnitText.setVisibility(View.GONE);
			launchAppButton.setVisibility(View.VISIBLE);
			mycarButton.setSelected(true);
			mycarButton.setTextColor(Color.parseColor("#ffd700"));
			blackboxButton.setSelected(false);
			mapButton.setSelected(false);
			break;
		case 2:
			detailLayout.setVisibility(View.VISIBLE);
			ecoLayout.setVisibility(View.GONE);
			blackBoxLayout.setVisibility(View.GONE);
			socialDriveLayout.setVisibility(View.GONE);
			dtcLayout.setVisibility(View.GONE);
			speedText.setVisibility(View.GONE);
			speedUnitText.setVisibility(View.GONE);
			menuLayout.setVisibility(View.GONE);
			launchAppButton.setVisibility(View.INVISIBLE);
			break;
		case 3:
			dtcLayout.setVisibility(View.VISIBLE);
			ecoLayout.setVisibility(View.GONE);
			blackBoxLayout.setVisibility(View.GONE);
			socialDriveLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.GONE);
			speedText.setVisibility(View.GONE);
			speedUnitText.setVisibility(View.GONE);
			menuLayout.setVisibility(View.GONE);
			launchAppButton.setVisibility(View.INVISIBLE);
			break;
		case 4:
			menuLayout.setVisibility(View.VISIBLE);
			blackBoxLayout.setVisibility(View.VISIBLE);
			speedText.setVisibility(View.VISIBLE);
			speedUnitText.setVisibility(View.VISIBLE);
			ecoLayout.setVisibility(View.GONE);
			socialDriveLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.GONE);
			dtcLayout.setVisibility(View.GONE);
			mycarButton.setSelected(false);
			blackboxButton.setSelected(true);
			blackboxButton.setTextColor(Color.parseColor("#ffd700"));
			mapButton.setSelected(false);
			launchAppButton.setVisibility(View.VISIBLE);
			// In engineer mode the blackbox view shows the engineer section in place of the
			// metadata. It also hides the blackbox layout, the menu and both preview views.
			if (showEngineerView) {
				blackBoxLayout.setVisibility(View.INVISIBLE);
				menuLayout.setVisibility(View.INVISIBLE);
				metadataSection.setVisibility(View.GONE);
				engineerSection.setVisibility(View.VISIBLE);
				SurfaceView mSurfaceView = (SurfaceView) findViewById(R.id.surface);
				mSurfaceView.setVisibility(View.INVISIBLE);
				findViewById(R.id.texture).setVisibility(View.INVISIBLE);
			}
			break;
		case 5:
			socialDriveLayout.setVisibility(View.VISIBLE);
			menuLayout.setVisibility(View.VISIBLE);
			speedText.setVisibility(View.VISIBLE);
			speedUnitText.setVisibility(View.VISIBLE);
			ecoLayout.setVisibility(View.GONE);
			blackBoxLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.GONE);
			dtcLayout.setVisibility(View.GONE);
			mycarButton.setSelected(false);
			blackboxButton.setSelected(false);
			mapButton.setSelected(true);
			mapButton.setTextColor(Color.parseColor("#ffd700"));
			launchAppButton.setVisibility(View.VISIBLE);
			break;
		}
		currentView = to;
		// The detail view uses poll mode 2 (advanced) and most views use 1 (basic). The DTC view
		// leaves the poll mode as it was.
		if (obdConnection.getService() != null) {
			if (to == 2) {
				obdConnection.getService().setPollMode(2);
			} else if (to != 3) {
				obdConnection.getService().setPollMode(1);
			}
		}
	}

	/**
	 * The operation check applies only when its preference is on. Then any positive speed blocks.
	 */
	public boolean isOperationAllowed() {
		return !preferences.getBoolean("no_operation_check_preference", false)
				|| (currentSpeed <= 0);
	}

	/**
	 * Posts the OBD map to the UI thread with flag 0. handleFlaggedMapUpdate is identical but
	 * passes 1.
	 */
	public void handleMapUpdate(Map map) {
		uiHandler.post(new ObdDataUpdater(this, map, 0));
	}

	public void handleFlaggedMapUpdate(Map map) {
		uiHandler.post(new ObdDataUpdater(this, map, 1));
	}

	/**
	 * Unlike setCurrentSpeed, this posts even when the value is unchanged and never updates
	 * currentSpeed, so isOperationAllowed does not see it.
	 */
	public void showSpeed(int speed) {
		uiHandler.post(new SpeedTextUpdater(this, speed));
	}

	/**
	 * Set in onCreate when the units preference is "us" or "imperial", and false otherwise.
	 */
	boolean imperialUnits;

	/**
	 * Passes backScan false, so the view being left is pushed onto viewStack.
	 */
	public void setViewNoHistory(int to) {
		switchView(to, false);
	}

	/**
	 * MapActivity requires this override. No route is shown on this screen.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * In the detail (2) and DTC (3) views, back returns through the view history. Elsewhere, if
	 * any engine is recording, the stop dialog asks first. Otherwise the default back handling
	 * finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (currentView != 3 && currentView != 2) {
			if (blackboxRecorder != null
					&& blackboxRecorder.getState() == BlackboxController.STATE_STARTED) {
				stopRecordingDialog.show();
			} else if (ratchetService != null && ratchetService.isRecording()) {
				stopRecordingDialog.show();
			} else if (bumblebeeService != null && bumblebeeState == statusRunning) {
				stopRecordingDialog.show();
			} else {
				super.onBackPressed();
			}
		} else {
			popView();
		}
	}

	/**
	 * The order matters. uiHandler must exist before anything posts to it. preferences must be
	 * loaded before engine selection and before setViewNoHistory, because switchView reads it.
	 * viewStack must exist before the first switchView pushes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		com.torvivio.caroo.util.CarooLog.debug(TAG, "=====> onCreate()");
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mainfunc);

		uiHandler = new Handler();

		buildStopDialog();

		ecoLayout = (MyCarEcoLayout) findViewById(R.id.mycar_basic_view);
		detailLayout = (MyCarDetailLayout) findViewById(R.id.mycar_detail_view);
		detailLayout.setActivity(this);
		dtcLayout = (MyCarDtcLayout) findViewById(R.id.mycar_dtc_view);
		dtcLayout.setActivity(this);
		blackBoxLayout = (BlackBoxLayout) findViewById(R.id.blackbox_view);
		socialDriveLayout = (SocialDriveLayout) findViewById(R.id.socialdrive_view);
		metadataSection = (LinearLayout) findViewById(R.id.metadata_info_section);
		engineerSection = (LinearLayout) findViewById(R.id.engineer_info_section);
		speedText = (TextView) findViewById(R.id.speed);
		speedUnitText = (TextView) findViewById(R.id.speed_unit);
		menuLayout = (RelativeLayout) findViewById(R.id.common_button_menu);
		mafInfoText = (TextView) findViewById(R.id.maf_info);
		blackboxStoppedText = (TextView) findViewById(R.id.blackbox_stopped);
		diagAnimView = (ImageView) findViewById(R.id.diag_anim_view);
		diagAnimView.setBackgroundResource(R.drawable.mycar_animation);
		// diagAnimation is taken from the background just set, so it is the mycar_animation
		// drawable.
		diagAnimation = (AnimationDrawable) diagAnimView.getBackground();
		launchAppButton = (Button) findViewById(R.id.button_mainfunc_launchapp);
		launchAppButton.setOnClickListener(buttonClickListener);
		updateLaunchButton();
		diagButton = (Button) findViewById(R.id.button_mainfunc_diag);
		diagButton.setOnClickListener(buttonClickListener);
		mycarButton = (Button) findViewById(R.id.button_mainfunc_mycar);
		mycarButton.setOnClickListener(buttonClickListener);
		blackboxButton = (Button) findViewById(R.id.button_mainfunc_blackbox);
		blackboxButton.setOnClickListener(buttonClickListener);
		mapButton = (Button) findViewById(R.id.button_mainfunc_map);
		mapButton.setOnClickListener(buttonClickListener);
		emergencyButton = (Button) findViewById(R.id.button_mainfunc_emergency);
		emergencyButton.setOnClickListener(buttonClickListener);

		gpsIndicator = (ImageView) findViewById(R.id.indi_gps);
		obdIndicator = (ImageView) findViewById(R.id.indi_obd);
		recIndicator = (ImageView) findViewById(R.id.indi_rec);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		blackboxEnabled = preferences
				.getBoolean("enable_blackbox_preference", true);

		// A disabled blackbox leaves blackboxEngine null, and no surface is wired.
		if (blackboxEnabled) {
			final String engineName = preferences.getString(
					"blackbox_video_engine", "mediacodec");

			// On API 16 or later with the default "mediacodec" engine, ratchet previews on the
			// TextureView, and initBlackbox is not called here. Otherwise bumblebee uses the
			// SurfaceView with push buffers and is initialized immediately.
			if (16 <= Build.VERSION.SDK_INT
					&& "mediacodec".equals(engineName)) {
				blackboxEngine = ratchetEngineName;

				TextureView textureView = (TextureView) findViewById(R.id.texture);
				textureView.setVisibility(View.VISIBLE);
				textureView.setSurfaceTextureListener(new TextureListener(this));
			} else {
				blackboxEngine = bumblebeeEngineName;
				blackboxSurface = (SurfaceView) findViewById(R.id.surface);
				SurfaceHolder holder = blackboxSurface.getHolder();
				holder.addCallback(surfaceCallback);
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				initBlackbox();
			}
		}

		persistentPrefs = new PersistentPrefs(this);

		locationMonitor = new com.torvivio.lib.location.LocationMonitor(this);
		locationMonitor.addListener(gpsListener);
		locationMonitor.start();

		updateGpsIndicator();

		// A saved state wins over the launching intent's "view" extra. In both cases 0 falls back
		// to the blackbox view 4.
		int initialView = (savedInstanceState == null) ? getIntent()
				.getIntExtra("view", 0) : savedInstanceState.getInt("view");
		if (initialView == 0) {
			initialView = 4;
		}
		viewStack = new Stack<Integer>();
		setViewNoHistory(initialView);

		obdEnabled = preferences.getBoolean("enable_obd_preference", false);
		// OBD is bound only when Bluetooth is on at creation. getDefaultAdapter returns null on
		// devices without Bluetooth, which then bind nothing.
		if (obdEnabled && BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			bindService(
					new Intent(this, ObdReaderService.class),
					obdConnection, Context.BIND_AUTO_CREATE);
		}

		// Only "us" or "imperial" switches to miles per hour. Any other value keeps the layout's
		// default unit text.
		final String units = preferences.getString("settings_units", "meter");
		if (units.equals("us") || units.equals("imperial")) {
			imperialUnits = true;
			speedUnitText.setText(R.string.unit_mih);
		}

		// One receiver handles both the OBD status and the key-on status broadcasts. It is
		// unregistered in onDestroy.
		IntentFilter obdStatusFilter = new IntentFilter(
				"com.torvivio.optimus.OBDSTATUS");
		obdStatusFilter
				.addAction("com.torvivio.optimus.OBD_KEYON_STATUS");
		registerReceiver(obdStatusReceiver, obdStatusFilter);

		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen from turning fully off, and ON_AFTER_RELEASE lets
		// the screen stay on a little after release. The lock is held until onDestroy.
		this.wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "wakelock");
		wakeLock.acquire();

		// The service is started explicitly because the bind below uses flags 0, which does not
		// create the service.
		startService(new Intent(getApplicationContext(),
				DrivingModeDetectService.class));
		bindService(new Intent(getApplicationContext(),
				DrivingModeDetectService.class), drivingModeConnection, 0);
		// The auto-off receiver is registered only when its preference is on. onDestroy therefore
		// unregisters it inside a try.
		if (preferences.getBoolean("auto_off_driving_detection_preference",
				false)) {
			Log.e(TAG, ">>> register autoOffDrivingDetectReceiver");

			IntentFilter autoOffFilter = new IntentFilter();
			autoOffFilter.addAction("com.torvivio.caroo.action.ACTION_FINISH");
			registerReceiver(autoOffReceiver, autoOffFilter);
		}
	}

	/**
	 * Teardown runs in this order: location, sound, motion and recorder, then OBD polling and the
	 * update thread, then receivers and bindings, then the recording engines, the wake lock and
	 * the driving-mode service.
	 */
	@Override
	protected void onDestroy() {
		com.torvivio.caroo.util.CarooLog.debug(TAG, "=====> onDestroy()");
		if (locationMonitor != null) {
			locationMonitor.removeListener(gpsListener);
			locationMonitor.stop();
			locationMonitor = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		// The motion monitor is torn down only when a recorder exists, and recording is stopped
		// before the recorder is released.
		if (blackboxRecorder != null) {
			if (motionMonitor != null) {
				motionMonitor.removeListener(motionListener);
				motionMonitor.stop();
				motionMonitor = null;
			}

			stopBlackboxRecording();
			releaseRecorder();
		}

		// Polling stops before the update thread is flagged, so the thread does not ask for new
		// data while shutting down.
		if (obdConnection.getService() != null) {
			obdConnection.getService().stopPolling();
		}
		stopUpdateThread();

		diagAnimation = null;

		unregisterReceiver(obdStatusReceiver);
		com.torvivio.caroo.util.CarooLog.info(TAG, "onDestroy :" + obdConnection.getStatus());
		// Unbinds only when a service was actually connected.
		if (obdConnection.getService() != null) {
			unbindService(obdConnection);
		}
		if (optimusService != null) {
			unbindService(optimusConnection);
		}

		if (ratchetService != null) {
			releaseRatchet();
		}

		if (bumblebeeService != null) {
			stopBumblebee();
			releaseBumblebee();
		}

		new TripFileWriter(this);

		// Pairs with the single acquire in onCreate.
		wakeLock.release();

		if (drivingModeMessenger != null) {
			Log.e("DrivingModeDetectHandler",
					"MainFuncActivity> onDestroy :send MSG_STOP");
			// MSG_STOP is sent to the driving-mode service before unbinding. Send failures
			// are ignored.
			Message msgToService = Message.obtain(null, DrivingDetector.MSG_STOP);
			try {
				drivingModeMessenger.send(msgToService);
			} catch (RemoteException e) {
			}
		}

		// Any exception is swallowed, so teardown continues even if the binding never completed.
		try {
			unbindService(drivingModeConnection);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(autoOffReceiver);
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		com.torvivio.caroo.util.CarooLog.verbose(TAG, "+++++ onPause()");

		// Skipped when finishing, so closing the activity does not leave a background notification
		// or alarm behind.
		if (!isFinishing()) {
			showBackgroundNotification();
		}

		// Buffered log output is written out before the activity may be stopped.
		com.torvivio.caroo.util.CarooLog.flush();

		super.onPause();
	}

	@Override
	protected void onResume() {
		com.torvivio.caroo.util.CarooLog.debug(TAG, "=====> onResume()");
		// Runs on every resume, including the first. At that point no notification exists, and
		// only the background flag and alarm are reset.
		cancelBackgroundNotification();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		com.torvivio.caroo.util.CarooLog.debug(TAG,  "=====> onSaveInstanceState()");
		// Read back in onCreate to restore the same view after re-creation.
		outState.putInt("view", currentView);
		super.onSaveInstanceState(outState);
	}
}
