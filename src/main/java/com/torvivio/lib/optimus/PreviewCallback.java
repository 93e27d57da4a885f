package com.torvivio.lib.optimus;

import android.view.SurfaceHolder;

import com.torvivio.lib.logging.Logger;

/**
 * Only logs surface creation and destruction; size changes are ignored.
 */
class PreviewCallback implements SurfaceHolder.Callback {

	final OptimusService service;

	PreviewCallback(OptimusService service) {
		this.service = service;
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		Logger.logError(OptimusService.TAG, "--> surfaceCreated()");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		Logger.logError(OptimusService.TAG, "--> surfaceDestroyed()");
	}
}
