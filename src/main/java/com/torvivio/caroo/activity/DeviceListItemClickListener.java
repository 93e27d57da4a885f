package com.torvivio.caroo.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.skids.R;

// The on-click listener for all devices in the ListViews
class DeviceListItemClickListener implements AdapterView.OnItemClickListener {
	
	final DeviceListActivity activity;
	DeviceListItemClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		
		// Cancel discovery because it's costly and we're about to connect
		activity.bluetoothAdapter.cancelDiscovery();

		// Get the device MAC address, which is the last 17 chars in the View
		String info = ((TextView) v).getText().toString();
		
		// The "none paired" placeholder row is ignored and the activity stays open.
		if (!info.equals(activity.getResources().getText(R.string.none_paired).toString())) {
			// doesn't handle invalid format well
			String name = info.substring(0, info.length() - 18);
			String address = info.substring(info.length() - 17);
	
			CarooLog.info("DeviceListActivity", "info:" + info);
			CarooLog.info("DeviceListActivity", "name:" + name);
			CarooLog.info("DeviceListActivity", "address:" + address);
			
			// Create the result Intent and include the MAC address
			Intent intent = new Intent();
			// The caller reads name and address from the result under these keys.
			intent.putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, name);
			intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
	
			// Set result and finish this Activity
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}
}
