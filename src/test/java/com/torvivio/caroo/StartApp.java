/*
 * Plays one whole session through Robolectric. start() sets up storage, GPS, battery, an ELM327
 * adapter and three bound services, then walks through the launcher, splash, agreement, start
 * prompt, main menu, recording with an emergency event, the stop dialog and the return to the
 * menu. show() captures each step: it draws the window and any open dialog into a numbered PNG and
 * prints what describe() finds in the view tree. Time passes only through run(), which lets real
 * threads work while draining the main looper, and idle(), which advances the looper's clock
 * alone. follow() turns each started intent into a live activity, and results are handed back by
 * hand so the session can move on.
 */
package com.torvivio.caroo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvivio.caroo.activity.MainActivity;
import com.torvivio.caroo.service.DrivingModeDetectService;
import com.torvivio.lib.file.StorageUtils;
import com.torvivio.lib.ratchet.RatchetService;
import com.torvivio.optimus.obdii.io.ObdReaderService;
import com.torvivio.skids.R;
import com.torvivio.standin.ShadowAvcEncoder;
import com.torvivio.standin.ShadowPreviewCamera;
import com.torvivio.standin.ShadowSleepingSystemClock;
import com.torvivio.standin.StandInDevice;
import com.torvivio.standin.Elm327StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as the launcher would, on an 800x480 phone with a GPS fix, storage, camera and encoder, and a
 * paired ELM327 adapter; follows each screen the app opens, saving target/screens/N-name.png and printing its
 * text. Run: mvn -o -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = {ShadowAvcEncoder.class, ShadowPreviewCamera.class, ShadowSleepingSystemClock.class})
public class StartApp {
	// The application that every device setup, service and activity here is created against.
	final Application app = RuntimeEnvironment.getApplication();
	// Counter for show(). It is pre-incremented, so file names start at 1 and sort in capture
	// order.
	int screens;

	@Test
	public void start() throws Exception {
		// the phone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Device setup rooted at the emulated external storage directory, which was just marked
		// mounted.
		StandInDevice.install(app, Environment.getExternalStorageDirectory(), 2000);
		// Enables the GPS provider that the simulated fix below is reported from.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The broadcast is sticky, so a receiver the app registers later still gets this
		// discharging status when it registers.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		// Pairs an adapter named OBDII and starts it, so the app's OBD service has a device to
		// talk to.
		new Elm327StandIn(StandInDevice.pairObdAdapter(app, "OBDII")).start();
		// the user has switched OBD on in Settings
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_obd_preference", true).commit();
		// the app's services, created when bound
		for (Class<? extends android.app.Service> type : Arrays.asList(DrivingModeDetectService.class, ObdReaderService.class, RatchetService.class)) {
			// Each service is created once here, and its binder is registered for this exact
			// intent, so a bindService with an equal intent connects to that instance.
			Intent intent = new Intent(app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
					Robolectric.buildService(type, intent).create().get().onBind(intent));
		}

		// the launcher starts the app; it opens the splash for a result
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		// MainActivity starts the splash for a result during setup; reading it from the shadow
		// gives the test its intent.
		IntentForResult splashStart = shadowOf(main.get()).getNextStartedActivityForResult();
		Activity splash = follow(splashStart.intent).get();
		// The splash closes itself after a delay, so the test polls isFinishing in real 100 ms
		// steps; this loop has no time limit.
		while (!splash.isFinishing())
			Thread.sleep(100);
		// Robolectric does not deliver results by itself. Passing the splash's code and data back
		// lets MainActivity go on to the agreement dialog.
		shadowOf(main.get()).receiveResult(splashStart.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
		show("agreement", main.get());
		// Accepts the agreement. click() idles afterwards, so the start prompt it triggers is
		// shown.
		click(AlertDialog.BUTTON_POSITIVE);
		show("start-prompt", main.get());
		idle(6); // the prompt closes itself after 5 s
		show("main-menu", main.get());

		// The blackbox button starts the main function screen for a result. main is then paused
		// and stopped, as the platform does when a screen is covered.
		main.get().findViewById(R.id.button_mainmenu_blackbox).performClick();
		IntentForResult funcStart = shadowOf(main.get()).getNextStartedActivityForResult();
		main.pause().stop();
		ActivityController<?> funcScreen = follow(funcStart.intent);
		Activity func = funcScreen.get();
		// the platform hands over the preview surface once the TextureView is laid out
		TextureView preview = (TextureView) func.findViewById(R.id.texture);
		// Calls the listener by hand, with a new SurfaceTexture and the view's laid-out size, as
		// the platform would once the view is ready.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(), preview.getHeight());
		// An accurate fix moving at 13.9 m/s, about 50 km/h (13.9 × 3.6 = 50.04), stamped with the
		// current time.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		fix.setSpeed(13.9f);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		// Three seconds of real time let the recorder threads write before the screen is captured.
		run(3000);
		show("recording", func);
		// Marks an emergency event. The 1.5 s runs before and after give the event screen time to
		// appear and the recording time to go on.
		func.findViewById(R.id.button_mainfunc_emergency).performClick();
		run(1500);
		show("event", func);
		run(1500);
		// Back asks for confirmation in a dialog, and its positive button ends the function
		// screen.
		func.onBackPressed();
		show("stop-dialog", func);
		click(AlertDialog.BUTTON_POSITIVE);
		// The function screen's result goes back to MainActivity by hand, just as the splash's
		// did.
		shadowOf(main.get()).receiveResult(funcStart.intent, shadowOf(func).getResultCode(), shadowOf(func).getResultIntent());
		// The function screen is torn down fully before the stored files are listed.
		funcScreen.pause().stop().destroy();
		// Prints every file the session left under the app directory; try-with-resources closes
		// the directory walk.
		try (Stream<Path> files = Files.walk(StorageUtils.getAppDir().toPath())) {
			files.filter(Files::isRegularFile).forEach(file -> System.out.println("recorded: " + file));
		}
		// MainActivity comes back to the front, and the next activity it has started is followed
		// as the last screen.
		main.start().resume();
		follow(shadowOf(main.get()).getNextStartedActivity());
	}

	/** Lets the app's threads and its main looper run for a while of real time. */
	void run(long millis) throws InterruptedException {
		// Each pass runs the tasks already due on the main looper without advancing its clock,
		// then sleeps 50 ms so background threads progress. A call of 3000 ms makes about 60
		// passes.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
			idle(0);
	}

	/** Creates the activity an intent names, as Android would start it, and shows it. */
	ActivityController<?> follow(Intent intent) throws Exception {
		// An explicit intent names its class. Others, such as an action-only intent, are resolved
		// through the package manager.
		ComponentName target = intent.getComponent() != null ? intent.getComponent()
				: intent.resolveActivity(app.getPackageManager());
		// setup() takes the activity through create, start and resume, as the platform does when
		// it shows a screen.
		ActivityController<?> screen = Robolectric.buildActivity(Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup();
		// The short name may be a dotted path such as ".activity.SplashActivity"; the part after
		// the last dot, "SplashActivity", names the capture.
		show(target.getShortClassName().substring(target.getShortClassName().lastIndexOf('.') + 1), screen.get());
		return screen;
	}

	void idle(int seconds) {
		// Advances the main looper's clock by that many seconds and runs each task that falls due;
		// 0 runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Runs the work the click posted, such as opening the next dialog.
		idle(0);
	}

	/** Saves the screen (and a dialog over it) as a PNG and prints the texts and pictures it shows. */
	void show(String name, Activity activity) throws Exception {
		// Runs pending posts first, so the capture shows the current state.
		idle(0);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		StringBuilder shown = new StringBuilder();
		describe(root, shown);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View window = dialog.getWindow().getDecorView();
			// Draws the dialog window centred: a 400 px wide dialog on an 800 px wide screen is
			// shifted by (800 - 400) / 2 = 200.
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			// Dialog texts follow a marker, so the printed line tells them apart from the screen
			// behind.
			shown.append("\n   dialog:");
			describe(window, shown);
		}
		// The pre-increment numbers the first capture 1, for example
		// target/screens/1-SplashActivity.png.
		File file = new File("target/screens/" + ++screens + "-" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file + ":" + shown);
	}

	void describe(View view, StringBuilder shown) {
		// A view that is not visible is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out, so blank labels print nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			shown.append(" [").append(((TextView) view).getText()).append(']');
		// Only images that have both an id and a drawable are looked at.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() != View.NO_ID) {
			int picture = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			// Only a positive resource id is turned into an entry name.
			if (picture > 0)
				shown.append(" <").append(app.getResources().getResourceEntryName(picture)).append('>');
		}
		// Children are visited depth first in index order, so texts print in layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), shown);
	}
}
