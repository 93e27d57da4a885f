/*
 * Failure notifications sent by MediaRecorderWrapper and its error listener.
 */
package com.torvivio.lib.recorder;

public interface RecorderCallback {
    public void onStartFailed();

    public void onStopFailed();

    public void onPrepareFailed();

    public void onRecorderError();
}
