/*
 * Routes clicks from MainFuncActivity's buttons by view id. The launch button starts the chosen
 * app, and the emergency button raises a manual event on each recorder service that exists. The
 * my-car, blackbox, map and diagnostic buttons switch views through setViewNoHistory when
 * isOperationAllowed() permits. When navigation is blocked a toast is shown, except for the
 * diagnostic button, which then does nothing.
 */
package com.torvivio.caroo.activity;

import android.view.View;
import android.widget.Toast;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.skids.R;

import java.util.Calendar;

/**
 * Handles click events on buttons.
 */
class MainButtonClickListener implements View.OnClickListener {
	final MainFuncActivity activity;

	MainButtonClickListener(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_mainfunc_launchapp: {
			String defaultText = activity
					.getString(R.string.launchbutton_title);
			// A null package, or a button still showing the default title, means no app has been
			// chosen yet, so a toast asks the user to pick one.
			if (activity.launchPackageName == null
					|| activity.launchAppButton.getText().equals(defaultText)) {
				Toast.makeText(activity,
						activity.getString(R.string.msg_launcher_select),
						Toast.LENGTH_SHORT).show();
			} else {
				activity.launchApp(activity.launchPackageName);
			}
		}
			break;
		case R.id.button_mainfunc_emergency:
			CarooLog.debug("MainFuncActivity", "# User event detected! : "
					+ Calendar.getInstance().getTime());
			// The three services are checked independently. The blackbox and ratchet paths skip
			// when an earlier event is still pending or they are not recording, while bumblebee
			// only needs to be recording.
			if (activity.blackboxRecorder != null) {
				if (activity.blackboxRecorder.hasFakeEvents()) {
					CarooLog.debug("MainFuncActivity",
							"# previous event exist => skip");
				} else if (activity.blackboxRecorder.isRecording()) {
					activity.blackboxRecorder.notifyEvent();
				}
			}
			if (activity.ratchetService != null) {
				if (activity.ratchetService.hasPendingEvent()) {
					CarooLog.debug("MainFuncActivity",
							"# previous event exist => skip");
				} else if (activity.ratchetService.isRecording()) {
					activity.ratchetService.sendEvent();
				}
			}
			if (activity.bumblebeeService != null) {
				if (activity.bumblebeeService.isRecording()) {
					activity.bumblebeeService.onSensorEvent();
				}
			}
			break;
		case R.id.button_mainfunc_mycar:
			if (activity.isOperationAllowed()) {
				activity.setViewNoHistory(1);
			} else {
				Toast.makeText(
						activity,
						activity.getString(R.string.msg_cannot_touch_operation),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_mainfunc_blackbox:
			if (activity.isOperationAllowed()) {
				// Tapping blackbox while view 4 is already current is ignored.
				if (4 != activity.currentView) {
					activity.setViewNoHistory(4);
				}
			} else {
				Toast.makeText(
						activity,
						activity.getString(R.string.msg_cannot_touch_operation),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_mainfunc_map:
			if (activity.isOperationAllowed()) {
				activity.setViewNoHistory(5);
			} else {
				Toast.makeText(
						activity,
						activity.getString(R.string.msg_cannot_touch_operation),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_mainfunc_diag:
			if (activity.isOperationAllowed()) {
				// With mode 1 live data is requested through setMode(3) and shown after 3000 ms;
				// with mode 0 the stored obdData is shown at once.
				if (activity.obdConnectStatus == 1) {
					// Without a bound service nothing happens and no progress dialog appears.
					if (activity.obdConnection.getService() != null) {
						activity.obdConnection.getService().setPollMode(3);
						activity.uiHandler.post(new ShowProgressRunnable(
								activity));
						activity.uiHandler.postDelayed(new ShowDataRunnable(
								activity), 3000);
					}
				} else if (activity.obdConnectStatus == 0) {
					// The stored data is loaded with refresh(false, 0) before switching to view 3.
					// Any obdConnectStatus other than 1 or 0 leaves the click without effect.
					activity.dtcLayout.setDataMap(activity.obdData);
					activity.dtcLayout.refresh(false, 0);
					activity.setViewNoHistory(3);
				}
			}
			break;
		}
	}
}
