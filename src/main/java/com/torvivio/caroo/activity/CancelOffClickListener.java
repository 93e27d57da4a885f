/*
 * Cancels the shared auto-off countdown when the user picks the negative button, so the activity
 * keeps running.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class CancelOffClickListener implements DialogInterface.OnClickListener {
	final ShowAutoOffDialogRunnable owner;
	CancelOffClickListener(ShowAutoOffDialogRunnable owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.receiver.timer.cancel();
	}
}
