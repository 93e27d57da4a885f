/*
 * Listens for ACL disconnects and stops the service when the device that dropped is the adapter
 * stored in the "bluetooth_list_preference" setting.
 */
package com.torvivio.optimus.obdii.io;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Stops the worker when the link to the chosen adapter goes away.
 */
class AclStateReceiver extends BroadcastReceiver {

	final ObdReaderService service;

	AclStateReceiver(ObdReaderService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// With no stored preference the default is null, and equals(null) is false, so nothing is
		// stopped.
		if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) && device != null
				&& device.getAddress().equals(PreferenceManager.getDefaultSharedPreferences(context)
						.getString("bluetooth_list_preference", null))) {
			service.stopService();
		}
	}
}
