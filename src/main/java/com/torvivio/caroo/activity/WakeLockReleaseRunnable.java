/*
 * Runnable that releases the wake lock it was built with when it runs, so posting it to a handler
 * ends the hold at that moment.
 */
package com.torvivio.caroo.activity;

import android.os.PowerManager;

class WakeLockReleaseRunnable implements Runnable {

	final MainActivity activity;
	private final PowerManager.WakeLock wakeLock;

	WakeLockReleaseRunnable(MainActivity activity, PowerManager.WakeLock wakeLock) {
		this.activity = activity;
		this.wakeLock = wakeLock;
	}

	@Override
	public void run() {
		wakeLock.release();
	}
}
