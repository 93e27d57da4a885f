/*
 * Waits for the Bluetooth adapter to reach STATE_ON for the SettingsActivity. It then posts the
 * progress-dismiss runnable to the activity's handler, unregisters activity.bluetoothReceiver and
 * sets bluetoothTurnedOn.
 */
package com.torvivio.caroo.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class BluetoothStateReceiver extends BroadcastReceiver {

	final SettingsActivity activity;

	BluetoothStateReceiver(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			Bundle b = intent.getExtras();
			// Every other state is ignored, so the receiver stays registered until STATE_ON
			// arrives.
			switch (b.getInt(BluetoothAdapter.EXTRA_STATE)) {
			case BluetoothAdapter.STATE_ON:
				activity.handler.post(activity.dismissProgressRunnable);
				activity.unregisterReceiver(activity.bluetoothReceiver);
				activity.bluetoothTurnedOn = true;
				break;
			}
		}		
	}

}
