/*
 * Told when a reader thread connects, fails with a numeric code, or ends.
 */
package com.torvivio.optimus.blackbox;

public interface VideoReaderListener {
	public void onStarted();
	public void onError(int reason);
	public void onStopped();
}
