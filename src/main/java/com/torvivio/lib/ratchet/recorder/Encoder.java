/*
 * Turns raw frames into H.264 packets with MediaCodec. The constructor picks the input color
 * format through AvcCodecSelector and creates an H264DequeueThread; open configures and starts the
 * codec and that thread, callers then push frames with queueInput, and the thread's drainOutput
 * loop sends config data and length-prefixed frames to the DataListener. close clears running,
 * waits for the thread, then stops and releases the codec. The codec, the output buffer array and
 * the running flag are shared between the caller's thread and the dequeue thread.
 */
package com.torvivio.lib.ratchet.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.torvivio.lib.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed with byte arrays. Defaults are 720x480, 1 Mbit/s and 30 fps. setParameters
 * only takes effect if called before open, because the format is built in setupCodec.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class Encoder {


    final String tag = "H264Encoder";

    private final BufferInfo bufferInfo;

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    final boolean annexB = false;

    int width = 720;
    int height = 480;
    int bitrate = 1000000;
    int frameRate = 30;
    /**
     * Set once in the constructor and configured as the codec's input layout, so frames given to
     * queueInput must use it.
     */
    int colorFormat;

    private MediaCodec codec;
    private final DataListener callback;

    private Thread thread;
    boolean running;

    public Encoder(DataListener callback) {
        this.callback = callback;
        this.bufferInfo = new BufferInfo();
        this.colorFormat = AvcCodecSelector.getColorFormat("video/avc");
        this.thread = new H264DequeueThread(this, "dequeuThread");

        Log.w(tag, "color format : " + colorFormat);
    }

    /**
     * Returns null when selection throws, such as when the device has no H.264 encoder.
     */
    public static String getDefaultCodecName() {
        String codecName = null;

        try {
            codecName = AvcCodecSelector.getCodecName("video/avc");
        }catch(Exception e) {
        }

        return codecName;
    }

    /**
     * Counts the entries CpuDirFilter accepts. If listFiles returns null, reading its length
     * throws and the count falls back to 1; a filter that accepts nothing gives 0.
     */
    final int getCpuCount() {
        int cpuCount = 0;

        try {
            File dir = new File("sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuDirFilter(this));
            for (File file : files) {
                Log.w(tag, file.getName());
            }
            cpuCount = files.length;
        }catch (Exception e) {
            Log.e(tag, "getCpuInfo() : " + e.getMessage());
            cpuCount = 1;
        }

        return cpuCount;
    }

    private void setupCodec() throws IOException {
        Logger.debug(tag, "+++++ setup()");

        codec = MediaCodec.createEncoderByType("video/avc");

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // One key frame per second; at 30 fps this asks for one about every 30 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        Logger.debug(tag, "siz : " + width + " * " + height);
        Logger.debug(tag, "bitrate : " + format.getInteger(MediaFormat.KEY_BIT_RATE));
        Logger.debug(tag, "color format : " + format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
        Logger.debug(tag, "frame rate : " + format.getInteger(MediaFormat.KEY_FRAME_RATE));
        Logger.debug(tag, "i frame interval : " + format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));

        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // The buffer arrays are only valid after start.
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();

        Logger.debug(tag, "----- setup()");
    }

    public int queueInput(byte[] data, long pts) {
        // Blocks with no time limit until an input buffer is free.
        int index = codec.dequeueInputBuffer(-1);

        if (index >= 0) {
            final ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            // data.length must fit the buffer's capacity, or put throws BufferOverflowException;
            // pts comes back as presentationTimeUs on the output.
            buffer.put(data, 0, data.length);

            codec.queueInputBuffer(index, 0, data.length, pts, 0);
        }

        return index;
    }

    public void setParameters(EncoderConfig config) {
        this.width = config.getWidth();
        this.height = config.getHeight();
        this.frameRate = config.getFrameRate();
        this.bitrate = config.getBitrate();

        Log.i(tag, "setParameters() : " + width + " * " + height + " / " + frameRate + " / " + bitrate);
    }

    /**
     * Failures are only logged. After a failed setup the thread is not started, so close's join
     * returns at once.
     */
    public void open() {
        Logger.debug(tag, "+++++ open()");

        try {
            setupCodec();
            // Set before the thread starts, so a close that comes before it runs still ends it.
            running = true;
            thread.start();
        } catch (Exception e) {
            Log.e(tag, "open()", e);
        }

        Logger.debug(tag, "----- open()");
    }

    /**
     * join may wait up to 0.5 s for the current drain pass, so the codec is no longer in use when
     * it is stopped and released.
     */
    public void close() {
        Logger.debug(tag, "+++++ close()");

        running = false;

        try {
            thread.join();
        } catch (InterruptedException ignore) {}

        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        Logger.debug(tag, "----- close()");
    }

    public EncoderConfig getParameters() {
        return new EncoderConfig(this);
    }

    void drainOutput() {
        final int FRAME_TIMEOUT_US = 500000;
        // Waits up to 500,000 µs; other negative results, such as a timeout, just return.
        final int index = codec.dequeueOutputBuffer(bufferInfo, FRAME_TIMEOUT_US);

        if (index >= 0) {
            final ByteBuffer buffer = outputBuffers[index];
            final byte[] bytes = new byte[bufferInfo.size];

            buffer.position(bufferInfo.offset);
            buffer.get(bytes);
            buffer.clear();

            // Released right after the copy, so the codec gets the buffer back before the callback
            // runs.
            codec.releaseOutputBuffer(index, false);
            // Compares flags with equality, so only a buffer whose flags are exactly the config
            // flag is sent as config data; the key-frame test below works the same way.
            if (MediaCodec.BUFFER_FLAG_CODEC_CONFIG == bufferInfo.flags) {
                if (callback != null) callback.onConfigData(bytes);
            }
            else {
                boolean isKeyFrame = MediaCodec.BUFFER_FLAG_KEY_FRAME == bufferInfo.flags;

                // overwrite the leading 4 bytes with the length of the rest of the frame
                ByteBuffer.wrap(bytes).putInt(bytes.length - 4);


                // Example: a 1000-byte frame reaches onFrame with 996 in its first four bytes,
                // big-endian as ByteBuffer.wrap writes by default.
                if (callback != null) callback.onFrame(bytes, bufferInfo.presentationTimeUs, isKeyFrame);

            }
        }
        else if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == index) {
            Logger.logError(tag, "INFO_OUTPUT_BUFFERS_CHANGED");
            // Later indexes refer to the new array.
            outputBuffers = codec.getOutputBuffers();
        }
        else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == index) {
            Logger.logError(tag, "INFO_OUTPUT_FORMAT_CHANGED");
        }
    }
}
