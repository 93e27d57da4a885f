package com.torvivio.caroo.activity;

import android.content.Intent;
import android.view.View;

/**
 * Launches the play list activity when the view is clicked.
 */
class PlayListClickListener implements View.OnClickListener {

	/** This activity. */
	final MainActivity activity;

	/**
	 * Constructs a <code>PlayListClickListener</code>.
	 * 
	 * @param activity
	 *            the activity that uses this listener.
	 */
	PlayListClickListener(MainActivity activity) {
		// The activity is used both as the intent's context and to start the play list screen.
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// An explicit intent naming PlayListActivity, so it launches no matter which filters are
		// declared.
		Intent intent = new Intent(activity, PlayListActivity.class);
		activity.startActivity(intent);
	}
}
