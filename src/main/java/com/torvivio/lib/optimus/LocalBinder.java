/*
 * Binder returned from onBind that hands in-process clients the running service instance directly.
 */
package com.torvivio.lib.optimus;

import android.os.Binder;

public class LocalBinder extends Binder {

	final OptimusService service;

	public LocalBinder(OptimusService service) {
		this.service = service;
	}

	public OptimusService getService() {
		return service;
	}
}
