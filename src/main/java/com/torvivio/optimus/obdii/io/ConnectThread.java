package com.torvivio.optimus.obdii.io;

import android.content.Intent;

/**
 * Runs the service's worker to its end, framed by the "obd service started" and "obd service
 * finished" broadcasts.
 */
class ConnectThread extends Thread {

	final ObdReaderService service;

	ConnectThread(ObdReaderService service) {
		super("ObdConnectThread");
		this.service = service;
	}

	@Override
	public void run() {
		service.workerStarted = true;
		service.getApplicationContext().sendBroadcast(new Intent("obd service started"));
		service.runWorker();
		// runWorker blocks for the worker's whole life; the flag clears and "finished" goes out
		// only after it returns normally.
		service.workerStarted = false;
		service.getApplicationContext().sendBroadcast(new Intent("obd service finished"));
	}
}
