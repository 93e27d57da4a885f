package com.torvivio.lib.metadata;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the latest location and OBD information.
 * 
 * An instance of this class have metadata that was snapshot-ed on every call of
 * {@link MetadataSource#snapshot()}, while recording.
 */
public class MetadataSource {
	private Location location = null;
	private Map extras = null;

	/**
	 * Returns null when no location is set, which TrackWriter records as an absent GPS block.
	 */
	private GpsData buildGpsData() {
		GpsData output = null;

		if (location != null) {
			output = new GpsData();
			// The cast truncates toward zero, so 127.0276543 becomes 127027654.
			output.setLongitude((int) (location.getLongitude() * 1E6));
			output.setLatitude((int) (location.getLatitude() * 1E6));
			// Accuracy and bearing are truncated to whole metres and degrees. Speed is truncated
			// too: 4.9 m/s gives 17.64 km/h, stored as 17.
			output.setAccuracy((int) location.getAccuracy());
			output.setBearing((int) location.getBearing());
			// m/s to km/h
			output.setSpeed((int) ((location.getSpeed() * 3600) / 1000f));
		}

		return output;
	}

	private ObdData buildObdData() {
		ObdData output = null;

		if (extras != null) {
			// An ObdData is returned even when no speed parses; speed then keeps its default.
			output = new ObdData();
			// setObdData always puts "__type__" whenever extras is non-null.
			int type = Integer.parseInt((String) extras.get("__type__"));

			// Type 0 keys are plain sensor names. Type 1 keys carry an id first, as in "00000D00
			// Vehicle Speed".
			if (type == 0) {
				// A missing or non-numeric value leaves speed at 0 rather than failing the
				// snapshot.
				try {
					// Only the text before the first space is parsed, so "60 km/h" yields 60.
					output.setSpeed(Integer.parseInt(((String) extras
							.get("Vehicle Speed")).split(" ")[0]));
				} catch (NullPointerException ex) {
				} catch (NumberFormatException ex) {
				}
			} else if (type == 1) {
				// The type 1 value is parsed whole, with no unit to strip.
				try {
					output.setSpeed(Integer
							.parseInt((String) extras.get("00000D00 Vehicle Speed")));
				} catch (NullPointerException ex) {
				} catch (NumberFormatException ex) {
				}
			}
		}

		return output;
	}

	/**
	 * Take snapshot.
	 * 
	 * This method is called for retrieving whole metadata that was sampled
	 * since a last call of this method.
	 * 
	 * @return a snapshot instance
	 */
	public MediaSample snapshot() {
		// snapshot and both setters share this lock, so a sample never mixes a half-done update.
		synchronized (this) {
			MediaSample sample = new MediaSample();
			sample.setTimestamp(System.currentTimeMillis());
			// Each sample gets a new Counter, and EventWriterThread later overwrites its value
			// with the frame time.
			Counter counter = new Counter();
			sample.setCounter(counter);
			sample.setGps(buildGpsData());
			sample.setObd(buildObdData());

			return sample;
		}
	}

	/**
	 * Update GPS location information.
	 * 
	 * @param location
	 *            an instance of location
	 */
	public void setLocation(Location location) {
		synchronized (this) {
			if (location == null) {
				// The held copy is dropped, so the next non-null set allocates a new one.
				this.location = null;
			} else {
				if (this.location == null)
					this.location = new Location("");
				// Copies into a private Location so later changes by the caller do not reach the
				// snapshot.
				this.location.set(location);
			}
		}
	}

	/**
	 * Update OBD information.
	 * 
	 * @param info
	 *            OBD information
	 * @param type
	 *            type of OBD information
	 */
	public void setObdData(Map info, int type) {
		synchronized (this) {
			// A null or empty map clears OBD data, so snapshot then returns no OBD block.
			if (info == null || info.size() == 0) {
				if (extras != null)
					extras.clear();
				extras = null;
			} else {
				if (extras == null)
					extras = new HashMap();
				// Cleared before refilling so that keys missing from the new map do not linger.
				extras.clear();
				// Put before putAll, so an info key named "__type__" would replace it.
				extras.put("__type__", String.valueOf(type));
				extras.putAll(info);
			}
		}
	}
}
