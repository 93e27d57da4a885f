/*
 * Timer task that ends SplashActivity with RESULT_CANCELED; it runs on the Timer's thread, not the
 * UI thread.
 */
package com.torvivio.caroo.activity;

import android.app.Activity;

import java.util.TimerTask;

class SplashTimerTask extends TimerTask {

	final SplashActivity activity;

	SplashTimerTask(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}

}
