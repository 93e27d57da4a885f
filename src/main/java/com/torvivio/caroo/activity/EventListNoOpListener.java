/*
 * Dialog button handler for EventListActivity whose onClick does nothing beyond the dialog's own
 * button handling.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class EventListNoOpListener implements DialogInterface.OnClickListener {

	final EventListActivity activity;

	EventListNoOpListener(EventListActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

}
