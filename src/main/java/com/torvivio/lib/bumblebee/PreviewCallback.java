/*
 * Surface callback for the service's preview. It only logs surface creation and destruction at
 * error level under the "BlackboxService" tag and ignores size changes, so it starts and stops
 * nothing.
 */
package com.torvivio.lib.bumblebee;

import android.view.SurfaceHolder;

import com.torvivio.lib.logging.Logger;

class PreviewCallback implements SurfaceHolder.Callback {

	final BumblebeeService service;

	PreviewCallback(BumblebeeService service) {
		this.service = service;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.logError("BlackboxService", "--> surfaceCreated()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.logError("BlackboxService", "--> surfaceDestroyed()");
	}
}
