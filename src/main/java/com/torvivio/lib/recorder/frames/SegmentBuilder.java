/*
 * Turns H.264 NAL units into FrameSegments: only IDR and non-IDR slices become Frames, optionally
 * pass through the DelayCompensator, and each IDR frame closes the open segment and starts a new
 * one. Each closed segment goes to pending and, while emitSegments is true, to output too, as one
 * shared object. Frames arriving before the first IDR, or after a flush until the next IDR, are
 * dropped.
 */
package com.torvivio.lib.recorder.frames;

import com.torvivio.lib.metadata.MediaSample;
import com.torvivio.lib.metadata.MetadataSource;
import com.torvivio.lib.optimus.compensation.DelayCompensator;

public class SegmentBuilder {
    private final SegmentQueue outputSegments;
    private final SegmentQueue pendingSegments;
    private final DelayCompensator frameSink;
    private final int idrNalType = 0x05;
    private final int sliceNalType = 0x01;
    private MetadataSource sampleSource;
    private FrameSegment currentSegment;
    private boolean keyFramePending = false;
    private boolean stopped = false;
    private boolean emitSegments = true;
    private long lastTimestamp;

    public SegmentBuilder(SegmentQueue output, SegmentQueue pending, DelayCompensator frameSink) {
        this.frameSink = frameSink;
        this.outputSegments = output;
        this.pendingSegments = pending;
    }

    public void setSampleSource(MetadataSource sampleSource) {
        this.sampleSource = sampleSource;
    }

    private void appendFrame(Frame frame) {
        if (stopped) {
            return;
        }

        // a key frame closes the current segment and opens a new one
        if (frame.isKeyFrame()) {
            if (currentSegment != null) {
                if (emitSegments) {
                    outputSegments.add(currentSegment);
                }

                pendingSegments.add(currentSegment);
            }
            currentSegment = new FrameSegment(frame.getCreatedAt());
        }

        if (currentSegment != null) {
            // The int cast comes before the multiply, so a gap of 40 gives size 3600; without a
            // sink the first NAL seeds lastTimestamp with its own time, so the first frame's gap
            // is 0.
            frame.setSize((int) (frame.getPresentationTime() - lastTimestamp) * 90);
            lastTimestamp = frame.getPresentationTime();
            currentSegment.addFrame(frame);
        }
    }

    private void drainFrames() {
        Frame frame;
        while ((frame = frameSink.pollFrame()) != null) {
            appendFrame(frame);
        }
    }

    public void requestKeyFrame() {
        this.keyFramePending = true;
    }

    public void onNalUnit(byte[] data, long timestamp) {
        // The NAL header byte follows a four-byte start code, so data must hold at least five
        // bytes; its low five bits give the type.
        final int nalType = data[4] & 0x1f;
        if (sliceNalType == nalType || idrNalType == nalType) {
            MediaSample sample = null;
            if (idrNalType == nalType && sampleSource != null) {
                sample = sampleSource.snapshot();
            }

            Frame frame = new Frame(data, timestamp, idrNalType == nalType, sample);
            // The mark lands on the next slice or IDR frame, whether or not it is a key frame.
            if (keyFramePending) {
                keyFramePending = false;
                frame.mark();
            }

            if (frameSink != null) {
                frameSink.pushFrame(frame);
                drainFrames();
            } else {
                if (lastTimestamp == 0L) {
                    lastTimestamp = timestamp;
                }
                appendFrame(frame);
            }
        }
    }

    /**
     * The sink is drained before reset so frames it still returns join the last segment; with no
     * open segment an empty closed one stamped 0 is still emitted.
     */
    public void flush() {
        if (frameSink != null) {
            frameSink.clearCompensation();
            drainFrames();
            frameSink.reset();
        }

        if (currentSegment == null) {
            currentSegment = new FrameSegment(0);
        }
        currentSegment.close();
        currentSegment.clearMarker();
        outputSegments.add(currentSegment);
        pendingSegments.add(currentSegment);
        currentSegment = null;
    }

}
