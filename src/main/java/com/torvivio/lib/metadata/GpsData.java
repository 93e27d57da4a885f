package com.torvivio.lib.metadata;

/**
 * A GPS sample.
 */
public class GpsData {
	/**
	 * Longitude and latitude hold degrees times 1E6, so 37.123456 becomes 37123456.
	 */
	private int longitude;
	private int latitude;
	/**
	 * Accuracy and bearing are whole numbers truncated from the platform floats.
	 */
	private int accuracy;
	private int bearing;
	/**
	 * In km/h when built by MetadataSource, truncated to a whole number.
	 */
	private int speed;

	/**
	 * Get a value of longitude.
	 * 
	 * @return a value of longitude
	 */
	public int getLongitude() {
		return longitude;
	}

	/**
	 * Set a value of longitude.
	 * 
	 * @param longitude
	 *            a value of longitude
	 */
	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}

	/**
	 * Get a value of latitude.
	 * 
	 * @return a value of latitude
	 */
	public int getLatitude() {
		return latitude;
	}

	/**
	 * Set a value of latitude.
	 * 
	 * @param latitude
	 *            a value of latitude
	 */
	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	/**
	 * Get a value of accuracy.
	 * 
	 * @return a value of accuracy
	 */
	public int getAccuracy() {
		return accuracy;
	}

	/**
	 * Set a value of accuracy.
	 * 
	 * @param accuracy
	 *            a value of accuracy
	 */
	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * Get a value of bearing.
	 * 
	 * @return a value of bearing
	 */
	public int getBearing() {
		return bearing;
	}

	/**
	 * Set a value of bearing.
	 * 
	 * @param bearing
	 *            a value of bearing.
	 */
	public void setBearing(int bearing) {
		this.bearing = bearing;
	}

	/**
	 * Get a value of speed.
	 * 
	 * @return a value of speed.
	 */
	public int getSpeed() {
		return speed;
	}

	/**
	 * Set a value of speed.
	 * 
	 * @param speed
	 *            a value of speed.
	 */
	public void setSpeed(int speed) {
		this.speed = speed;
	}
}
