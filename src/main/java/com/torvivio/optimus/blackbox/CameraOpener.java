/*
 * Opens the default camera; any exception thrown while opening is logged and turned into a null
 * return.
 */
package com.torvivio.optimus.blackbox;

import android.hardware.Camera;

import com.torvivio.caroo.util.CarooLog;

public class CameraOpener {
	public static Camera openCamera() {
		Camera camera = null;
		try {
			camera = Camera.open();
		} catch (Exception e) {
			CarooLog.error("VideoCamera", "Camera is not available (in used or does not exist)", e);
		}
		return camera;
	}
}
