/*
 * Routes messages sent to the main activity by their what code, on the thread whose Looper the
 * handler was bound to when it was built. The Bluetooth case sets the activity's ready and paired
 * flags and starts the OBD connection. Other codes reconnect, disconnect or stop OBD, or close a
 * dialog by pressing its neutral button. Codes with no matching case are ignored.
 */
package com.torvivio.caroo.activity;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.lib.logging.Logger;
import com.torvivio.skids.R;

class MainHandler extends Handler {
	final MainActivity activity;

	MainHandler(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// HANDLER_CHOOSE_OBD
		case MainActivity.MSG_BT_ENABLE: {
			Logger.info("MainActivity", ">>> handleMessage() : HANDLER_CHOOSE_OBD");

			// Returning here leaves ready and obdDevicesPaired at their previous values.
			if (!activity.isBluetoothEnabled()) {
				Logger.warn("MainActivity", "bluetooth not ready !!! break");
				return;
			}

			if (activity.countObdDevices() > 0) {
				activity.ready = true;
				activity.obdDevicesPaired = true;
				activity.connectObd();
			} else {
				activity.obdDevicesPaired = false;
				// The toast appears only while the activity is in front or launching its main
				// function, so a check in the background stays silent.
				if (activity.isActivityResumed() || activity.launchingMainFunction) {
					Toast.makeText(activity, activity
							.getString(R.string.msg_no_obd), Toast.LENGTH_SHORT).show();
				}	
			}
			
			break;
		}
		// HANDLER_OBD_RECONNECT
		case 1: {
			CarooLog.info("MainActivity", "HANDLER_OBD_RECONNECT");
			activity.connectObd();
			break;
		}
		// HANDLER_NO_TOUCH
		case MainActivity.MSG_DISMISS_DRIVING_TOUCH_DEL_DIALOG: {
			CarooLog.info("MainActivity", "HANDLER_NO_TOUCH");
			// This runs the neutral button's own listener, so it needs driveTouchDialog already
			// created, or getButton yields null.
			activity.driveTouchDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
					.performClick();
			break;
		}
		// HANDLER_LOW_MEMORY
		case MainActivity.MSG_DISMISS_LOW_SPACE_DIALOG: {
			CarooLog.info("MainActivity", "HANDLER_LOW_MEMORY");
			activity.lowSpaceDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
					.performClick();
			break;
		}
		case 10:
			activity.disconnectObd();
			break;
		case MainActivity.MSG_BT_SELECTED_OBD:
			activity.stopObdForExit();
			break;
		}
	}
}
