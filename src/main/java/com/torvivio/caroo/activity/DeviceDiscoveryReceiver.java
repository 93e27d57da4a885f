package com.torvivio.caroo.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torvivio.optimus.obdii.io.ObdReaderService;
import com.torvivio.skids.R;

/** The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished */
class DeviceDiscoveryReceiver extends BroadcastReceiver {
	/**
	 * Owning activity whose newDevicesAdapter receives the found entries.
	 */
	final DeviceListActivity activity;

	DeviceDiscoveryReceiver(DeviceListActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // If it's not already paired and is an OBD device, add it to the list
            if (device.getBondState() != BluetoothDevice.BOND_BONDED && ObdReaderService.isObdDevice(device)) {
                // Entries hold the name and address on two lines, with the address on the second.
                activity.newDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }

        // When discovery is finished, change the Activity title
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            activity.setProgressBarIndeterminateVisibility(false);
            activity.setTitle(R.string.select_device);
            // If nothing was found, a placeholder entry is added so the list is not empty.
            if (activity.newDevicesAdapter.getCount() == 0) {
                String noDevices = activity.getResources().getText(R.string.none_found).toString();
                activity.newDevicesAdapter.add(noDevices);
            }
        }
    }
}
