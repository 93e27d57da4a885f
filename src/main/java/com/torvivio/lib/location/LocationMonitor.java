/*
 * Tracks GPS location for a set of GpsListeners. start() resets the filter and the fix flag,
 * registers a GpsStateReceiver for enabled and fix broadcasts, and requests GPS updates with no
 * minimum time or distance. It then reports the current enabled state to the listeners. stop()
 * undoes both registrations. Each update passes through LocationFilter, and listeners then get the
 * accepted fix along with the time and distance from the previous accepted one. gpsEnabled,
 * gpsFixed and listeners are package fields that the receiver writes too.
 */
package com.torvivio.lib.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * A monitor of location.
 */
public class LocationMonitor implements LocationListener {
	private final Context context;
	private final LocationManager locationManager;
	private final LocationFilter filter;
	private final Location lastLocation;
	/**
	 * Guarded by synchronizing on the list itself, both here and in GpsStateReceiver.
	 */
	final ArrayList<GpsListener> listeners;
	private BroadcastReceiver gpsReceiver;
	boolean gpsEnabled;
	boolean gpsFixed;

	public LocationMonitor(Context context) {
		gpsReceiver = new GpsStateReceiver(this);
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		filter = new LocationFilter();
		lastLocation = new Location("");
		listeners = new ArrayList<GpsListener>();
	}

	public void addListener(GpsListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(GpsListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void start() {
		filter.reset();
		gpsFixed = false;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.location.GPS_ENABLED_CHANGE");
		intentFilter.addAction("android.location.GPS_FIX_CHANGE");
		context.registerReceiver(gpsReceiver, intentFilter);

		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
				0.0f, this);

		gpsEnabled = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		synchronized (listeners) {
			for (GpsListener l : listeners) {
				l.onGpsEnabledChanged(gpsEnabled);
			}
		}
	}

	/**
	 * Call only after start(), since this unregisters the receiver that start() registered.
	 */
	public void stop() {
		locationManager.removeUpdates(this);
		context.unregisterReceiver(gpsReceiver);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null)
			return;

		// A fix with time 0 gets the current wall-clock time, so the next timeDelta is measured
		// against a real time.
		if (location.getTime() == 0L) {
			location.setTime(System.currentTimeMillis());
		}

		if (filter.isFiltered(location)) {
			return;
		}

		float timeDelta = 0;
		float distance = 0;

		synchronized (lastLocation) {
			// lastLocation is created with an empty provider name, so the first accepted fix
			// reports 0 for both values. After that, stored times of 1000 and 2500 ms, for
			// example, give a timeDelta of 1500.
			if (lastLocation.getProvider().length() != 0) {
				timeDelta = location.getTime() - lastLocation.getTime();
				distance = lastLocation.distanceTo(location);
			}
			lastLocation.set(location);
		}

		boolean fixChanged = false;

		// start() clears gpsFixed, so the first accepted fix after it makes each listener receive
		// onGpsFixChanged(true) before onLocation.
		if (gpsFixed == false) {
			fixChanged = true;
			gpsFixed = true;
		}

		synchronized (listeners) {
			for (GpsListener l : listeners) {
				if (fixChanged)
					l.onGpsFixChanged(gpsFixed);
				l.onLocation(lastLocation, timeDelta, distance);
			}
		}
	}

	/**
	 * Enabled state comes from the broadcast receiver instead, so these callbacks do nothing.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
