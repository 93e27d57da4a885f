/*
 * Dialog click listener that dismisses the dialog it was clicked on and does nothing else.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
	final MainFuncActivity activity;

	DismissListener(MainFuncActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
