/*
 * GpsListener whose callbacks all ignore their arguments and do nothing; the controller
 * unregisters it from its location monitor in release.
 */
package com.torvivio.lib.bumblebee;

import android.location.Location;

import com.torvivio.lib.location.GpsListener;

class LocationCallbackAdapter implements GpsListener {
	final BlackboxController controller;
	
	LocationCallbackAdapter(BlackboxController controller) {
		this.controller = controller;
	}
	
	@Override
	public void onLocation(Location location, float timeDelta,
			float distance) {}

	@Override
	public void onGpsEnabledChanged(boolean enabled) {}

	@Override
	public void onGpsFixChanged(boolean hasFix) {}
}
