/*
 * A Binder that gives in-process clients the ObdReaderService it wraps.
 */
package com.torvivio.optimus.obdii.io;

import android.os.Binder;

public class LocalBinder extends Binder {

	final ObdReaderService service;

	public LocalBinder(ObdReaderService service) {
		super();
		this.service = service;
	}

	public ObdReaderService getService() {
		return service;
	}
}
