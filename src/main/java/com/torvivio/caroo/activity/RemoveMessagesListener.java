/*
 * Dialog button handler that, unless the MainActivity is finishing, drops any pending
 * MSG_DISMISS_DRIVING_TOUCH_DEL_DIALOG messages from its handler so the queued dismiss never
 * fires.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class RemoveMessagesListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	RemoveMessagesListener(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!activity.isFinishing()) {
			activity.handler.removeMessages(MainActivity.MSG_DISMISS_DRIVING_TOUCH_DEL_DIALOG);
		}
	}
}
