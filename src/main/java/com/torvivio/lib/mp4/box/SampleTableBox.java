/*
 * Builds an stbl box for one track by feeding each child table as samples arrive. Samples come one
 * at a time through addSample or addSyncSample, or in runs through addSampleRun. The first sample
 * after a chunk closes records that chunk's file offset, and endChunk or finish turns the pending
 * count into a sample-to-chunk entry. finish then lets every child add its size here and passes
 * the total to the media information box.
 */
package com.torvivio.lib.mp4.box;

import com.torvivio.lib.bytes.BigEndianWriter;

import java.io.IOException;

public class SampleTableBox extends Box

{
    private final SampleDescriptionBox sampleDescription;
    private final TimeToSampleBox timeToSample;
    private final SampleSizeBox sampleSizes;
    private final SampleToChunkBox sampleToChunk;
    private final ChunkOffsetBox chunkOffsets;
    private SyncSampleBox syncSamples;
    private MediaInformationBox mediaInformation;
    private int sampleCount;
    private int chunkCount;
    private int pendingSamples;

    public SampleTableBox(MediaInformationBox mediaInformation)
    {
        super("stbl");
        syncSamples = null;
        chunkCount = 0;
        pendingSamples = 0;
        this.mediaInformation = mediaInformation;
        // mediaInformation is assigned before the children are built because the sample
        // description box reaches the track through getTrack while it is being constructed.
        sampleDescription = new SampleDescriptionBox(this);
        timeToSample = new TimeToSampleBox(this);
        sampleSizes = new SampleSizeBox(this);
        sampleToChunk = new SampleToChunkBox(this);
        chunkOffsets = new ChunkOffsetBox(this);
        // Track one gets a sync sample table; every other track instead gets a time-to-sample
        // delta of 160.
        if(mediaInformation != null && mediaInformation.getTrack().isTrackOne())
            syncSamples = new SyncSampleBox(this);
        else
            timeToSample.setDelta(160);
        sampleCount = 0;
        chunkCount = 0;
        pendingSamples = 0;
    }

    public void addSampleRun(int sampleSize, int sampleCount, int fileOffset)
    {
        // A run that starts a new chunk records its offset. The first run also sets a constant
        // sample size, which switches the size table to its constant form.
        if(pendingSamples == 0)
            chunkOffsets.addOffset(fileOffset);
        pendingSamples += sampleCount;
        timeToSample.addCount(sampleCount);
        sampleSizes.addSamples(sampleCount);
        if(sampleSizes.getSampleSize() == 0)
            sampleSizes.setSampleSize(sampleSize);
    }

    public void addSample(long timestamp, int sampleSize, int fileOffset)
    {
        sampleCount++;
        pendingSamples++;
        if(pendingSamples == 1)
            chunkOffsets.addOffset(fileOffset);
        timeToSample.addSample(timestamp);
        sampleSizes.addSample(sampleSize);
    }

    public void addSyncSample(boolean sync, long timestamp, int sampleSize, int fileOffset)
    {
        addSample(timestamp, sampleSize, fileOffset);
        // sampleCount now holds the 1-based number of the sample just added, which is the value
        // the sync table records.
        if(sync && syncSamples != null)
            syncSamples.addSample(sampleCount);
    }

    public byte[] toBytes()
        throws IOException
    {
        BigEndianWriter out = new BigEndianWriter();
        out.write(super.toBytes());
        out.write(sampleDescription.toBytes());
        out.write(timeToSample.toBytes());
        out.write(sampleSizes.toBytes());
        out.write(sampleToChunk.toBytes());
        out.write(chunkOffsets.toBytes());
        if(syncSamples != null)
            out.write(syncSamples.toBytes());
        return out.toByteArray();
    }

    public void finish()
    {
        sampleDescription.finish();
        timeToSample.finish();
        sampleSizes.finish();
        // A chunk still open at the end is closed here, before the sample-to-chunk box finishes,
        // so that its entry counts toward that box's size.
        if(pendingSamples > 0)
            sampleToChunk.addEntry(++chunkCount, pendingSamples);
        sampleToChunk.finish();
        chunkOffsets.finish();
        if(syncSamples != null)
            syncSamples.finish();
        if(mediaInformation != null)
            mediaInformation.growSize(getSize());
    }

    public TrackBox getTrack()
    {
        return mediaInformation.getTrack();
    }

    public TimeToSampleBox getTimeToSample()
    {
        return timeToSample;
    }

    public SampleDescriptionBox getSampleDescription()
    {
        return sampleDescription;
    }

    public SampleSizeBox getSampleSizes()
    {
        return sampleSizes;
    }

    public void endChunk()
    {
        if(pendingSamples > 0)
        {
            chunkCount++;
            sampleToChunk.addChunk(chunkCount, pendingSamples);
            pendingSamples = 0;
        }
    }
}
