/*
 * GPS listener held by BlackboxClient; every callback has an empty body, so location, GPS
 * availability and fix changes are received and ignored.
 */
package com.torvivio.lib.ratchet;

import android.location.Location;

import com.torvivio.lib.location.GpsListener;

class LocationEventAdapter implements GpsListener {

	final BlackboxClient client;

	LocationEventAdapter(BlackboxClient client) {
		super();
		this.client = client;
	}

	@Override
	public void onLocation(Location location, float speedMps, float speedKmph) {		
	}

	@Override
	public void onGpsEnabledChanged(boolean available) {
	}

	@Override
	public void onGpsFixChanged(boolean isFixed) {
	}
}
