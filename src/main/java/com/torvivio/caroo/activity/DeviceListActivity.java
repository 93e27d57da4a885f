package com.torvivio.caroo.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.optimus.obdii.io.ObdReaderService;
import com.torvivio.skids.R;

import java.util.Set;

/**
 * Lists paired devices and devices detected during discovery.
 */
public class DeviceListActivity extends Activity {

	// Intent extra keys
	public static String EXTRA_DEVICE_NAME = "device_name";
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	BluetoothAdapter bluetoothAdapter;
	ArrayAdapter newDevicesAdapter;

	private ArrayAdapter pairedDevicesAdapter;

	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener deviceClickListener = new DeviceListItemClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature must be requested before setContentView; requesting it afterwards
		// throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Setup the window
		setContentView(R.layout.device_list);
		// Set result CANCELED in case the user backs out
		setResult(Activity.RESULT_CANCELED);

		Button scanButton = (Button) findViewById(R.id.button_more);
		scanButton.setOnClickListener(new DeviceListClickListener(this));

		// Initialize array adapters. One for already paired devices and
		// one for newly discovered devices
		pairedDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);
		// Both lists share one row layout and one click listener, so a row's text is the only
		// thing that tells paired and discovered entries apart.
		newDevicesAdapter = new ArrayAdapter(this, R.layout.device_name);

		// Find and set up the ListView for paired devices
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesAdapter);
		pairedListView.setOnItemClickListener(deviceClickListener);

		// Find and set up the ListView for newly discovered devices
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(newDevicesAdapter);
		newDevicesListView.setOnItemClickListener(deviceClickListener);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered for both actions; onDestroy unregisters it once, which
		// removes both registrations.
		this.registerReceiver(discoveryReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(discoveryReceiver, filter);

		// Get the local Bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// The returned set is discarded here; listObdDevices reads the bonded set again itself.
		bluetoothAdapter.getBondedDevices();

		// Only OBD devices are listed at startup; showAllPairedDevices must be called to list
		// every bonded device.
		listObdDevices();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is checked for null here but used unchecked in onCreate, so this guard only
		// matters if onCreate failed before assigning it.
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		this.unregisterReceiver(discoveryReceiver);
	}

	final void showAllPairedDevices() {
		pairedDevicesAdapter.clear();
		CarooLog.info("DeviceListActivity", "searchTotalDevice");
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				// Each row is "name\naddress"; anything that reads a selection back must split on
				// the newline to get the address.
				pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			// With no bonded devices a single text row is added, so the list never appears empty.
			pairedDevicesAdapter.add(noDevices);
		}
		((ListView) findViewById(R.id.paired_devices)).invalidateViews();
	}

	/**
	 * If devices are bonded but none pass isObdDevice, the list ends up empty and no "none paired"
	 * row is added.
	 */
	private void listObdDevices() {
		pairedDevicesAdapter.clear();

		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// If there are paired devices, add each OBD device to the ArrayAdapter
		if (pairedDevices.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				CarooLog.debug("DeviceListActivity", "DEVNAME:" + device.getName() + "DEVADDR:" +
						device.getAddress());
				CarooLog.debug("DeviceListActivity", "CLASS:" + device.getBluetoothClass());
				if (ObdReaderService.isObdDevice(device)) {
					pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			}
		} else {
			String noDevices = getResources().getText(R.string.none_paired).toString();
			pairedDevicesAdapter.add(noDevices);
		}
	}

	private final BroadcastReceiver discoveryReceiver = new DeviceDiscoveryReceiver(this);

}
