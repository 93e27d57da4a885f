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

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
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

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedActivity());

		new BackgroundPrefs(app).setBackgroundEnabled(true);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Intent recover = shadowOf(app).getNextStartedActivity();
		assertEquals(RecoverActivity.class.getName(), recover.getComponent().getClassName());
		assertTrue((recover.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
