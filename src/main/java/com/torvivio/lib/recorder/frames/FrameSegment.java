/*
 * Ordered frames from one key frame to the next, keeping a running sum of frame sizes and whether
 * any frame was marked.
 */
package com.torvivio.lib.recorder.frames;

import java.util.LinkedList;

public class FrameSegment extends LinkedList<Frame> {
    private long timestamp;
    private int totalTicks;
    private boolean closed = false;
    private boolean hasMarker;

    public FrameSegment(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean addFrame(Frame frame) {
        totalTicks += frame.getSize();
        if (frame.isMarked()) {
            hasMarker = true;
        }
        return super.add(frame);
    }

    /**
     * Overridden so frames added through the List API also update the sum and the marker flag.
     */
    @Override
    public boolean add(Frame frame) {
        return addFrame(frame);
    }

    /**
     * Integer division of the summed sizes by 90: two frames of 3600 sum to 7200 and return 80.
     */
    public int getDurationSeconds() {
        return totalTicks / 90;
    }

    public void close() {
        closed = true;
    }

    public void clearMarker() {
        hasMarker = false;
    }

    public boolean hasMarkerFlag() {
        return hasMarker;
    }

    public boolean isClosed() {
        return closed;
    }

}
