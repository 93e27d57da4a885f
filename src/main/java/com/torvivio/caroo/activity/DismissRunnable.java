/*
 * Clears the stopped state on the UI: it shows the recording indicator, hides the blackbox-stopped
 * text, and dismisses and nulls each warning, critical and stall level task that is present.
 */
package com.torvivio.caroo.activity;

import android.view.View;

class DismissRunnable implements Runnable {
	final MainFuncActivity activity;
	DismissRunnable(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.setRecIndicator(true);
		activity.blackboxStoppedText.setVisibility(View.INVISIBLE);

		if (activity.warningLevelTask != null) {
			activity.warningLevelTask.dismiss();
			activity.warningLevelTask = null;
		}

		if (activity.criticalLevelTask != null) {
			activity.criticalLevelTask.dismiss();
			activity.criticalLevelTask = null;
		}
		
		if (activity.stallLevelTask != null) {
			activity.stallLevelTask.dismiss();
			activity.stallLevelTask = null;
		}
	}
}
