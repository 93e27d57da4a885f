package com.torvivio.lib.location;

import android.location.Location;

/**
 * This class does something like filtering the locations.
 */
public class LocationFilter {
	private int minDistance;
	private int maxAccuracy;
	private int minSpeed;
	private final Location lastLocation;

	public LocationFilter() {
		minDistance = 0;
		maxAccuracy = 100;
		minSpeed = -1;
		// The provider "dumy" marks that no location has been accepted yet, so the distance and
		// speed checks are skipped.
		lastLocation = new Location("dumy");
	}

	public void reset() {
		lastLocation.setProvider("dumy");
	}

	/**
	 * It judges whether the given location have to be filtered.
	 * 
	 * @param location
	 *            A location should be filtered or not.
	 * @return True if the location should be filtered, or False otherwise.
	 */
	public boolean isFiltered(Location location) {
		if (location.getAccuracy() > maxAccuracy)
			return true;

		if (!lastLocation.getProvider().equals("dumy")) {
			if (lastLocation.distanceTo(location) < minDistance)
				return true;
		}

		if (!lastLocation.getProvider().equals("dumy")) {
			// The speed rule applies only when the speed equals the last accepted speed; with
			// minSpeed -1 no non-negative speed is rejected.
			if (lastLocation.getSpeed() == location.getSpeed()) {
				if (location.getSpeed() < minSpeed)
					return true;
			}
		}

		lastLocation.set(location);

		return false;
	}
}
