/*
 * Per-track lookup tables filled once by Mp4Reader.buildSampleIndexes: element i of timestamps,
 * sampleOffsets and sampleSizes all describe sample i, while syncSamples holds 1-based sample
 * numbers. fixedSampleSize starts at -1, meaning no fixed size.
 */
package com.torvivio.lib.mp4.reader;

import java.util.List;

class SampleIndex {
	final Mp4Reader reader;
	private int fixedSampleSize;
	private List syncSamples;
	private List sampleOffsets;
	private List sampleSizes;
	private List timestamps;

	SampleIndex(Mp4Reader reader) {
		this.reader = reader;
		fixedSampleSize = -1;
	}

	List getTimestamps() {
		return timestamps;
	}

	void setFixedSampleSize(int theSampleSize) {
		fixedSampleSize = theSampleSize;
	}

	void setTimestamps(List theTimestamps) {
		timestamps = theTimestamps;
	}

	List getSampleSizes() {
		return sampleSizes;
	}

	void setSampleSizes(List theSampleSizes) {
		sampleSizes = theSampleSizes;
	}

	List getSampleOffsets() {
		return sampleOffsets;
	}

	void setSampleOffsets(List theSampleOffsets) {
		sampleOffsets = theSampleOffsets;
	}

	List getSyncSamples() {
		return syncSamples;
	}

	void setSyncSamples(List theSyncSamples) {
		syncSamples = theSyncSamples;
	}

	int getFixedSampleSize() {
		return fixedSampleSize;
	}
}
