/*
 * Turns the platform's GPS enabled and GPS fix broadcasts into GpsListener calls for one
 * LocationMonitor. For each broadcast it stores the "enabled" extra in the monitor's matching
 * package field, logs it, and then passes the new value to every listener while holding the
 * listener list's lock.
 */
package com.torvivio.lib.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torvivio.lib.logging.Logger;

/**
 * A receiver of GPS State change.
 */
/* package */ class GpsStateReceiver extends BroadcastReceiver {
	final LocationMonitor monitor;

	GpsStateReceiver(LocationMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras();

		if ("android.location.GPS_ENABLED_CHANGE".equals(action)) {
			monitor.gpsEnabled = extras.getBoolean("enabled");
			Logger.debug("LocationMonitor",
					"GPS is " + (monitor.gpsEnabled ? "" : "NOT")
							+ " ENABLED");
			// This locks the same list that addListener and removeListener lock, so the loop never
			// sees the list change under it.
			synchronized (monitor.listeners) {
				for (GpsListener l : monitor.listeners) {
					l.onGpsEnabledChanged(monitor.gpsEnabled);
				}
			}
		} else if ("android.location.GPS_FIX_CHANGE".equals(action)) {
			// The fix broadcast carries its state under the "enabled" key too.
			monitor.gpsFixed = extras.getBoolean("enabled");
			Logger.debug("LocationMonitor",
					"GPS is " + (monitor.gpsFixed ? "" : "NOT") + " FIXED");
			synchronized (monitor.listeners) {
				for (GpsListener l : monitor.listeners) {
					l.onGpsFixChanged(monitor.gpsFixed);
				}
			}
		}
	}
}
