/*
 * Binder returned by RatchetService.onBind so that clients in the same process can get the service
 * instance directly.
 */
package com.torvivio.lib.ratchet;

import android.os.Binder;

public class LocalBinder extends Binder {

	final RatchetService service;

	public LocalBinder(RatchetService service) {
		super();
		this.service = service;
	}

	public RatchetService getService() {
		return service;
	}  
}
