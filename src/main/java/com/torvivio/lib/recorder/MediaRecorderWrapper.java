/*
 * Drives one MediaRecorder: prepare applies a RecordingProfile and preview surface, start begins
 * recording, and stop resets and releases it. Any failure releases the recorder and nulls it, and
 * nothing here creates another, so after stop or a failure the instance can't record again.
 * Failures reach the caller only through the optional RecorderCallback; state records the last
 * step (2 prepared, 3 started, 4 stopped, 0 failed).
 */
package com.torvivio.lib.recorder;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;

import com.torvivio.lib.logging.Logger;

import java.io.IOException;

public class MediaRecorderWrapper {
    final String logTag = "MediaRecorderWrapper";

    private MediaRecorder recorder;
    private Surface previewSurface;

    private MediaRecorder.OnInfoListener infoListener = new RecorderInfoListener(this);
    private MediaRecorder.OnErrorListener errorListener = new RecorderErrorListener(this);
    /**
     * Holds the constructor's argument, which configure passes to setOutputFile as the file to
     * record into.
     */
    private String outputPath;
    private int state = 1;
    private RecordingProfile profile;
    /**
     * Package-private so the error listener can reach it; every notification checks it for null
     * first.
     */
    RecorderCallback callback;

    public MediaRecorderWrapper(String dirPath) {
        this.outputPath = dirPath;
        recorder = new MediaRecorder();
    }

    private void configure(Camera camera) throws IOException {
        if (camera != null) {
            // The camera must be unlocked before setCamera so the recorder can take it over.
            camera.unlock();
            recorder.setCamera(camera);
        }
        recorder.setOnErrorListener(errorListener);
        recorder.setOnInfoListener(infoListener);

        // Sources are set before the output format, and the format before the file, size and
        // encoders, the order MediaRecorder requires; a -1 profile value skips its setting.
        if (profile.getVideoSource() != -1) {
            recorder.setVideoSource(profile.getVideoSource());
        }

        if (profile.getAudioSource() != -1) {
            recorder.setAudioSource(profile.getAudioSource());
        }

        recorder.setOutputFormat(profile.getOutputFormat());
        recorder.setOutputFile(outputPath);

        // An unset video encoder skips size, frame rate and bit rate together; audioEncoder gates
        // the three audio settings below the same way.
        if (profile.getVideoEncoder() != -1) {
            recorder.setVideoSize(profile.getVideoWidth(), profile.getVideoHeight());

            if (profile.getVideoFrameRate() != -1) {
                recorder.setVideoFrameRate(profile.getVideoFrameRate());
            }

            if (profile.getVideoBitRate() != -1) {
                recorder.setVideoEncodingBitRate(profile.getVideoBitRate());
            }

            recorder.setVideoEncoder(profile.getVideoEncoder());
        }

        if (profile.getAudioEncoder() != -1) {
            if (profile.getAudioChannels() != -1) {
                recorder.setAudioChannels(profile.getAudioChannels());
            }

            if (profile.getAudioSamplingRate() != -1) {
                recorder.setAudioSamplingRate(profile.getAudioSamplingRate());
            }

            if (profile.getAudioEncodingBitRate() != -1) {
                recorder.setAudioEncodingBitRate(profile.getAudioEncodingBitRate());
            }

            recorder.setAudioEncoder(profile.getAudioEncoder());
        }

        recorder.setMaxDuration(profile.getMaxDuration());
        recorder.setPreviewDisplay(previewSurface);

        try {
            recorder.prepare();
        } catch (Exception ex) {
            Logger.error(logTag, "Failed to prepare media recorder", ex);
            if (callback != null) callback.onPrepareFailed();
            // On failure the recorder is reset, released and dropped, and prepare() swallows the
            // rethrown exception.
            recorder.reset();
            recorder.release();
            recorder = null;
            state = 0;
            throw ex;
        }

        state = 2;
    }

    /**
     * Reset then release; a failure in either is reported as onStopFailed and returns false, but
     * the finally block nulls recorder either way so it is never touched again.
     */
    private boolean release() {
        boolean success = true;
        try {
            Logger.debug(logTag, "[+] stop video recorder");
            recorder.reset();
            recorder.release();
            Logger.debug(logTag, "[-] stop video recorder");
        } catch (Exception ex) {
            Logger.error(logTag, "stop(): Failed to stop media recorder", ex);
            if (callback != null) callback.onStopFailed();
            success = false;
        } finally {
            Logger.debug(logTag, "[+] release video recorder");
            recorder = null;
            Logger.debug(logTag, "[-] release video recorder");
        }
        return success;
    }

    public void start() {
        // Reached after a failed prepare, an earlier stop, or a failed start.
        if (recorder == null) {
            Logger.logError(logTag, "Fail to start media recorder, recorder is null");
            state = 1;
            return;
        }

        try {
            recorder.start();
        } catch (Exception ex) {
            // state is set before release, and if release also fails onStopFailed fires before
            // onStartFailed.
            state = 0;
            release();
            Logger.error(logTag, "Failed to start media recorder", ex);
            if (callback != null) callback.onStartFailed();
            return;
        }

        state = 3;
    }

    public void prepare(Camera camera, Surface previewSurface, RecordingProfile profile) {
        this.profile = profile;
        this.previewSurface = previewSurface;
        try {
            // For a failed recorder.prepare() configure has already called onPrepareFailed; an
            // exception from an earlier setter is only printed here, with no callback.
            configure(camera);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setCallback(RecorderCallback callback) {
        this.callback = callback;
    }

    public void stop() {
        state = 4;
        if (recorder != null) {
            release();
        }
    }
}
