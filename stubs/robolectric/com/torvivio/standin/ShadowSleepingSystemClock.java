// Device stand-in: SystemClock.sleep that really sleeps, as on a device (Robolectric's only advances its clock, so the writer threads' polling loops would spin).
package com.torvivio.standin;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
	@Implementation
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt ends this sleep early; Android's SystemClock.sleep sleeps the full
			// time.
			Thread.currentThread().interrupt();
		}
	}
}
