/*
 * Cancel listener that finishes the ShowRatingActivity when the dialog is cancelled rather than
 * answered with a button.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class RateDismissListener implements DialogInterface.OnCancelListener {

	final ShowRatingActivity activity;

	RateDismissListener(ShowRatingActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
