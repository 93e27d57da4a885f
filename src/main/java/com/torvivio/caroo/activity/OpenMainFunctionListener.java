package com.torvivio.caroo.activity;

import android.view.View;

/**
 * Opens the main function of the activity when the view is clicked.
 */
class OpenMainFunctionListener implements View.OnClickListener {

	/** This activity. */
	final MainActivity activity;

	/**
	 * Constructs an <code>OpenMainFunctionListener</code>.
	 * 
	 * @param activity
	 *            the activity that uses this listener.
	 */
	OpenMainFunctionListener(MainActivity activity) {
		// Keeps the activity so a click can open its main function.
		this.activity = activity;
	}

	/**
	 * Every click calls openMainFunction again; repeated clicks are not filtered here.
	 */
	@Override
	public void onClick(View view) {
		// Runs on the UI thread, as View click callbacks do.
		activity.openMainFunction();
	}
}
