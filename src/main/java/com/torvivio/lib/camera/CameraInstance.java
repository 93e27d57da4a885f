/*
 * Opens a camera for capture. On Gingerbread and later it prefers the first back-facing camera and
 * falls back to camera 0. It returns null if opening fails.
 */
package com.torvivio.lib.camera;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

/**
 * A Instance of Camera.
 * 
 */
public class CameraInstance {
	public static Camera openCamera() {
		Camera camera = null;

		try {
			// The camera enumeration calls exist only from Gingerbread on, so older devices use
			// the no-argument open.
			if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT) {
				int numCameras = Camera.getNumberOfCameras();
				Camera.CameraInfo info = new Camera.CameraInfo();
				int id = 0;

				// Use the first back-facing camera, or camera 0 if there is none.
				for (int i = 0; i < numCameras; i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						id = i;
						break;
					}
				}

				camera = Camera.open(id);
			} else {
				camera = Camera.open();
			}
		} catch (Exception e) {
			// Any failure, such as the camera already being in use, is only logged, so callers
			// must check for a null return.
			Log.e("CameraInstance", e.toString());
		}

		return camera;
	}
}
