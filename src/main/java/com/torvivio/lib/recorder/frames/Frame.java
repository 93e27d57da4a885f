/*
 * Holds one encoded video unit with its presentation time, key-frame flag, optional metadata
 * sample and a one-way mark flag. The data array is kept as given and getData returns that same
 * array. size is not the byte length: SegmentBuilder sets it to the time gap since the previous
 * frame times 90, and FrameSegment sums it.
 */
package com.torvivio.lib.recorder.frames;

import com.torvivio.lib.metadata.MediaSample;

public class Frame {
    /**
     * Wall-clock time at construction; SegmentBuilder stamps a new segment with its key frame's
     * value.
     */
    private final long createdAt = System.currentTimeMillis();
    private final byte[] data;
    private final boolean keyFrame;
    private long presentationTime;
    private boolean marked;
    private int size;
    private final MediaSample sample;

    public Frame(byte[] data, long pts) {
        this.data = data;
        this.presentationTime = pts;
        this.keyFrame = false;
        this.sample = null;
    }

    public Frame(final byte[] data, final long pts, final boolean keyFrame, MediaSample sample) {
        this.data = data;
        this.presentationTime = pts;
        this.keyFrame = keyFrame;
        this.sample = sample;
    }

    /**
     * @return the createdAt
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * @param size the size to set
     */
    public void setSize(final int size) {
        this.size = size;
    }

    /**
     * @param newTimestamp
     */
    public void setPresentationTime(final long newTimestamp) {
        this.presentationTime = newTimestamp;
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public long getPresentationTime() {
        return presentationTime;
    }

    public int getSize() {
        return this.size;
    }

    public void mark() {
        marked = true;
    }

    public boolean isMarked() {
        return marked;
    }

    public MediaSample getSample() {
        return sample;
    }
}
