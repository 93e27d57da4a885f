/*
 * Concurrent FIFO of frames, adding nothing to ConcurrentLinkedQueue.
 */
package com.torvivio.lib.recorder.frames;

import java.util.concurrent.ConcurrentLinkedQueue;

public class FrameQueue extends ConcurrentLinkedQueue<Frame> {
}
