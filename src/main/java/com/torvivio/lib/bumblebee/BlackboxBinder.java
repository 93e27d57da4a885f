/*
 * A Binder that gives a bound client the BumblebeeService it was built with.
 */
package com.torvivio.lib.bumblebee;

import android.os.Binder;

public class BlackboxBinder extends Binder {

	final BumblebeeService service;

	public BlackboxBinder(BumblebeeService service) {
		super();
		this.service = service;
	}

	public BumblebeeService getService() {
		return service;
	}
}
