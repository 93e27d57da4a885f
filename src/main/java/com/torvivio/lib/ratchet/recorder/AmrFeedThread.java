/*
 * Moves captured audio frames from the pipeline's pending queue into the AMR encoder, in chunks no
 * larger than the encoder's input buffer. run loops while recording is true, draining the queue
 * and sleeping 10 ms after each frame, and closes the encoder once the loop ends or fails.
 */
package com.torvivio.lib.ratchet.recorder;

import android.os.SystemClock;

import com.torvivio.lib.logging.Logger;
import com.torvivio.lib.recorder.frames.Frame;

class AmrFeedThread extends Thread {

    final AudioPipeline recorder;

    AmrFeedThread(AudioPipeline recorder) {
        super("AudioRecorderThread");
        this.recorder = recorder;

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    /**
     * Queues bytes in unit-sized chunks, retrying a chunk until it is accepted; for 2048 bytes and
     * unit 640 the offsets are 0, 640, 1280 and 1920, and the last chunk shrinks to 128 bytes. If
     * unit is at least the array length, the whole array goes in one call.
     */
    void feedEncoder(byte[] bytes, int unit) {
        if (unit < bytes.length) {
            int offset = 0;

            do {
                int chunk = unit;
                int index = recorder.amrEncoder.queueInput(bytes, offset, chunk);

                if (index >= 0) {
                    offset += chunk;

                    if (unit > (bytes.length - offset)) {
                        unit = bytes.length - offset;
                    }
                }
            } while (offset < bytes.length);
        }
        else {
            int index = -1;

            do {
                index = recorder.amrEncoder.queueInput(bytes, 0, bytes.length);
            } while (index < 0);
        }
    }

    @Override
    public void run() {
        ByteStreamListener out = null;

        int unit = recorder.amrEncoder.inputCapacity();

        Logger.debug(recorder.tag, "codec buffer size : " + unit);

        try {
            while (recorder.recording) {
                Frame frame;
                while((frame = recorder.pending.poll()) != null) {
                    feedEncoder(frame.getData(), unit);

                    if (recorder.ignoring) {
                        out.write(frame.getData());
                    }

                    SystemClock.sleep(10);
                }
            }
        } catch (IllegalStateException e) {
            Logger.error(recorder.tag, "AudioReaderThread()", e);
        } catch (IndexOutOfBoundsException e) {
            Logger.error(recorder.tag, "AudioReaderThread()", e);
        }

        // Runs after either caught exception too, so the encoder's thread and codec are stopped
        // however the loop ended.
        recorder.amrEncoder.close();

        if (recorder.ignoring) {
            out.close();
        }
    }
}
