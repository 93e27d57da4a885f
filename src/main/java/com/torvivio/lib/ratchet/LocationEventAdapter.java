package com.torvivio.lib.ratchet;

import android.location.Location;

import com.torvivio.lib.device.location.GpsListener;

/**
 * GPS callbacks are received but nothing is done with them.
 */
class LocationEventAdapter implements GpsListener {

	final BlackboxClient client;

	LocationEventAdapter(BlackboxClient client) {
		super();
		this.client = client;
	}

	@Override
	public void onLocationChanged(Location location, float speedMps, float speedKmph) {		
	}

	@Override
	public void onStatusChanged(boolean available) {
	}

	@Override
	public void onFixChanged(boolean isFixed) {
	}
}
