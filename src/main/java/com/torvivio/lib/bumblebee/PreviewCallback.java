package com.torvivio.lib.bumblebee;

import android.view.SurfaceHolder;

import com.torvivio.lib.logging.Logger;

/**
 * Only logs surface creation and destruction; size changes are ignored.
 */
class PreviewCallback implements SurfaceHolder.Callback {

	final BumblebeeService service;

	PreviewCallback(BumblebeeService service) {
		this.service = service;
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		Logger.logError("BlackboxService", "--> surfaceCreated()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		Logger.logError("BlackboxService", "--> surfaceDestroyed()");
	}
}
