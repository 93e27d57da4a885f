package com.torvivio.optimus.obdii.io;

import java.util.TimerTask;

/**
 * Closes the socket of a connect that hangs, so connect() fails.
 */
class ConnectTimeoutTask extends TimerTask {

	final ObdBluetoothThread thread;

	ConnectTimeoutTask(ObdBluetoothThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		// Runs on the Timer's own thread, not on the thread that is connecting.
		thread.close();
	}
}
