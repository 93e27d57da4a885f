/*
 * Wires audio capture to AMR encoding: AudioReader delivers data to AudioQueueFeeder, which queues
 * frames in pending; AmrFeedThread feeds them to AmrEncoder, whose output AmrOutputWriter passes
 * to writer. The constructor opens the encoder and starts the feed thread; start begins capture,
 * and stop ends both.
 */
package com.torvivio.lib.ratchet.recorder;

import com.torvivio.lib.recorder.frames.BufferPool;
import com.torvivio.lib.recorder.frames.FrameQueue;

import java.io.IOException;

public class AudioPipeline {

    final boolean ignoring = false;
    final String tag = "AudioRecorder";

    private AudioReader capture;

    FrameQueue pending;
    AudioListener source;
    EncodedDataListener listener;
    AmrEncoder amrEncoder;

    BufferPool writer;

    boolean recording;

    public AudioPipeline(BufferPool writer) throws IOException {
        source = new AudioQueueFeeder(this);
        listener = new AmrOutputWriter(this);

        this.writer = writer;
        this.capture = new AudioReader(source);
        this.pending = new FrameQueue();
        this.amrEncoder = new AmrEncoder(listener);

        // The capture buffer size becomes the encoder's largest input chunk.
        amrEncoder.open(capture.getBufferSize());

        // Set before the thread starts, so a stop called before it runs still ends it.
        recording = true;
        new AmrFeedThread(this).start();
    }

    public void start() {
        if (capture != null) capture.start();
    }

    public void stop() {
        recording = false;

        capture.stop();
    }
}
