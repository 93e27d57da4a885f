/*
 * Opens a camera, preferring the first back-facing one on API 9 and later and the default camera
 * otherwise, and retries once after 500 ms when the first try yields null; release frees the
 * camera held by a handle.
 */
package com.torvivio.lib.recording;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

/**
 * Camera lifecycle manager
 * 
 */
public class CameraOpener {

	private static final String TAG = CameraOpener.class.getSimpleName();

	public static CameraHandle open() {
		CameraHandle handle = null;
		if (SdkVersion.isApi9OrLater()) {
			try {
				handle = openBackCamera();

				if (handle == null) {
					Log.w(TAG, "failed to open camera -> retry");
					SystemClock.sleep(500);
					handle = openBackCamera();
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "failed to open camera: with cameraId");
			}
		} else {
			try {
				handle = openDefaultCamera();

				if (handle == null) {
					Log.w(TAG, "failed to open camera -> retry");
					SystemClock.sleep(500);
					handle = openDefaultCamera();
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "failed to open camera: default");
			}
		}
		return handle;
	}
	
	/**
	 * A null handle is ignored; otherwise the handle's camera must be non-null.
	 */
	public static void release(CameraHandle handle) {
		if (handle != null) {
			handle.camera.release();
			Log.i(TAG, "Camera released!");
		}
	}

	@TargetApi(9)
	private static CameraHandle openBackCamera() {
		final int cameraId;
		final int numberOfCameras = Camera.getNumberOfCameras();
		int backCameraId = -1;
		// Takes the lowest back-facing id; with none, or when opening it returns null, the default
		// camera is opened instead.
		for (int id = 0; id < numberOfCameras; ++id) {
			final Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = id;
				break;
			}
		}
		if (backCameraId != -1) {
			cameraId = backCameraId;
		} else {
			return openDefaultCamera();
		}

		Camera camera = Camera.open(cameraId);
		if (camera != null) {
			CameraHandle handle = new CameraHandle();
			handle.camera = camera;
			handle.cameraId = cameraId;
			return handle;
		} else {
			return openDefaultCamera();
		}
	}

	private static CameraHandle openDefaultCamera() {
		Camera camera = Camera.open();

		if (camera != null) {
			CameraHandle handle = new CameraHandle();
			handle.camera = camera;
			// The id is set to 0 without looking up which camera Camera.open() chose.
			handle.cameraId = 0;
			return handle;
		} else {
			return null;
		}
	}
}
