/*
 * Runs processFrame on each preview frame under the recorder's monitor, then hands the recorder's
 * callback buffer back to the camera; with buffered callbacks no further frame arrives until it is
 * re-added.
 */
package com.torvivio.lib.ratchet.recorder;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
class CameraPreviewCallback implements Camera.PreviewCallback {

    final RecorderBase abstractCamera;

    CameraPreviewCallback(RecorderBase cameraInterface) {
        this.abstractCamera = cameraInterface;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        synchronized (abstractCamera) {
            abstractCamera.processFrame(data);
        }

        camera.addCallbackBuffer(abstractCamera.callbackBuffer);
    }
}
