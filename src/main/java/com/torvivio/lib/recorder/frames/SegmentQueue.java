/*
 * Concurrent FIFO of segments that SegmentBuilder fills as it closes them.
 */
package com.torvivio.lib.recorder.frames;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SegmentQueue extends ConcurrentLinkedQueue<FrameSegment> {
}
