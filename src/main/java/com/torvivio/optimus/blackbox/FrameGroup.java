/*
 * A list of access units kept as one group, timed from the moment it is constructed.
 * computeDuration stores the milliseconds elapsed since then, cast to int. Two flags mark a
 * requested key frame and the final group of a stream.
 */
package com.torvivio.optimus.blackbox;

import java.util.LinkedList;

@SuppressWarnings("serial")
public class FrameGroup extends LinkedList<AccessUnit> {
	
	private int duration;
	private boolean keyRequested;
	private boolean last = false;
	
	private long startTime;
	
	public FrameGroup() {
		startTime = System.currentTimeMillis();
	}

	public void computeDuration() {
		// For example, a group created at 1000 ms and computed at 3500 ms gets a duration of 2500.
		duration = (int) (System.currentTimeMillis() - startTime);
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setKeyRequested(boolean keyRequested) {
		this.keyRequested = keyRequested;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setLast(boolean last) {
		this.last = last;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public boolean isKeyRequested() {
		return keyRequested;
	}
	
	public boolean isLast() {
		return last;
	}
}
