/*
 * Decides whether an accelerometer reading is still by comparing each axis with the previous
 * reading. isStill stores every reading as the next baseline. The first reading after reset
 * (lastTimestamp 0) is always still, and so is a reading whose timestamp is not later than the
 * last one. setSensitivity maps stages 0 to 5 onto the per-axis threshold, with higher stages
 * giving lower thresholds.
 */
package com.torvivio.lib.motion;

import android.hardware.SensorEvent;

public class ShakeFilter {
	private long lastTimestamp;
	/**
	 * The default of 10 sits between stages 2 and 3 and stays until setSensitivity picks a stage.
	 */
	private float threshold = 10;
	private float currentX = 0;
	private float currentY = 0;
	private float currentZ = 0;
	private float previousX = 0;
	private float previousY = 0;
	private float previousZ = 0;
	
	@SuppressWarnings("unused")
	private float vectorA[] = new float[3];
	@SuppressWarnings("unused")
	private float vectorB[] = new float[3];
	@SuppressWarnings("unused")
	private float vectorC[] = new float[3];
	
	public void reset() {
		lastTimestamp = 0;
		currentX = currentY = currentZ = previousX = previousY = previousZ = 0;
		vectorA[0] = vectorA[1] = vectorA[2] = 0;
		vectorB[0] = vectorB[1] = vectorB[2] = 0;
		vectorC[0] = vectorC[1] = vectorC[2] = 0;
	}
	
	public void setSensitivity(int stage) {
		switch (stage) {
		case 0:
			threshold = 16;
			break;
			
		case 1:
			threshold = 13;
			break;
			
		case 2:
			threshold = 11;
			break;

		case 3:
			threshold = 9;
			break;
			
		case 4:
			threshold = 6;
			break;
			
		case 5:
			// No finite change exceeds Float.MAX_VALUE, so stage 5 never reports motion.
			threshold = Float.MAX_VALUE;
			break;	
			
		// Stages outside 0 to 5 keep the current threshold.
		default:
			break;
		}
	}
	
	// Returns false when any axis changed by more than the threshold since the previous reading
	public boolean isStill(SensorEvent event) {
		boolean isStill = true;
		
		final long timestamp = event.timestamp;
		currentX = event.values[0];
		currentY = event.values[1];
		currentZ = event.values[2];
		
		if (lastTimestamp != 0) {
			final long interval = (timestamp - lastTimestamp);
			if (interval > 0) {
				final float diffX = Math.abs(currentX - previousX);
				final float diffY = Math.abs(currentY - previousY);
				final float diffZ = Math.abs(currentZ - previousZ);
				
				// One axis is enough. Example: with threshold 9 (stage 3), a previous X of 0.5 and
				// a current X of 10.0 give diffX 9.5 > 9, so the reading is not still.
				if (diffX > threshold || diffY > threshold || diffZ > threshold) {
					isStill = false;
				}
			}
		}
		
		previousX = currentX;
		previousY = currentY;
		previousZ = currentZ;
		lastTimestamp = timestamp;
		
		return isStill;
	}
}
