/*
 * Single callback that MotionMonitor calls, with no arguments, for each accelerometer reading its
 * ShakeFilter reports as not still.
 */
package com.torvivio.lib.motion;

public interface MotionListener {
	void onMotionDetected();
}
