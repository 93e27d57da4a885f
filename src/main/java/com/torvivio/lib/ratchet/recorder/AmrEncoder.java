/*
 * Encodes raw 8 kHz mono audio into AMR (audio/3gpp) with MediaCodec. open configures and starts
 * the codec, then starts an AmrDequeueThread that loops on drainOutput while running is true.
 * Producers push audio through queueInput, and each encoded packet is copied out and handed to the
 * EncodedDataListener given to the constructor. The codec, its buffer arrays and the running flag
 * are shared by the caller's thread and the dequeue thread. A Thread starts only once, so an
 * instance can be opened only once.
 */
package com.torvivio.lib.ratchet.recorder;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;

import com.torvivio.lib.logging.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AmrEncoder {

    
    private final boolean enabled = true;
    private final boolean muted = false;

    final String tag = "AMREncorder";
    final String mimeType = "audio/3gpp";
    private final BufferInfo bufferInfo;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private final int sampleRate = 8000;
    /**
     * 12200 bits per second, the highest AMR narrowband mode.
     */
    private final int bitrate = 12200;
    private final EncodedDataListener callback;
    private MediaCodec codec;
    boolean running;
    private Thread dequeueThread;
    private ByteStreamListener listener;


    /**
     * The callback must be non-null, or this throws IllegalStateException. The dequeue thread is
     * created here but only started by open.
     */
    public AmrEncoder(EncodedDataListener callback) {
        this.callback = callback;
        this.bufferInfo = new BufferInfo();

        if (callback == null) {
            throw new IllegalStateException();
        }

        dequeueThread = new AmrDequeueThread(this, "AMR dequeuThread");
    }

    /**
     * maxInputSize sets the largest chunk one input buffer must accept; the buffer arrays are
     * fetched only after start, because before it they are not available.
     */
    private void setupCodec(int maxInputSize) throws IOException {
        Logger.debug(tag, "[+] setup()");

        codec = MediaCodec.createEncoderByType(mimeType);

        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, 1);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();

        Logger.debug(tag, "[-] setup()");
    }

    public int queueInput(byte[] bytes, int offset, int length) {
        // Waits up to 10,000 µs (10 ms) for a free input buffer; a negative result means nothing
        // was queued, and the caller must retry with the same bytes.
        int index = codec.dequeueInputBuffer(10000);

        if (index >= 0) {
            final ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            // length must not exceed the buffer's capacity, or put throws BufferOverflowException.
            buffer.put(bytes, offset, length);

            codec.queueInputBuffer(index, 0, length, System.currentTimeMillis(), 0);

            if (listener != null) {
                listener.write(bytes, offset, length);
            }
        }

        return index;
    }

    public void close() {
        Logger.debug(tag, "[+] close()");
        running = false;

        try {
            // Waits for the dequeue thread to finish its current pass, about 10 ms at most, so it
            // no longer calls the codec when the codec is stopped and released below.
            dequeueThread.join();
        } catch (InterruptedException ignore) {
        }

        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (listener != null) {
            listener.close();
            listener = null;
        }
        Logger.debug(tag, "[-] close()");
    }

    public void open(int maxInputSize) throws IOException {
        Logger.debug(tag, "+++++ open()");
        setupCodec(maxInputSize);
        // Set before the thread starts, so a close that comes before it runs still ends it.
        running = true;
        dequeueThread.start();
        Logger.debug(tag, "----- open()");
    }

    /**
     * Only valid after open. The first input buffer's capacity is used as the size for every
     * chunk.
     */
    public int inputCapacity() {
        return inputBuffers[0].capacity();
    }

    void drainOutput() {
        // Waits up to 10 ms; any other negative result, such as a timeout, just returns so the
        // loop can check running again.
        final int index = codec.dequeueOutputBuffer(bufferInfo, 10000);

        if (index >= 0) {
            final ByteBuffer buffer = outputBuffers[index];
            final byte[] bytes = new byte[bufferInfo.size];

            buffer.position(bufferInfo.offset);
            buffer.get(bytes);
            buffer.clear();

            // The data is already copied, so the buffer goes back to the codec before the callback
            // runs; the timestamp passed on is always 0.
            codec.releaseOutputBuffer(index, false);
            callback.onEncodedData(bytes, 0);
        }
        else if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == index) {
            Logger.logError(tag, "INFO_OUTPUT_BUFFERS_CHANGED");
            // Indexes returned after this change refer to the new array, so the cached one must be
            // replaced.
            outputBuffers = codec.getOutputBuffers();
        }
        else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
            Logger.logError(tag, "INFO_OUTPUT_FORMAT_CHANGED");
        }
    }
}
