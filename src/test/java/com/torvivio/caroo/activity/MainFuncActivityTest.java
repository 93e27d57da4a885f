/*
 * Robolectric tests of MainFuncActivity. Each test starts it through start(view), with the view
 * number that MainActivity passes. setUp points StorageUtils at a folder in the app's files,
 * enables GPS, sends a discharging battery broadcast and binds the driving-mode service; tearDown
 * resets two static storage fields so one test's values do not carry into the next. Recording
 * tests add camera, encoder and clock shadows and bind one engine service. They then wait on the
 * real recorder threads with await(), which keeps draining the main looper meanwhile. fix() builds
 * simulated locations, drive() delivers them, and mp4s() collects the clips recorded under a
 * folder.
 */
package com.torvivio.caroo.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.graphics.SurfaceTexture;
import android.widget.ListView;
import android.widget.ViewFlipper;
import android.os.BatteryManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.torvivio.caroo.prefs.BackgroundPrefs;
import com.torvivio.caroo.prefs.PersistentPrefs;
import com.torvivio.caroo.service.DrivingModeDetectService;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.lib.ratchet.RatchetService;
import com.torvivio.lib.bumblebee.BumblebeeService;
import com.torvivio.optimus.obdii.io.ObdReaderService;
import com.torvivio.caroo.view.ObdItem;
import com.torvivio.standin.Elm327StandIn;
import com.torvivio.standin.ShadowAvcEncoder;
import com.torvivio.standin.ShadowPreviewCamera;
import com.torvivio.standin.ShadowSleepingSystemClock;
import com.torvivio.standin.StandInDevice;
import com.torvivio.skids.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** MainFuncActivity started the way MainActivity.openMainFunction starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainFuncActivityTest {
	private Application app;
	private File root;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The storage root is a folder inside the app's own external files directory, so
		// recordings land where the test can list them.
		root = new File(app.getExternalFilesDir(null), "sd");
		// the storage root MainActivity.setupSdRoot configured before the start
		ReflectionHelpers.setStaticField(StorageUtils.class, "rootPath", root.getPath());
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(
				LocationManager.GPS_PROVIDER, true);
		// the phone's battery, on battery power
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS,
				BatteryManager.BATTERY_STATUS_DISCHARGING));
		// The detector is created and registered by component name, so the activity's bind reaches
		// this instance.
		DrivingModeDetectService detector = Robolectric.setupService(DrivingModeDetectService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, DrivingModeDetectService.class), detector.onBind(null));
	}

	@After
	public void tearDown() {
		// Static fields outlive a test. Resetting rootPath and storageLimit (to 4 * 1024 = 4096)
		// keeps the 1024 set by the recording tests from leaking into later ones.
		ReflectionHelpers.setStaticField(StorageUtils.class, "rootPath", null);
		ReflectionHelpers.setStaticField(StorageUtils.class, "storageLimit", 4 * 1024L);
	}

	private ActivityController<MainFuncActivity> start(int view) {
		// The view extra picks the screen: 1 eco, 2 detail, 3 DTC, 4 blackbox, 5 map, as the tests
		// below use them.
		Intent intent = new Intent(app, MainFuncActivity.class).putExtra("view", view);
		ActivityController<MainFuncActivity> controller = Robolectric.buildActivity(MainFuncActivity.class, intent).setup();
		// Runs what setup posted, so the views are in their started state.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static Location fix(float speedMps) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(37.5665);
		location.setLongitude(126.978);
		location.setAccuracy(5);
		// Speed is in m/s; 10 m/s is 36 km/h.
		location.setSpeed(speedMps);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private void drive(Location location) {
		shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
		// Idling delivers the location to the activity's listener before the test reads the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the recorder threads, running what they post to the UI thread meanwhile. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each pass. Every 50 ms the main looper is drained, and
		// after 15 s the assertion fails with "timed out".
		for (long end = System.currentTimeMillis() + 15000; !condition.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static List<File> mp4s(File dir) {
		List<File> found = new ArrayList<File>();
		File[] files = dir.listFiles();
		// A folder that does not exist lists as null and is treated as empty.
		for (File file : files == null ? new File[0] : files) {
			// Recurses into subfolders, so clips nested by date or type are counted too.
			if (file.isDirectory()) found.addAll(mp4s(file));
			else if (file.getName().endsWith(".mp4")) found.add(file);
		}
		return found;
	}

	@Test
	@Config(shadows = {ShadowAvcEncoder.class, ShadowPreviewCamera.class, ShadowSleepingSystemClock.class})
	public void mediaCodecEngineRecordsSegmentAndEmergencyEvent() throws Exception {
		// A small storage limit applies to this run.
		ReflectionHelpers.setStaticField(StorageUtils.class, "storageLimit", 1024L);
		StandInDevice.install(app, root, 2000);
		RatchetService service = Robolectric.buildService(RatchetService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RatchetService.class),
				service.onBind(null));
		ActivityController<MainFuncActivity> controller = start(4);
		MainFuncActivity activity = controller.get();
		TextureView texture = (TextureView) activity.findViewById(R.id.texture);
		// Hands the camera preview a 640x480 surface by hand, which lets recording begin.
		texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
		ImageView rec = (ImageView) activity.findViewById(R.id.indi_rec);
		// The REC indicator switching to its enabled drawable marks the engine as recording.
		await(() -> rec.getDrawable() != null
				&& shadowOf(rec.getDrawable()).getCreatedFromResId() == R.drawable.indi_rec_enable);
		drive(fix(10f));
		// to the background: the engine's service goes foreground with the notification, the watchdog runs
		controller.pause();
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(new BackgroundPrefs(app).isBackgroundEnabled());
		controller.resume();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(new BackgroundPrefs(app).isBackgroundEnabled());
		// Real time passes so the segment has content before the event.
		Thread.sleep(1500);
		activity.findViewById(R.id.button_mainfunc_emergency).performClick();
		// The emergency click opens a dialog from the recorder thread; the test waits for it to
		// show.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Thread.sleep(1500);
		// Back plus the positive button is the user's stop, after which the activity finishes.
		activity.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();

		File appDir = StorageUtils.getAppDir();
		// Exactly one normal clip and one event clip are expected once the files are closed.
		await(() -> mp4s(new File(appDir, "normal")).size() == 1 && mp4s(new File(appDir, "event")).size() == 1);
		File clip = mp4s(new File(appDir, "normal")).get(0);
		// The clip's .meta file sits beside it with the same name and must hold more than 8 bytes.
		assertTrue(new File(clip.getPath().replace(".mp4", ".meta")).length() > 8);
	}

	@Test
	@Config(shadows = {ShadowAvcEncoder.class, ShadowPreviewCamera.class, ShadowSleepingSystemClock.class})
	public void mediaRecorderEngineRecordsOnTheSurfaceView() throws Exception {
		ReflectionHelpers.setStaticField(StorageUtils.class, "storageLimit", 1024L);
		StandInDevice.install(app, root, 2000);
		// The engine preference selects the MediaRecorder path, which draws on the SurfaceView
		// instead of the TextureView.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("blackbox_video_engine", "mediarecorder").commit();
		BumblebeeService service = Robolectric.buildService(BumblebeeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BumblebeeService.class),
				service.onBind(null));
		ActivityController<MainFuncActivity> controller = start(4);
		MainFuncActivity activity = controller.get();
		SurfaceView surface = (SurfaceView) activity.findViewById(R.id.surface);
		SurfaceHolder holder = surface.getHolder();
		// The surface callbacks are fired by hand, created and then changed to 640x480, as the
		// platform would.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
		// The field is set once the activity binds the service, and recording starts after the
		// surface exists.
		await(() -> activity.bumblebeeService != null && activity.bumblebeeService.isRecording());
		Thread.sleep(1500);
		activity.findViewById(R.id.button_mainfunc_emergency).performClick();
		// the clip is cut at the event and moved with its .meta into event/ (the stand-in MediaRecorder writes no video)
		File event = new File(StorageUtils.getAppDir(), "event");
		// The event folder must hold exactly one entry, and that entry is the .meta file.
		await(() -> event.list() != null && event.list().length == 1 && event.list()[0].endsWith(".meta"));
		controller.pause().stop().destroy();
	}

	@Test
	public void elm327DataReachesDetailViewAndDtcViewAfterDiagButton() throws Exception {
		// a paired ELM327 adapter of the OBD device class, MIL on, Bluetooth on, OBD enabled in Settings
		Elm327StandIn elm = new Elm327StandIn(StandInDevice.pairObdAdapter(app, "OBDII"));
		// Three codes, one each of P, C and U, are expected back in this order on the DTC view.
		elm.codes = new String[] {"P0301", "C0035", "U0100"};
		elm.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_obd_preference", true).commit();
		ObdReaderService service = Robolectric.buildService(ObdReaderService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ObdReaderService.class),
				service.onBind(new Intent(app, ObdReaderService.class)));

		// the eco view's poll brings the MIL: the diag button blinks and the trip will say codes exist
		ActivityController<MainFuncActivity> controller = start(1);
		MainFuncActivity activity = controller.get();
		View diag = activity.findViewById(R.id.button_mainfunc_diag);
		// The diag button has an animation while the MIL is reported on.
		await(() -> diag.getAnimation() != null);
		assertEquals(app.getString(R.string.trouble_codes_exist), activity.persistentPrefs.getDiagnosticsMessage());

		// pressed just after a poll, the DTC view shows the adapter's codes when it opens 3 s later
		Object polled = activity.obdData.get("Obs Time");
		await(() -> !java.util.Objects.equals(polled, activity.obdData.get("Obs Time"))); // none yet: the first poll
		diag.performClick();
		// Real sleep lets the OBD thread answer, and the looper is then advanced 3 s for the
		// delayed switch to the DTC view.
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(3, activity.currentView);
		ViewFlipper codes = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
		// One flipper page per code, in the adapter's order.
		assertEquals(3, codes.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(elm.codes[i], ((TextView) codes.getChildAt(i).findViewById(R.id.text_dtc_code)).getText().toString());

		activity.findViewById(R.id.button_detail).performClick();
		ListView pids = (ListView) activity.findViewById(R.id.pid_list);
		// The detail list fills as polls arrive, so the test waits for the speed row to read "60
		// km/h".
		await(() -> {
			for (int i = 0; i < pids.getAdapter().getCount(); i++) {
				ObdItem item = (ObdItem) pids.getAdapter().getItem(i);
				if ("Vehicle Speed".equals(item.getName()) && "60 km/h".equals(item.getValue())) return true;
			}
			return false;
		});
		controller.pause().stop().destroy();
		// The service is stopped and the adapter thread is interrupted, so neither outlives the
		// test.
		service.stopService();
		elm.interrupt();
	}

	@Test
	public void storageLevelsFromTheEngineShowDialogsAndStallStopsRec() {
		MainFuncActivity activity = start(4).get();
		ImageView rec = (ImageView) activity.findViewById(R.id.indi_rec);
		TextView stopped = (TextView) activity.findViewById(R.id.blackbox_stopped);
		// Calls the engine's listener directly; each level's dialog is shown on the looper.
		activity.recorderListener.onWarning(300);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = activity.warningLevelTask.dialog;
		assertTrue(warning.isShowing());
		activity.recorderListener.onCritical(100);
		shadowOf(Looper.getMainLooper()).idle();
		// The critical level closes the warning dialog and shows its own.
		assertFalse(warning.isShowing());
		assertTrue(activity.criticalLevelTask.dialog.isShowing());
		activity.recorderListener.onStall(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Stall drops the critical task, switches REC to disabled and shows the stopped label;
		// clearing the stall reverses these changes.
		assertNull(activity.criticalLevelTask);
		assertEquals(R.drawable.indi_rec_disable, shadowOf(rec.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, stopped.getVisibility());
		activity.recorderListener.onStallCleared();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.stallLevelTask);
		assertEquals(R.drawable.indi_rec_enable, shadowOf(rec.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, stopped.getVisibility());
	}

	@Test
	public void gpsFixLocksIndicatorAndShowsSpeed() {
		MainFuncActivity activity = start(4).get();
		ImageView gps = (ImageView) activity.findViewById(R.id.indi_gps);
		// The GPS indicator blinks while no fix has come.
		assertNotNull("searching blinks", gps.getAnimation());
		drive(fix(10f));
		assertNull(gps.getAnimation());
		assertEquals(R.drawable.indi_gps_enable, shadowOf(gps.getDrawable()).getCreatedFromResId());
		// 10 m/s × 3.6 = 36 km/h.
		assertEquals("36", ((TextView) activity.findViewById(R.id.speed)).getText().toString());
	}

	@Test
	public void speedInMphWithUsUnits() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_units", "us").commit();
		MainFuncActivity activity = start(4).get();
		drive(fix(10f));
		// 10 m/s is about 22.37 mph, shown as "22".
		assertEquals("22", ((TextView) activity.findViewById(R.id.speed)).getText().toString());
		assertEquals(app.getString(R.string.unit_mih), ((TextView) activity.findViewById(R.id.speed_unit)).getText().toString());
	}

	@Test
	public void mapViewCentresOnTheFix() {
		// View 5 is the map, the same view that the Map auto-launch choice opens.
		MainFuncActivity activity = start(5).get();
		drive(fix(3f));
		// The map is the first child of the social drive container.
		MapView map = (MapView) ((android.view.ViewGroup) activity.findViewById(R.id.socialdrive_view)).getChildAt(0);
		// Microdegrees: 37.5665 × 1 000 000 = 37566500.
		assertEquals(37566500, map.getMapCenter().getLatitudeE6());
		assertEquals(126978000, map.getMapCenter().getLongitudeE6());
	}

	@Test
	public void ecoViewShowsSlotsAndSensorPickerChangesOne() {
		MainFuncActivity activity = start(1).get();
		TextView leftTop = (TextView) activity.findViewById(R.id.mycar_value_left_top);
		String[] sensors = app.getResources().getStringArray(R.array.eco_sensor_list);
		// The default slots show sensors 0 and 2 from the eco list.
		assertTrue(leftTop.getText().toString().startsWith(sensors[0]));
		assertTrue(((TextView) activity.findViewById(R.id.mycar_value_left_bottom)).getText().toString().startsWith(sensors[2]));
		leftTop.performLongClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the second sensor and confirms; the choice is stored as index 1 for slot 0.
		shadowOf(picker).clickOnItem(1);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(leftTop.getText().toString().startsWith(sensors[1]));
		assertEquals(1, new PersistentPrefs(app).getIndexItem0());
	}

	@Test
	public void longPressOnTheBestEconomySlotOpensOnlyThePicker() {
		// Slot 0 is set to sensor index 7 before start, so the long press lands on that slot.
		new PersistentPrefs(app).setIndexItem0(7);
		View leftTop = start(1).get().findViewById(R.id.mycar_value_left_top);
		// A down event, then one second of looper time, passes the long-press timeout and opens
		// the picker.
		leftTop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The up event 1000 ms later must not open anything further.
		leftTop.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.eco_select_sensor), shadowOf(picker).getTitle().toString());
		// The same dialog is still the latest, so only the picker opened.
		assertSame(picker, ShadowDialog.getLatestDialog());
	}

	@Test
	public void detailPageZeroShowsItsRowsAgainAfterPageOne() {
		MainFuncActivity activity = start(2).get();
		Map<String, String> data = new HashMap<String, String>();
		data.put("Obs Time", "1");
		data.put("PIDs supported[01 - 20]", "BE1FA813");
		data.put("Vehicle Speed", "60");
		data.put("Accumulated Run Time", "12.345"); // kept to the millisecond, shown in whole seconds
		activity.detailLayout.setDataMap(data);
		// Showing page 0, then page 1, then page 0 again checks that the first page's rows come
		// back.
		activity.detailLayout.refresh(true, 0);
		activity.detailLayout.refresh(false, 1);
		activity.detailLayout.refresh(true, 0);
		ListView pids = (ListView) activity.findViewById(R.id.pid_list);
		// Four keys give four rows, with run time first and speed last.
		assertEquals(4, pids.getAdapter().getCount());
		assertEquals("12 sec", ((ObdItem) pids.getAdapter().getItem(0)).getValue());
		assertEquals("60 km/h", ((ObdItem) pids.getAdapter().getItem(3)).getValue());
	}

	@Test
	public void startedIntoTheDtcViewWithoutBluetoothBackLeadsToTheBlackbox() {
		// With no Bluetooth hardware, OBD is switched on so that the DTC view is reachable from
		// the start.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_obd_preference", true).commit();
		MainFuncActivity activity = start(3).get();
		activity.onBackPressed();
		// Back from the DTC view goes to view 4, the blackbox, and hides the DTC layout.
		assertEquals(4, activity.currentView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.blackbox_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.mycar_dtc_view).getVisibility());
	}

	@Test
	public void quickLauncherStartsChosenAppOrAsksForOne() throws Exception {
		MainFuncActivity activity = start(4).get();
		activity.findViewById(R.id.button_mainfunc_launchapp).performClick();
		// With no app chosen, the launcher button only shows a toast.
		assertEquals(app.getString(R.string.msg_launcher_select), ShadowToast.getTextOfLatestToast());

		// an installed app with a launcher activity, chosen in Settings
		PackageInfo nav = new PackageInfo();
		nav.packageName = "com.example.nav";
		nav.applicationInfo = new ApplicationInfo();
		nav.applicationInfo.packageName = nav.packageName;
		shadowOf(app.getPackageManager()).installPackage(nav);
		ComponentName main = new ComponentName(nav.packageName, nav.packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("packagename", nav.packageName)
				.putString("displayname", "Nav").commit();
		// Starts a new activity so the launcher button reads the new preferences.
		activity = start(4).get();
		activity.findViewById(R.id.button_mainfunc_launchapp).performClick();
		// The launch starts that package's launcher activity by component.
		assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void autoOffBroadcastFinishesWithTheFlag() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("auto_off_driving_detection_preference", true).commit();
		MainFuncActivity activity = start(4).get();
		// With auto-off on, the finish broadcast shows a dialog. Six seconds later the activity
		// finishes, with the auto-off flag in its result.
		app.sendBroadcast(new Intent("com.torvivio.caroo.action.ACTION_FINISH"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(activity.isFinishing());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("auto_driving_off_detected", false));
	}

	@Test
	public void destroyWritesTripLine() throws Exception {
		ActivityController<MainFuncActivity> controller = start(4);
		Location first = fix(10f);
		drive(first);
		Location second = fix(10f);
		second.setLatitude(37.5675);
		// The second fix is 0.001 degree further north and 10 s later.
		second.setTime(first.getTime() + 10000);
		drive(second);
		// Destroying the activity writes the trip line.
		controller.pause().stop().destroy();
		// The first day folder and its first file hold the line.
		File day = StorageUtils.getTripDir().listFiles()[0];
		String line = new BufferedReader(new FileReader(day.listFiles()[0])).readLine();
		String[] fields = line.split(",");
		assertEquals(8, fields.length);
		assertEquals(10f, Float.parseFloat(fields[1]), 0.01f);
		// 0.001 degree of latitude is about 111 m, so field 2 is expected within 1 of 111; field 1
		// is expected to equal the fixes' speed, 10.
		assertEquals(111f, Float.parseFloat(fields[2]), 1f);
	}
}
