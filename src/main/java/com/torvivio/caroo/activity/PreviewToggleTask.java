/*
 * Hides the stopped text and alternates on pendingStart. A run that finds it false sets it; a run
 * that finds it true clears it and starts blackboxRecorder on the blackbox surface, or
 * bumblebeeService if there is no recorder.
 */
package com.torvivio.caroo.activity;

import android.view.View;

class PreviewToggleTask implements Runnable {
	final MainFuncActivity activity;

	PreviewToggleTask(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.blackboxStoppedText.setVisibility(View.INVISIBLE);
		if (activity.pendingStart) {
			activity.pendingStart = false;
			if (activity.blackboxRecorder != null) {
				activity.blackboxRecorder.start(activity.blackboxSurface
						.getHolder().getSurface());
			} else if (activity.bumblebeeService != null) {
				activity.bumblebeeService.startWithSurface(activity.blackboxSurface.getHolder()
						.getSurface());
			}
		} else {
			activity.pendingStart = true;
		}
	}
}
