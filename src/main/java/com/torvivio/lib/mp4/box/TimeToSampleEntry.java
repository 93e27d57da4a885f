/*
 * Immutable run of sampleCount samples that each last sampleDelta; owner keeps the box that
 * created it.
 */
package com.torvivio.lib.mp4.box;

public class TimeToSampleEntry {

	final TimeToSampleBox owner;
	private final int sampleCount;
	private final int sampleDelta;
	
	public TimeToSampleEntry(TimeToSampleBox parent, int sampleCount, int sampleDelta) {
		this.owner = parent;
		this.sampleCount = sampleCount;
		this.sampleDelta = sampleDelta;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public int getSampleDelta() {
		return sampleDelta;
	}
}
