/*
 * Starts the activity's gpsAnimation on its gpsIndicator view each time it runs and keeps no state
 * of its own.
 */
package com.torvivio.caroo.activity;

class AnimationRunnable implements Runnable {
	final MainFuncActivity activity;

	AnimationRunnable(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.gpsIndicator.startAnimation(activity.gpsAnimation);
	}
}
