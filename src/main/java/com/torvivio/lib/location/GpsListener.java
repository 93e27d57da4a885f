package com.torvivio.lib.location;

import android.location.Location;

/**
 * An event listener of GPS.
 */
public interface GpsListener {
	/**
	 * It will be called when GPS enabled is changed.
	 * 
	 * @param enabled
	 *            A GPS provider enabled or not
	 */
	void onGpsEnabledChanged(boolean enabled);

	/**
	 * It will be called when GPS fix is changed.
	 * 
	 * @param fixed
	 *            GPS fix or not
	 */
	void onGpsFixChanged(boolean fixed);

	/**
	 * It will be called when a new location data arrived.
	 * 
	 * @param location
	 *            A new location data
	 * @param timeDelta
	 *            The time delta between last location
	 * @param distance
	 *            The distance between last location
	 */
	void onLocation(Location location, float timeDelta, float distance);
}
