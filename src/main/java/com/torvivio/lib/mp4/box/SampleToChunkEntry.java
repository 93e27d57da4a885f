package com.torvivio.lib.mp4.box;

/**
 * One run of the sample-to-chunk table: from firstChunk on, each chunk holds samplesPerChunk samples.
 */
public class SampleToChunkEntry {

	/**
	 * Chunk numbers here start at 1, as in the MP4 format. A run lasts until the next entry's
	 * firstChunk.
	 */
	private final long firstChunk;
	private final long samplesPerChunk;
	/**
	 * Index into the sample description table, which is also 1-based.
	 */
	private final long sampleDescriptionIndex;
	
	public SampleToChunkEntry(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex) {
		this.firstChunk = firstChunk;
		this.samplesPerChunk = samplesPerChunk;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
	}

	public long getFirstChunk() {
		return firstChunk;
	}

	public long getSamplesPerChunk() {
		return samplesPerChunk;
	}

	public long getSampleDescriptionIndex() {
		return sampleDescriptionIndex;
	}
}
