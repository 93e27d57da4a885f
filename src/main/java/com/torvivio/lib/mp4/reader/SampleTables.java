/*
 * Collects the raw sample tables of each track in arrays indexed by track slot, with slots given
 * in the order hdlr boxes announce tracks. Every setter writes to the newest slot, trackCount - 1,
 * so a track's tables must arrive after its hdlr; before any track exists they do nothing. The
 * getters take isVideo and read the slot recorded for the video or the audio track; when that
 * track is absent the slot is -1 and the array access throws ArrayIndexOutOfBoundsException.
 */
package com.torvivio.lib.mp4.reader;

import java.util.Arrays;
import java.util.List;

class SampleTables {
	
	final Mp4Reader reader;

	private Object[] sampleTimes;
	private Object[] sampleToChunk;
	private Object[] chunkOffsets;
	private Object[] sampleSizes;

	private byte[][] sampleDescriptionBytes;
	private int[] timescales;
	private List keyframes;
	private int videoTrack;
	private int audioTrack;
	private int trackCount;
	private int sampleCount;
	private int fixedSampleSize;

	SampleTables(Mp4Reader reader) {
		this.reader = reader;
		videoTrack = -1;
		audioTrack = -1;
		trackCount = 0;
		sampleTimes = new Object[2];
		sampleToChunk = new Object[2];
		chunkOffsets = new Object[2];
		sampleSizes = new Object[2];
		sampleDescriptionBytes = new byte[2][];
		timescales = new int[2];
	}

	int getTimescale(boolean isVideo) {
		return (isVideo) ? timescales[videoTrack] : timescales[audioTrack];
	}

	/**
	 * All six arrays grow together, doubling, so one slot number stays valid in each; a third
	 * track with capacity 2 grows them to 4.
	 */
	private void ensureTrackCapacity() {
		if (trackCount < timescales.length) {
			return;
		}
		int n = timescales.length * 2;
		sampleTimes = Arrays.copyOf(sampleTimes, n);
		sampleToChunk = Arrays.copyOf(sampleToChunk, n);
		chunkOffsets = Arrays.copyOf(chunkOffsets, n);
		sampleSizes = Arrays.copyOf(sampleSizes, n);
		sampleDescriptionBytes = Arrays.copyOf(sampleDescriptionBytes, n);
		timescales = Arrays.copyOf(timescales, n);
	}

	void addVideoTrack() {
		ensureTrackCapacity();
		// A later video track replaces the recorded slot, so the last one announced is the one
		// read.
		videoTrack = trackCount++;
	}

	void setTimescale(int timescale) {
		if (trackCount == 0) {
			return;
		}
		timescales[trackCount - 1] = timescale;
	}

	void setSampleSizeInfo(int sampleSize, int sampleCount) {
		// The fixed size is read for the audio track alone.
		if (trackCount == 0 || trackCount - 1 != audioTrack) {
			return;
		}
		// Single fields rather than per-slot entries, so they describe one audio track only.
		fixedSampleSize = sampleSize;
		this.sampleCount = sampleCount;
	}

	void setSampleTimes(List theSampleTimes) {
		if (trackCount == 0) {
			return;
		}
		sampleTimes[trackCount - 1] = theSampleTimes;
	}

	void setSampleDescription(byte[] sampleDescription) {
		if (trackCount == 0) {
			return;
		}
		sampleDescriptionBytes[trackCount - 1] = sampleDescription;
	}

	void addAudioTrack() {
		ensureTrackCapacity();
		audioTrack = trackCount++;
	}

	/**
	 * The slot is taken but not recorded, so tables stored in it are never read by any getter.
	 */
	void addOtherTrack() {
		ensureTrackCapacity();
		trackCount++;
	}

	void setSampleToChunk(List theSampleToChunk) {
		if (trackCount == 0) {
			return;
		}
		sampleToChunk[trackCount - 1] = theSampleToChunk;
	}

	List getSampleTimes(boolean isVideo) {
		return (List) ((isVideo) ? sampleTimes[videoTrack] : sampleTimes[audioTrack]);
	}

	boolean hasVideoTrack() {
		return videoTrack >= 0;
	}

	void setChunkOffsets(List theChunkOffsets) {
		if (trackCount == 0) {
			return;
		}
		chunkOffsets[trackCount - 1] = theChunkOffsets;
	}

	List getSampleToChunk(boolean isVideo) {
		return (List) ((isVideo) ? sampleToChunk[videoTrack] : sampleToChunk[audioTrack]);
	}

	boolean hasAudioTrack() {
		return audioTrack >= 0;
	}

	void setSampleSizes(List theSampleSizes) {
		if (trackCount == 0) {
			return;
		}
		sampleSizes[trackCount - 1] = theSampleSizes;
	}

	List getChunkOffsets(boolean isVideo) {
		return (List) ((isVideo) ? chunkOffsets[videoTrack] : chunkOffsets[audioTrack]);
	}

	List getKeyframes() {
		return keyframes;
	}

	/**
	 * One list for the whole file, so each stss box replaces the one stored before it.
	 */
	void setKeyframes(List theKeyframes) {
		keyframes = theKeyframes;
	}

	List getSampleSizes(boolean isVideo) {
		return (List) ((isVideo) ? sampleSizes[videoTrack] : sampleSizes[audioTrack]);
	}

	int getFixedSampleSize() {
		return fixedSampleSize;
	}

	byte[] getSampleDescription(boolean isVideo) {
		return (isVideo) ? sampleDescriptionBytes[videoTrack] : sampleDescriptionBytes[audioTrack];
	}
}
