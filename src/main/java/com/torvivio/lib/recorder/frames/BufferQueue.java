/*
 * Untyped concurrent queue of chunks; BufferPool casts what it polls to PacketBuffer.
 */
package com.torvivio.lib.recorder.frames;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BufferQueue extends ConcurrentLinkedQueue {
}
