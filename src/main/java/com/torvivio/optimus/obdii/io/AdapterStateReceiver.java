/*
 * Acts on STATE_TURNING_OFF, so the worker stops while Bluetooth is still shutting down; a missing
 * extra reads as -1 and is ignored.
 */
package com.torvivio.optimus.obdii.io;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the worker when Bluetooth is switched off.
 */
class AdapterStateReceiver extends BroadcastReceiver {

	final ObdReaderService service;

	AdapterStateReceiver(ObdReaderService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_TURNING_OFF) {
			service.stopService();
		}
	}
}
