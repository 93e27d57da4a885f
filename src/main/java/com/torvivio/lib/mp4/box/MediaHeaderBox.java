/*
 * Holds an mdhd box's times, timescale, duration and language, either filled by parse or created
 * for a MediaBox with a given timescale. toBytes writes the 32-bit field layout whatever version
 * was parsed. The owning MediaBox sets the duration before serializing, and finish adds this box's
 * size to that MediaBox.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;
import com.torvivio.lib.mp4.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaHeaderBox extends FullBox
{
    private long modificationTime;
    private int duration;
    private int preDefined;
    private long creationTime;
    private long timescale;
    private MediaBox mediaBox;
    private int language;

    /**
     * Leaves mediaBox null, so finish does nothing, and leaves the size at the FullBox's 12 bytes.
     */
    public MediaHeaderBox()
    {
        super("mdhd", 0, 0);
        creationTime = 0L;
        modificationTime = 0L;
        language = 0;
        preDefined = 0;
    }

    public MediaHeaderBox(MediaBox mediaBox, int timescale)
    {
        super("mdhd", 0, 0);
        creationTime = 0L;
        modificationTime = 0L;
        language = 0;
        preDefined = 0;
        this.mediaBox = mediaBox;
        this.timescale = timescale;
        // 32 = the 12-byte FullBox header + four 4-byte fields + two 2-byte fields, matching what
        // toBytes writes.
        setSize(32);
    }

    public void parse(ByteBuffer in)
    {
        parseHeader(in);
        // Version 1 holds the times and duration in 64 bits, version 0 in 32 bits.
        if(getVersion() != 1)
        {
            creationTime = ByteReader.readUInt32(in);
            modificationTime = ByteReader.readUInt32(in);
            timescale = ByteReader.readUInt32(in);
            duration = (int)ByteReader.readUInt32(in);
        }
        else
        {
            creationTime = ByteReader.readUInt64(in);
            modificationTime = ByteReader.readUInt64(in);
            timescale = ByteReader.readUInt32(in);
            // The 64-bit duration is narrowed to int, so only its low 32 bits are kept.
            duration = (int)ByteReader.readUInt64(in);
        }
        language = ByteReader.readUInt16(in);
        // Skips the 16-bit pre_defined field, leaving the buffer positioned past this box's
        // fields.
        ByteReader.readUInt16(in);
    }

    public byte[] toBytes()
        throws IOException
    {
        BigEndianWriter out = new BigEndianWriter();
        out.write(super.toBytes());
        out.writeInt(creationTime);
        out.writeInt(modificationTime);
        out.writeInt(timescale);
        out.writeInt(duration);
        out.writeShort(language);
        out.writeShort(preDefined);
        return out.toByteArray();
    }

    public void finish()
    {
        if(mediaBox != null)
            mediaBox.growSize(getSize());
    }

    public void setDuration(int duration)
    {
        this.duration = duration;
    }

    public long getTimescale()
    {
        return timescale;
    }

    public int getDuration()
    {
        return duration;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }
}
