/*
 * Keeps the wall-clock intervals between successive recordTimestamp calls and their running sum,
 * so callers can read the count and total duration, walk the intervals oldest first and drop from
 * the oldest end. The first call only stores a time.
 */
package com.torvivio.lib.optimus.compensation;

import java.util.Iterator;
import java.util.LinkedList;

public class TimestampWindow {
	
	private long lastTimestamp;
	private LinkedList intervals = new LinkedList();
	private int totalMillis;
	
	public void recordTimestamp() {
		int durationMillis = 0;
		long timestamp = System.currentTimeMillis();
		
		// lastTimestamp is 0 only before the first call, so that call adds no interval and leaves
		// the total at 0.
		if (lastTimestamp != 0) {
			durationMillis = (int) (timestamp - lastTimestamp);
			intervals.add(durationMillis);			
		}
		
		lastTimestamp = timestamp;
		totalMillis += durationMillis;
	}
	
	public void removeOldest() {
		if (0 < intervals.size()) {
			totalMillis -= ((Integer)intervals.poll()).intValue();
		}
		
		if (0 > totalMillis) {
			totalMillis = 0;
			intervals.clear();
		}
	}
	
	public int getCount() {
		return intervals.size();
	}
	
	public int getTotalDuration() {
		return totalMillis;
	}
	
	public Iterator getIterator() {
		return intervals != null ? intervals.iterator() : null;
	}
	
	public void release() {
		intervals.clear();
		intervals = null;
	}
}
