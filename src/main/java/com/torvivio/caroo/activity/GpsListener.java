/*
 * Feeds the location library's callbacks into MainFuncActivity. Enabled and fix changes set
 * gpsActive and gpsLocked and refresh the indicator, while location updates are ignored unless
 * gpsLocked is true.
 */
package com.torvivio.caroo.activity;

import android.location.Location;

class GpsListener implements com.torvivio.lib.location.GpsListener {
	final MainFuncActivity activity;

	GpsListener(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLocation(Location location, float timeDelta,
			float distance) {
		if (activity.gpsLocked) {
			// getSpeed is in metres per second; multiplying by 3600/1000 gives km/h, truncated by
			// the cast, so 10 m/s becomes 36.
			int currentSpeedKph = (int) (3600.0f * location.getSpeed() / 1000.0f);
			activity.setCurrentSpeed(currentSpeedKph);
			activity.socialDriveLayout.updateLocation(location);
			if (activity.metadataSource != null) {
				activity.metadataSource.setLocation(location);
			}
			// Time, distance and top speed are accumulated only while locked, so unfixed readings
			// never reach the stored totals.
			activity.persistentPrefs.addGpsTime(timeDelta);
			activity.persistentPrefs.addGpsDistance(distance);
			activity.persistentPrefs.updateMaxGpsSpeed(location.getSpeed());
		}
	}

	@Override
	public void onGpsEnabledChanged(boolean enabled) {
		activity.gpsActive = enabled;
		activity.updateGpsIndicator();
	}

	@Override
	public void onGpsFixChanged(boolean locked) {
		activity.gpsLocked = locked;
		activity.updateGpsIndicator();
	}
}
