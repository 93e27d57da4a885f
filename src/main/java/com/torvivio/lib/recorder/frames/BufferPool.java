/*
 * Packs packets into chunks of at most 50 and publishes each closed chunk to both queues, so write
 * and read consumers take the same PacketBuffer object.
 */
package com.torvivio.lib.recorder.frames;

import java.util.Iterator;

public class BufferPool {
    private final BufferQueue writeQueue = new BufferQueue();
    private final BufferQueue readQueue = new BufferQueue();
    private final int buffersPerChunk = 50;
    private int pendingCount = 0;
    private PacketBuffer currentBuffer;

    public BufferPool() {
    }

    public PacketBuffer takeWriteBuffer() {
        return (PacketBuffer) writeQueue.poll();
    }

    /**
     * bufferCapacity sizes only a new chunk, capacity times 50 bytes, so 188 gives 9400; a packet
     * must fit in an empty chunk or the retry below fails again.
     */
    public void writeBytes(byte[] buffer, int bufferCapacity) {
        if (currentBuffer == null) {
            currentBuffer = new PacketBuffer(bufferCapacity, buffersPerChunk);
        }

        // A packet that no longer fits closes the chunk early and goes into a new one.
        final boolean appended = currentBuffer.append(buffer);

        // a full chunk is handed to both queues
        if (!appended || currentBuffer.getPacketCount() >= buffersPerChunk) {
            writeQueue.add(currentBuffer);
            readQueue.add(currentBuffer);
            currentBuffer = null;
        }
        if (!appended) {
            writeBytes(buffer, bufferCapacity);
        }
    }

    public PacketBuffer takeReadBuffer() {
        return (PacketBuffer) readQueue.poll();
    }

    /**
     * Walks the read queue without removing any chunk.
     */
    public Iterator iterateRead() {
        return readQueue.iterator();
    }

}
