package com.torvivio.lib.ratchet.recorder;

import android.util.Log;

/**
 * Drains encoder output until close3 clears running. Each pass blocks at most 0.5 s.
 */
class H264DequeueThread extends Thread {

    final Encoder encoder;

    public H264DequeueThread(Encoder encoder, String threadName) {
        super(threadName);
        this.encoder = encoder;
    }

    @Override
    public void run() {
        encoder.running = true;
        Log.d(encoder.tag, "Starting dequeuThread thread");

        while (encoder.running) {
            encoder.drainOutput();
        }

        Log.d(encoder.tag, "Finishing dequeuThread thread");
    }
}
