/*
 * Runs a legacy Camera preview in NV21 and hands frames to a subclass through processFrame. The
 * expected order is openCamera, which registers CameraPreviewCallback, then setupCamera, which
 * picks the preview size and adds one callback buffer, then startPreview, and finally
 * releaseCamera. Each delivered frame is processed under this object's monitor. run is a second
 * path: a loop that waits on the same monitor and processes frameBuffer, which aliases the
 * callback buffer, whenever it is notified. releaseCamera clears running and notifies, ending that
 * loop, and then calls onCameraReleased.
 */
package com.torvivio.lib.ratchet.recorder;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import com.torvivio.lib.camera.CameraInstance;
import com.torvivio.lib.logging.Logger;

import java.io.IOException;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public abstract class RecorderBase implements Runnable {
    private Camera cameraInstance;

    protected int previewWidth;
    protected int previewHeight;

    private final boolean legacy;

    /**
     * Written by releaseCamera and read by run outside the monitor, so volatile makes the change
     * visible to the loop.
     */
    private volatile boolean running;
    private byte[] frameBuffer;
    
    /**
     * Package-visible so CameraPreviewCallback can return it to the camera after each frame.
     */
    @SuppressWarnings("deprecation")
    byte[] callbackBuffer;

    public RecorderBase() {

        legacy = false;

        Logger.debug("AbstractCamera", "Instantiated new " + getClass());
    }

    /**
     * Among sizes whose width/height ratio is within 0.1 of w/h, picks the height closest to h,
     * keeping the first on ties; if none pass the ratio test, it retries on height alone. Example:
     * for 640x480 (1.333), 1280x720 (1.778) is skipped, 800x600 differs by 120 and 640x480 by 0,
     * so 640x480 wins. Null sizes return null.
     */
    @SuppressWarnings("deprecation")
    private Camera.Size chooseOptimalSize(List sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        for (Object o : sizes) {
            Camera.Size size = (Camera.Size) o;
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            Logger.warn("AbstractCamera", "getOptimalPreviewSize() : Cannot find the one match the aspect ratio, ignore the requirement");
            minDiff = Double.MAX_VALUE;
            for (Object o : sizes) {
                Camera.Size size = (Camera.Size) o;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        Logger.info("AbstractCamera", "optimalSize = " + optimalSize.width + " * " + optimalSize.height);
        return optimalSize;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    /**
     * Does nothing unless openCamera has succeeded. Holds the same monitor as frame delivery, so
     * parameters never change while a frame is being processed.
     */
    public void setupCamera(int width, int height) {
        Logger.info("AbstractCamera", "+++++ setupCamera()");

        synchronized (this) {
            if (cameraInstance != null) {
                Camera.Parameters parameters = cameraInstance.getParameters();

                List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
                for (Camera.Size size : sizes) {
                    Logger.debug("AbstractCamera", "supported preview size : " + size.width + " * " + size.height);
                }

                List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
                for (int[] range : fpsRanges) {
                    Logger.debug("AbstractCamera", "supported preview fps range : " + range[0] + "-" + range[1]);
                }

                List<Integer> frameRates = parameters.getSupportedPreviewFrameRates();
                for (int rate : frameRates) {
                    Logger.debug("AbstractCamera", "supported preview frameRate : " + rate);
                }

                Camera.Size optimal = chooseOptimalSize(sizes, width, height);
                // The chosen size can differ from the one asked for; the getters report the chosen
                // one.
                this.previewWidth = optimal.width;
                this.previewHeight = optimal.height;


                parameters.setPreviewSize(getPreviewWidth(), getPreviewHeight());

                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                // NV21 is the layout processFrame, swapBytes and splitChroma receive: a full Y
                // plane followed by interleaved V and U bytes.
                parameters.setPreviewFormat(ImageFormat.NV21);
                cameraInstance.setParameters(parameters);

                // Parameters are read back so the size and format used below are those the camera
                // accepted.
                parameters = cameraInstance.getParameters();
                List<Integer> formats = parameters.getSupportedPreviewFormats();
                for (Integer f : formats) {
                    Logger.info("AbstractCamera", "supported preview format : " + f);
                }
                Logger.info("AbstractCamera", "getPreviewFormat : " + parameters.getPreviewFormat());

                int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());

                // Example: 640x480 in NV21, 12 bits per pixel, gives 640*480*12/8 = 460800 bytes.
                callbackBuffer = new byte[(parameters.getPreviewSize().width * parameters.getPreviewSize().height) * bitsPerPixel / 8];
                // The processing thread reads each frame from the buffer the camera fills.
                frameBuffer = callbackBuffer;
                // Only this one buffer is queued, so each frame uses it up until
                // CameraPreviewCallback adds it again.
                cameraInstance.addCallbackBuffer(callbackBuffer);
            }
        }
    }

    /**
     * Requires openCamera to have succeeded.
     */
    public void startPreview(SurfaceTexture surfaceTexture) throws IOException {
        // Before Honeycomb there is no texture preview, so the display is cleared instead.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            cameraInstance.setPreviewTexture(surfaceTexture);
        }
        else {
            cameraInstance.setPreviewDisplay(null);
        }

        cameraInstance.startPreview();
    }

    protected abstract void processFrame(byte[] data);

    /**
     * Swaps each byte pair in the chroma area after the Y plane, turning V,U pairs into U,V and
     * back. Example: for 4x2, bytes 8 and 9 swap, then 10 and 11.
     */
    protected void swapBytes(byte[] data, int width, int height) {
        byte temp;
        int u_offset = width * height;

        for (int i = 0; i < u_offset / 2; i += 2) {
            temp = data[u_offset + i];
            data[u_offset + i] = data[u_offset + i + 1];
            data[u_offset + i + 1] = temp;
        }
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Splits interleaved chroma into two planes in place: the second byte of each pair moves to
     * the front, the first bytes follow. For 4x2 with chroma a0 b0 a1 b1 the result is b0 b1 a0
     * a1. Writes at u_offset + i/2 never pass the reads at u_offset + i, so no unread byte is
     * overwritten. For NV21 input this gives the U plane, then the V plane.
     */
    protected void splitChroma(byte[] data, int width, int height) {
        int u_offset = width * height;
        byte[] v_plane= new byte[u_offset / 4];
        int i;

        for (i = 0; i < u_offset / 2; i += 2) {
            v_plane[i / 2] = data[u_offset + i];
            data[u_offset + i / 2] = data[u_offset + i + 1];
        }

        // When width*height is a multiple of 4, i ends at u_offset/2 here, so the copy lands right
        // after the compacted half.
        System.arraycopy(v_plane, 0, data, u_offset + i / 2, v_plane.length);
    }

    /**
     * Returns false if no camera could be opened. Buffered callbacks only deliver frames after a
     * buffer has been added, which setupCamera does.
     */
    public boolean openCamera() {
        Logger.debug("AbstractCamera", "+++++ openCamera()");

        cameraInstance = CameraInstance.openCamera();

        if (cameraInstance == null) {
            Logger.logError("AbstractCamera", "Can't open camera!");
            return false;
        }
        else {
            cameraInstance.setPreviewCallbackWithBuffer(new CameraPreviewCallback(this));
        }

        return true;
    }

    /**
     * Releasing under the monitor waits for any frame still inside processFrame, and wakes the
     * processing thread so it ends. onCameraReleased runs even if no camera was open.
     */
    public void releaseCamera() {
        Logger.info("AbstractCamera", "releaseCamera");
        // Cleared before taking the monitor, so the run loop sees false when notifyAll wakes it
        // and ends without processing.
        running = false;

        synchronized (this) {
            if (cameraInstance != null) {
                cameraInstance.stopPreview();
                cameraInstance.setPreviewCallback(null);
                cameraInstance.release();
                cameraInstance = null;
            }
            notifyAll();
        }

        onCameraReleased();
    }

    protected abstract void onCameraReleased();

    /**
     * Every pass needs a notify on this object; the one from releaseCamera processes no frame.
     * processFrame runs while the monitor is held. An interrupt is logged and the loop continues.
     */
    @Override
    public void run() {
        running = true;
        Logger.debug("AbstractCamera", "Starting processing thread");
        while (running) {
            synchronized (this) {
                try {
                    // wait gives up the monitor, letting preview callbacks and setupCamera run in
                    // the meantime.
                    wait();
                    if (running) processFrame(frameBuffer);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.debug("AbstractCamera", "Finishing processing thread");
    }
}
