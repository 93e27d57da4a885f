/*
 * Robolectric tests of the recovery path. A ProcessCheckAlarm whose alarm finds only the ":check"
 * process running starts RecoverActivity only after BackgroundPrefs turns background mode on, and
 * that activity then shows the recovered message. A BlackboxRunningErrorReceiver call also starts
 * RecoverActivity, which finishes during setup and shows no dialog. Each alarm is fired through
 * the shadow AlarmManager, and the main looper is idled before the started-activity queue is read.
 */
package com.torvivio.caroo.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.torvivio.caroo.ProcessCheckAlarm;
import com.torvivio.caroo.activity.RecoverActivity;
import com.torvivio.caroo.prefs.BackgroundPrefs;
import com.torvivio.skids.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProcessCheckReceiverTest {
	@Test
	public void watchdogOpensRecoverActivityOnlyInBackgroundMode() {
		Application app = RuntimeEnvironment.getApplication();
		// the app's own process is gone; only the watchdog's process runs
		shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
				new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":check", 2, null)));
		new ProcessCheckAlarm(app).start();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

		// This first firing happens before BackgroundPrefs is touched, so the null check below
		// holds only while background mode is off by default.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());

		new BackgroundPrefs(app).setBackgroundEnabled(true);
		// The test needs an alarm still scheduled after the first firing, because it peeks and
		// fires again.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Intent recover = shadowOf(app).getNextStartedActivity();
		assertEquals(RecoverActivity.class.getName(), recover.getComponent().getClassName());
		// An activity started from a receiver's context needs NEW_TASK, since there is no calling
		// activity task to join.
		assertTrue((recover.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// setup() drives create, start and resume, so the dialog the activity builds exists before
		// the message is read.
		Robolectric.buildActivity(RecoverActivity.class, recover).setup();
		assertEquals(app.getString(R.string.msg_process_recovered, app.getString(R.string.app_full_name)),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void recordingErrorBringsTheAppBackWithoutANotice() {
		Application app = RuntimeEnvironment.getApplication();
		new BlackboxRunningErrorReceiver().onReceive(app, new Intent());
		Intent recover = shadowOf(app).getNextStartedActivity();
		// For the error-triggered intent, RecoverActivity must already have called finish() by the
		// end of setup().
		assertTrue(Robolectric.buildActivity(RecoverActivity.class, recover).setup().get().isFinishing());
		// Robolectric resets shadow state between tests, so the dialog from the other test cannot
		// satisfy or break this check.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
