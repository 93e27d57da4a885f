/*
 * Mutable set of MediaRecorder settings read by MediaRecorderWrapper.configure. Every numeric
 * field starts at -1, which configure treats as not set and skips, except output format and max
 * duration, which it always passes. The source fields decide whether a source is set at all, and
 * each encoder field gates the size, rate and bit rate settings that go with it.
 */
package com.torvivio.lib.recorder;

public class RecordingProfile {
    /**
     * An audio source constant for MediaRecorder, or -1 to set none.
     */
    private int audioSource = -1;
    /**
     * With -1, configure also skips the channel count, sampling rate and encoding bit rate.
     */
    private int audioEncoder = -1;
    private int audioChannels = -1;
    private int audioSamplingRate = -1;
    private int audioEncodingBitRate = -1;
    private int videoSource = -1;
    /**
     * With -1, configure also skips width, height, frame rate and bit rate.
     */
    private int videoEncoder = -1;
    /**
     * Width and height go to setVideoSize together once a video encoder is set.
     */
    private int videoWidth = -1;
    private int videoHeight = -1;
    private int videoFrameRate = -1;
    private int videoBitRate = -1;
    /**
     * Always passed to setOutputFormat without a -1 check, so it should be set before preparing.
     */
    private int outputFormat = -1;
    /**
     * Passed to setMaxDuration; reaching it is reported to the info listener, which only logs it.
     */
    private int maxDuration = -1;
    private int maxFileSize = -1;
    private double playbackRate = -1;

    /**
     * CameraRecorder reads it as its audio-only flag.
     */
    private boolean enabled = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public void setVideoSource(int videoSource) {
        this.videoSource = videoSource;
    }

    public void setVideoEncoder(int videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    public void setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    public void setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getAudioSource() {
        return audioSource;
    }

    public int getAudioEncoder() {
        return audioEncoder;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public int getAudioSamplingRate() {
        return audioSamplingRate;
    }

    public int getAudioEncodingBitRate() {
        return audioEncodingBitRate;
    }

    public int getVideoSource() {
        return videoSource;
    }

    public int getVideoEncoder() {
        return videoEncoder;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public int getOutputFormat() {
        return outputFormat;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public int getMaxFileSize() {
        return maxFileSize;
    }
}
