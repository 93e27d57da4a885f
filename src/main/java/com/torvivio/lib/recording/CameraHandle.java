/*
 * Pairs an opened Camera with the id it was opened under.
 */
package com.torvivio.lib.recording;

import android.hardware.Camera;

public class CameraHandle {
	public Camera camera;
	public int cameraId;
}
