/*
 * Handles OBD and vehicle-info broadcasts for MainActivity by matching the intent action string.
 * An OBD status broadcast updates the icon and, on a type 1 link, starts vehicle-info requests.
 * Service start and finish toggle obdConnected. A finish also drives reconnection: a Bluetooth
 * reset after five attempts, a delayed thread, or handler message 1. Vehicle-info results compare
 * the fuel type with the previous one and may restart a type 1 connection.
 */
package com.torvivio.caroo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.logging.Logger;
import com.torvivio.skids.R;

class MainStatusReceiver extends BroadcastReceiver {

	final MainActivity activity;

	MainStatusReceiver(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// extra is dereferenced only in the OBDSTATUS branch, so the other actions work even
		// without extras.
		Bundle extra = intent.getExtras();

		if ("com.torvivio.optimus.OBDSTATUS".equals(action)) {
			boolean connection = extra.getBoolean("obd connected");
			Logger.warn("MainActivity", "receiver() : ACTION_OBD_STATUS(connection = ("
					+ connection + ")");
			activity.setObdIconState(connection);

			// onConnected and requestVehicleInfo run only for a connected link whose service is
			// bound and reports type 1; other types get only the icon update.
			if (connection && activity.obdServiceConnection.getService() != null
					&& activity.obdServiceConnection.getService().getObdType() == 1) {
				activity.obdServiceConnection.getService().onConnected();
				activity.obdServiceConnection.getService().requestVehicleInfo();
			}
		} else if ("obd service started".equals(action)) {
			Logger.warn("MainActivity", "receiver() : ACTION_OBD_SERVICE_STARTED");
			activity.obdConnected = true;
		} else if ("obd service finished".equals(action)) {
			Logger.warn("MainActivity", "receiver() : ACTION_OBD_SERVICE_FINISHED "
					+ "(reconnect = " + activity.obdExitRequested
					+ " reset count = " + activity.obdConnectCount);
			activity.obdConnected = false;

			// When obdExitRequested is set, resetCounters runs before obdConnectCount is checked
			// below.
			if (!activity.isFinishing()) {
				if (activity.obdExitRequested)
					activity.resetCounters();

				// The branches are exclusive and checked in order: at a count of 5 the Bluetooth
				// reset wins even if delayedReconnect is already set. Setting delayedReconnect
				// here sends a later finish with fewer than five attempts down the delayed-thread
				// branch for as long as the flag stays set.
				if (activity.obdConnectCount >= 5) {
					// Too many connection attempts: toggle the Bluetooth adapter.
					activity.obdConnectCount = 0;
					activity.delayedReconnect = true;
					activity.resetBluetooth();
				}
				else if (activity.delayedReconnect) {
					DelayedMessageRunnable delayedMessageRunnable = new DelayedMessageRunnable(activity);
					new Thread(delayedMessageRunnable).start();

				} else if (activity.obdDevicesPaired) {
					CarooLog.warn(
							"MainActivity",
							"HANDLER_OBD_CONNECT"
									+ " : obdDevicesPaired");
					// Message code 1 is the same one MainBluetoothReceiver sends when a Bluetooth
					// reset completes.
					Message msg = new Message();
					msg.what = 1;
					activity.handler.sendMessage(msg);
				}
			}
		} else if ("obd not found".equals(action)) {
			Logger.logError("MainActivity", "receiver() : ACTION_OBD_NOT_FOUND");
		} else if ("get von vehicleinfo finished".equals(action)) {
			Logger.logError("MainActivity",
					"receiver() : ACTION_VON_GET_VEHICLEINFO_FINISHED");
			int fuelType = activity.persistentPrefs.getFuelType();
			
			Logger.info("MainActivity", "prevFuelType:" + activity.prevFuelType + ", currentFuelType:" + fuelType);
			
			// A changed fuel type restarts only a connection in state 1; prevFuelType is updated
			// afterwards in every case.
			if (fuelType != activity.prevFuelType) {
				if (activity.obdServiceConnection.getService() != null
						&& activity.obdServiceConnection.getService().getObdType() == 1) {
					activity.obdServiceConnection.getService().restartConnection();

					// Show a toast message
					if (activity.isActivityResumed() || activity.launchingMainFunction) {
						// The toast appears only while the activity is resumed or launching its
						// main function; otherwise the restart shows only as the cleared icon.
						Toast.makeText(
								activity,
								activity.getString(R.string.msg_obd_vonstd_restart),
								Toast.LENGTH_LONG).show();
					}
					activity.setObdIconState(false);
				}
			}
			activity.prevFuelType = fuelType;
		} else if ("set von vehicleinfo finished".equals(action)) {
			Logger.warn("MainActivity",
					"receiver() : ACTION_VON_SET_VEHICLEINFO_FINISHED");

			// After a set completes, the values are read back with requestVehicleInfo, again only
			// for a bound type 1 service.
			if (activity.obdServiceConnection.getService() != null
					&& activity.obdServiceConnection.getService().getObdType() == 1) {
				activity.obdServiceConnection.getService().requestVehicleInfo();
			}
		}
	}

}
