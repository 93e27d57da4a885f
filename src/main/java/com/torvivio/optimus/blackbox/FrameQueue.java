/*
 * Concurrent queue of frame groups that reader threads append to.
 */
package com.torvivio.optimus.blackbox;

import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("serial")
public class FrameQueue extends ConcurrentLinkedQueue<FrameGroup> {
}
