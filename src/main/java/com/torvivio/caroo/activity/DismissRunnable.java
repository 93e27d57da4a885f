package com.torvivio.caroo.activity;

import android.view.View;

class DismissRunnable implements Runnable {
	final MainFuncActivity activity;
	DismissRunnable(MainFuncActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Shows the stopped state but hides its text. Then each pending task is cancelled and
		// cleared, so repeat runs are harmless.
		activity.setRecIndicator(true);
		activity.blackboxStoppedText.setVisibility(View.INVISIBLE);

		if (activity.recordTask != null) {
			activity.recordTask.dismiss();
			activity.recordTask = null;
		}

		if (activity.connectTask != null) {
			activity.connectTask.dismiss();
			activity.connectTask = null;
		}
		
		if (activity.obdTask != null) {
			activity.obdTask.dismiss();
			activity.obdTask = null;
		}
	}
}
