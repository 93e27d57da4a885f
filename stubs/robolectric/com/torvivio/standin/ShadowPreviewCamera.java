// Device stand-in: the phone's back camera delivering preview frames (replaces android.hardware.Camera, whose Robolectric shadow delivers none).
package com.torvivio.standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A back-facing camera with SD and HD preview sizes. While previewing, it fills one added callback
 * buffer per frame (NV21, a picture that changes each frame) at the preview frame rate and hands it
 * to the preview callback on the looper that started the preview; with no buffer free the frame is
 * dropped, as on a device.
 */
@Implements(Camera.class)
public class ShadowPreviewCamera extends ShadowCamera {
	private final ArrayDeque<byte[]> buffers = new ArrayDeque<byte[]>();
	private Timer clock;
	private int frame;

	/** Declares camera 0 as the back camera with these preview sizes. */
	public static void install() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		Camera camera = Camera.open(0);
		Camera.Parameters params = camera.getParameters();
		params.set("preview-size-values", "1280x720,720x480,640x480,320x240");
		params.set("preview-fps-range", "15000,30000");
		camera.release();
	}

	@Implementation
	protected void addCallbackBuffer(byte[] buffer) {
		synchronized (buffers) {
			buffers.add(buffer);
		}
	}

	@Implementation
	protected void startPreview() {
		super.startPreview();
		final Camera.Parameters params = getParameters();
		final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
		final Runnable deliver = new Runnable() {
			public void run() {
				deliverFrame(params.getPreviewSize().width * params.getPreviewSize().height);
			}
		};
		clock = new Timer("camera preview", true);
		clock.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				handler.post(deliver);
			}
		}, 0, 1000 / params.getPreviewFrameRate());
	}

	private void deliverFrame(int lumaSize) {
		byte[] buffer;
		synchronized (buffers) {
			// Frames come only from added buffers, even under setPreviewCallback, where a device
			// camera supplies its own.
			buffer = isPreviewing() && !isReleased() ? buffers.poll() : null;
		}
		if (buffer != null) {
			Arrays.fill(buffer, 0, lumaSize, (byte) (frame++ * 3));
			Arrays.fill(buffer, lumaSize, buffer.length, (byte) 128);
			invokePreviewCallback(buffer);
		}
	}

	@Implementation
	protected void stopPreview() {
		super.stopPreview();
		if (clock != null) clock.cancel();
	}

	@Implementation
	protected void release() {
		stopPreview();
		super.release();
	}
}
