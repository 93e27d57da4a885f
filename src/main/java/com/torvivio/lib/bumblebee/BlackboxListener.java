package com.torvivio.lib.bumblebee;

/**
 * Recording state reported by the ServiceHandler to the controller; each call carries the file path.
 */
public interface BlackboxListener {
	void onStarted(String result);

	void onStopped(String result);

	/**
	 * Receives the path the event file was moved to, not the path it was recorded under.
	 */
	void onEventExtracted(String result);
}
