package com.torvivio.lib.ratchet.recorder;

import android.util.Log;

/**
 * Drains encoder output until close clears the running flag that open set. Each pass blocks at
 * most 0.5 s.
 */
class H264DequeueThread extends Thread {

    final Encoder encoder;

    public H264DequeueThread(Encoder encoder, String threadName) {
        super(threadName);
        this.encoder = encoder;
    }

    @Override
    public void run() {
        Log.d(encoder.tag, "Starting dequeuThread thread");

        while (encoder.running) {
            encoder.drainOutput();
        }

        Log.d(encoder.tag, "Finishing dequeuThread thread");
    }
}
