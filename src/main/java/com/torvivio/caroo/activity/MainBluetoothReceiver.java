/*
 * Reacts to Bluetooth adapter state changes for MainActivity. On STATE_OFF it clears the Bluetooth
 * and OBD icons and, while a reset is in progress, calls resetBluetooth. On STATE_ON it sends
 * MSG_BT_ENABLE if the app turned the adapter on, marks the activity ready, ends a pending reset
 * by sending message 1, and lights the Bluetooth icon.
 */
package com.torvivio.caroo.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torvivio.lib.logging.Logger;

class MainBluetoothReceiver extends BroadcastReceiver {

	final MainActivity activity;

	MainBluetoothReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			Bundle b = intent.getExtras();
			switch (b.getInt(BluetoothAdapter.EXTRA_STATE)) {
			case BluetoothAdapter.STATE_OFF:
				activity.setBluetoothIconState(false);
				activity.setObdIconState(false);
				// While bluetoothResetting is set, the OFF state hands control back to
				// resetBluetooth; the flag is cleared only in the STATE_ON branch below.
				if (activity.bluetoothResetting) {
					activity.resetBluetooth();
				}
				Logger.logError("MainActivity", "onReceive() : BluetoothAdapter.STATE_OFF");
				break;
			case BluetoothAdapter.STATE_ON:
				Logger.warn("MainActivity", "onReceive() : BluetoothAdapter.STATE_ON"
						+ " : onBound = " + activity.obdServiceBound);
				// bluetoothOnByApp is cleared before MSG_BT_ENABLE is sent, so a later STATE_ON
				// does not send it again unless the flag is set anew.
				if (activity.bluetoothOnByApp) {
					activity.bluetoothOnByApp = false;
					activity.autoBluetoothOn = true;
					activity.handler.sendEmptyMessage(MainActivity.MSG_BT_ENABLE);
					Logger.warn("MainActivity", "onReceive() : HANDLER_CHOOSE_OBD >>>");
				}
				activity.markReady();
				if (activity.bluetoothResetting) {
					activity.bluetoothResetting = false;
					activity.handler.sendEmptyMessage(1);
					Logger.warn("MainActivity", "onReceive() : HANDLER_OBD_CONNECT >>>");
				}
				activity.setBluetoothIconState(true);
				break;
			}
		}

	}
}
