package com.torvivio.lib.recorder.frames;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Fixed-size byte store for packets; its reported size is an estimate, not the bytes held.
 */
public class PacketBuffer {
    private final long createdAt = System.currentTimeMillis();
    private final ByteBuffer buffer;
    private final int capacity;
    private int packetCount;
    private int estimatedSize;

    public PacketBuffer(int capacity, int maxPacketCount) {
        // Room for capacity bytes per packet times maxPacketCount; 188 and 50 give 9400 bytes.
        buffer = ByteBuffer.allocate(capacity * maxPacketCount);
        this.capacity = capacity;
    }

    /**
     * @return the size
     */
    public int getSize() {
        return estimatedSize;
    }

    /**
     * @param pes the packet bytes to append
     * @return false if the buffer has no room left
     */
    public boolean append(byte[] pes) {
        try {
            buffer.put(pes);
            // each packet counts as a fixed 20 bytes
            estimatedSize += 20;
            packetCount++;
            return true;
        } catch (BufferOverflowException ex) {
            // When a put does not fit, no bytes are written and the counters stay as they were.
            return false;
        }
    }

    /**
     * @return the capacity
     */
    public int getCapacity() {
        return capacity;
    }

    /**
     * @return the packetCount
     */
    public int getPacketCount() {
        return packetCount;
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        // Returns capacity bytes for each packet held, the length the writers record for the
        // chunk; once the chunk is full that is the whole backing array.
        return Arrays.copyOf(buffer.array(), capacity * packetCount);
    }

}
