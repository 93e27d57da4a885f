/*
 * Turns a location into one line of address text off the main thread. The constructor copies the
 * location and builds a Geocoder in the app's current locale. run asks for a single address, joins
 * its country, locality, thoroughfare and feature name, and hands the text to the callback on this
 * worker thread. A failed lookup is logged and still reports an empty string, while an interrupted
 * thread reports nothing. Set the callback before start().
 */
package com.torvivio.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.torvivio.caroo.util.CarooLog;

import java.io.IOException;
import java.util.List;

public class GeocoderThread extends Thread {
	
	private final Geocoder geocoder;
	private final Location location;
	private AddressCallback callback = null;
	
	public GeocoderThread(Context context, Location location) {
		Configuration config = context.getResources().getConfiguration();
		this.geocoder = new Geocoder(context, config.locale);
		// Copied, so later changes to the caller's Location do not alter the query.
		this.location = new Location("");
		this.location.set(location);
	}
	
	public void setCallback(AddressCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		StringBuilder addrStr = new StringBuilder();
		List<Address> addresses = null;
		try {
			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
		} catch (IOException e) {
			CarooLog.warn("GeocoderThread", "failed to get address", e);
		}
		
		// Thread.interrupted() also clears the flag; an interrupt that arrives during the lookup
		// drops the result.
		if (!interrupted()) {
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// Missing address parts are left out.
				if (address.getCountryName() != null) addrStr.append(address.getCountryName() + " ");
				if (address.getLocality() != null) addrStr.append(address.getLocality() + " ");
				if (address.getThoroughfare() != null) addrStr.append(address.getThoroughfare() + " ");
				// Only the feature name gets no trailing space, so when just the country and
				// locality are known the text ends in a space.
				if (address.getFeatureName() != null) addrStr.append(address.getFeatureName());
			}
			
			if (callback != null) {
				callback.onAddressFound(addrStr.toString());
			}
		}
	}
}
