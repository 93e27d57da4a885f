/*
 * Dialog button handler that, unless the MainActivity is finishing, removes the pending
 * MSG_DISMISS_LOW_SPACE_DIALOG message and then shows the startup prompt.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class StopHandlerListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	StopHandlerListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!activity.isFinishing()) {
			activity.handler.removeMessages(MainActivity.MSG_DISMISS_LOW_SPACE_DIALOG);
			activity.showStartupPrompt();
		}
	}
}
