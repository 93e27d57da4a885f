/*
 * Receives blackbox service callbacks and turns each one into a Runnable posted to the activity's
 * uiHandler, skipping the post once the activity is finishing. Storage-level callbacks create
 * warning, critical and stall dialog tasks and store them on the activity. Errors are dispatched
 * by type code, and lifecycle callbacks post the activity's shared task objects.
 */
package com.torvivio.caroo.activity;

import com.torvivio.caroo.util.CarooLog;
import com.torvivio.optimus.blackbox.BlackboxCallback;

/** Blackbox callback listener */
class ServiceStatusListener implements BlackboxCallback {
	final MainFuncActivity activity;

	ServiceStatusListener(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPrepared() {
		if (!activity.isFinishing()) {
			activity.uiHandler.post(activity.startBlackboxTask);
		}
	}

	@Override
	public void onError(int type, int errorCode) {
		// Type codes 100 to 103 are handled and any other code is ignored; a releasing error is
		// only logged.
		switch (type) {
		case 100:
			CarooLog.error("MainFuncActivity", "Error while preparing!");
			if (!activity.isFinishing()) {
				// The errorCode is passed on so that code 2 adds the camera message.
				activity.prepareErrorTask = new PrepareErrorTask(activity,
						errorCode);
				activity.uiHandler.post(activity.prepareErrorTask);
			}
			break;
		case 101:
			CarooLog.error("MainFuncActivity", "Error while releasing!");
			break;

		case 102:
			CarooLog.error("MainFuncActivity", "Error while configuring!");
			if (!activity.isFinishing()) {
				activity.uiHandler.post(activity.configErrorTask);
			}
			break;

		case 103:
			CarooLog.error("MainFuncActivity", "Error while running!");
			// Only one running-error dialog at a time; runningErrorTask is cleared when it is
			// dismissed, cancelled or timed out.
			if (!activity.isFinishing() && activity.runningErrorTask == null) {
				activity.runningErrorTask = new RunningErrorDialogTask(activity,
						errorCode);
				activity.uiHandler.post(activity.runningErrorTask);
			}
			break;
		}
	}

	@Override
	public void onWarning(long availableMb) {
		if (!activity.isFinishing()) {
			// The task is kept in warningLevelTask so the critical and stall dialogs can close it.
			activity.warningLevelTask = new WarningLevelDialogTask(activity,
					availableMb);
			activity.uiHandler.post(activity.warningLevelTask);
		}
	}

	@Override
	public void onEventExtracted(boolean success) {
		if (!activity.isFinishing()) {
			// The success flag selects the PreviewStateTask branch: count the event, or try a
			// recorder restart.
			activity.uiHandler
					.post(new PreviewStateTask(activity, success));
		}
	}

	@Override
	public void onReleased() {
	}

	@Override
	public void onCritical(long availableMb) {
		if (!activity.isFinishing()) {
			// Kept in criticalLevelTask so the stall dialog can close it.
			activity.criticalLevelTask = new CriticalLevelDialogTask(activity,
					availableMb);
			activity.uiHandler.post(activity.criticalLevelTask);
		}
	}

	@Override
	public void onConfigLoading() {
		if (!activity.isFinishing()) {
			// Config loading and config ready pair up to show and then dismiss the progress
			// dialog.
			activity.uiHandler.post(activity.showProgressTask);
		}
	}

	@Override
	public void onStall(long availableMb) {
		if (!activity.isFinishing()) {
			// Kept in stallLevelTask, which StallLevelClickListener clears.
			activity.stallLevelTask = new StallLevelDialogTask(activity,
					availableMb);
			activity.uiHandler.post(activity.stallLevelTask);
		}
	}

	@Override
	public void onConfigReady() {
		if (!activity.isFinishing()) {
			activity.uiHandler.post(activity.dismissProgressTask);
		}
	}

	@Override
	public void onStarted() {
		if (!activity.isFinishing()) {
			activity.uiHandler.post(activity.recordingStartedTask);
		}
	}

	@Override
	public void onStopped() {
		if (!activity.isFinishing()) {
			activity.uiHandler.post(activity.updateViewTask);
		}
	}

	@Override
	public void onEventExtracting() {
		if (!activity.isFinishing()) {
			// A new EventDialogTask with sound is built for each extraction and replaces any
			// dialog already shown.
			activity.uiHandler.post(new EventDialogTask(activity, true));
		}
	}

	@Override
	public void onStallCleared() {
		if (!activity.isFinishing()) {
			activity.uiHandler.post(activity.dismissTask);
		}
	}
}
