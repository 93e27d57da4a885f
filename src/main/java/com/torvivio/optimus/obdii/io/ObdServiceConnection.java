/*
 * Holds the service taken from a LocalBinder. reset clears it, and both status queries return
 * false while no service is held.
 */
package com.torvivio.optimus.obdii.io;

import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A connection to ObdReaderService; subclasses hand the binder to setBinder() when bound.
 */
public abstract class ObdServiceConnection implements ServiceConnection {

	private ObdReaderService service = null;

	public void setBinder(IBinder binder) {
		// A binder from any other service fails this cast with ClassCastException.
		service = ((LocalBinder) binder).getService();
	}

	public ObdReaderService getService() {
		return service;
	}

	public void reset() {
		service = null;
	}

	public boolean isRunning() {
		return service != null && service.isRunning();
	}

	public boolean getStatus() {
		return service != null && service.isConnected();
	}
}
