package com.torvivio.lib.optimus.compensation;

import com.torvivio.lib.recording.RecordingConfig;
import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.recorder.frames.Frame;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Helper class used to measure frame invocation intervals and compensating if they are recorded 
 * not timely.
 *
 */
public class DelayCompensator {
	
	private int timestampStep;
	private int frameRate;
	private boolean warmingUp;
	private boolean compensating;
	private long nextTimestamp;
	private LinkedList queue;
	private TimestampWindow timestamps;
	
	public DelayCompensator(int frameRate) {
		this.frameRate = frameRate;
		queue = new LinkedList();
		timestamps = new TimestampWindow();
	}
	
	// picks the timestamp step from the average interval between recorded frames
	private int computeDelay(int durationMillis, int count) {
		// Average milliseconds between pushed frames, e.g. 3000 ms over 60 intervals gives 50.
		float averageInterval = durationMillis / (float)count;
		
		if (frameRate == 30) {
			if (86.665794f < averageInterval) {
				timestampStep = 9000;
			} else if (39.999603f < averageInterval) {
				timestampStep = 6000;
			} else {
				timestampStep = 3000;
			}				
		} else if (frameRate == 24) {
			if (108.33289f < averageInterval) {
				timestampStep = 11250;
			} else if (49.999203f < averageInterval) {
				timestampStep = 7500;
			} else {
				timestampStep = 3750;
			}
			
		} else if (frameRate == 20) {
			if (65 < averageInterval) {				
				timestampStep = 9000;
			} else {
				timestampStep = 4500;
			}
			
		} else {							// default		
			// Integer division happens before the cast, e.g. frameRate 25 gives 3600 rather than
			// 3600.0, and frameRate 0 throws.
			float baseStep = (float) (90000/frameRate);
			// A rate more than 1.2 times the base step switches to a step 1.4 times larger, e.g.
			// 3600 becomes 5040.
			if ((1.2f * baseStep) < averageInterval) {
				timestampStep = (int)(baseStep * 1.4f); 
			} else { 
				timestampStep = (int)(baseStep);
			}
		}
		
		// The chosen step is stored in timestampStep; the returned value is always 0.
		return 0;
	}
	
	// drops the oldest intervals while the remaining ones still cover the minimum interval
	private void trimOldIntervals() {
		Iterator iterator = timestamps.getIterator();
		int totalDuration = timestamps.getTotalDuration();
		int lastingDuration = 0;
		int trimCount = 0;
	
		Integer intervalMillis;
		while (iterator.hasNext()) {
			intervalMillis = (Integer)iterator.next();
			lastingDuration += intervalMillis.intValue();
			if (totalDuration - lastingDuration > RecordingConfig.MIN_INTERVAL_MS) {
				trimCount++;
			} else {
				break;
			}
		}
		
		while (trimCount-- > 0) {
			timestamps.removeOldest();
		}
	}
	
	public Frame pollFrame() {
		Frame frame = null;
		// While compensating, no frame is handed out and the queue keeps growing until pushFrame
		// clears the flag.
		if (!compensating) {
			frame = (Frame) queue.poll();
			if (frame != null) {	// update timestamp
				// The step is in 90 kHz ticks; the frame gets milliseconds, as SegmentBuilder expects.
				frame.setPresentationTime(nextTimestamp / 90);
				// Presentation times advance by the current step, not by the real capture time.
				nextTimestamp += timestampStep;
			}
		} 
		return frame;
	}
	
	public void pushFrame(Frame newFrame) {
		queue.add(newFrame);
		timestamps.recordTimestamp();

		// No step is computed until the window first covers MIN_INTERVAL_MS.
		if (warmingUp) {
			if (RecordingConfig.MIN_INTERVAL_MS <= timestamps.getTotalDuration()) {
				computeDelay(timestamps.getTotalDuration(), timestamps.getCount());
				warmingUp = false;
				compensating = false;
			}
		} else {
			trimOldIntervals();
			// After trimming, a window shorter than the minimum holds frames back instead of
			// timing them.
			if (RecordingConfig.MIN_INTERVAL_MS > timestamps.getTotalDuration()) {
				compensating = true;
			} else {
				computeDelay(timestamps.getTotalDuration(), timestamps.getCount());
				compensating = false;
			}
		}
		
		if (compensating) {
			Logger.info("Compensation", "timestamp count = " + timestamps.getCount() + " duration = " + timestamps.getTotalDuration());
		}
	}

	public void clearCompensation() {
		compensating = false;
	}
	
	public void reset() {
		// The released window is replaced, so the compensator can be pushed to again.
		queue.clear();
		timestamps.release();
		timestamps = new TimestampWindow();
	}
}
