/*
 * Dialog button handler that finishes the ShowRatingActivity without writing any rating
 * preference.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class RateCancelListener implements DialogInterface.OnClickListener {
	
	final ShowRatingActivity activity;

	RateCancelListener(ShowRatingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.finish();
	}

}
