/*
 * Calls centerOnCurrent on the player when run, so the call can be posted for later.
 */
package com.torvivio.caroo.activity;

class TrackingLocationRunnable implements Runnable {
	final PlayerActivity activity;

	TrackingLocationRunnable(PlayerActivity owner) {
		this.activity = owner;
	}

	@Override
	public void run() {
		activity.centerOnCurrent();
	}
}
