package com.torvivio.lib.metadata;

/**
 * A class that holds certain metadata.
 * <ul>
 * <li>Time-stamp</li>
 * <li>GPS information</li>
 * <li>OBD information</li>
 * <li>Counter information</li>
 * </ul>
 */
public class MediaSample {
	/**
	 * Milliseconds since the epoch when built by MetadataSource.snapshot.
	 */
	private long timestamp;
	/**
	 * Each part may be null; TrackWriter then writes a 0 state and no body, and MetadataReader
	 * leaves it null. Setters keep the given reference.
	 */
	private GpsData gps;
	private ObdData obd;
	private Counter counter;


	/**
	 * Get a time-stamp.
	 * 
	 * @return a time-stamp of metadata that was sampled
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Set a time-stamp.
	 * 
	 * @param timestamp
	 *            a time-stamp of metadata that was sampled.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Set a GPS information.
	 * 
	 * @param gps
	 *            The GPS information.
	 */
	public void setGps(GpsData gps) {
		this.gps = gps;
	}

	/**
	 * Set a OBD information.
	 * 
	 * @param obd
	 *            The OBD information.
	 */
	public void setObd(ObdData obd) {
		this.obd = obd;
	}

	/**
	 * Set a counter information.
	 * 
	 * @param counter
	 *            The counter information.
	 */
	public void setCounter(Counter counter) {
		this.counter = counter;
	}

	/**
	 * Get a counter information.
	 * 
	 * @return a counter information
	 */
	public Counter getCounter() {
		return counter;
	}

	/**
	 * Get a GPS information.
	 * 
	 * @return a GPS information
	 */
	public GpsData getGps() {
		return gps;
	}

	/**
	 * Get a OBD information.
	 * 
	 * @return a OBD information
	 */
	public ObdData getObd() {
		return obd;
	}
}
