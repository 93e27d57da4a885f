/*
 * Cancels the shared auto-off countdown when the dialog is dismissed by back or an outside touch,
 * so OK is not auto-clicked.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class AutoOffCancelListener implements DialogInterface.OnCancelListener {
	final ShowAutoOffDialogRunnable owner;
	AutoOffCancelListener(ShowAutoOffDialogRunnable owner) {
		this.owner = owner;
	}
	
	@Override
	public void onCancel(DialogInterface arg0) {
		owner.receiver.timer.cancel();
	}
}
