package com.torvivio.caroo.activity;

import android.view.View;

/**
 * Opens the main function of the activity when the view is clicked.
 */
class MainButtonClickListener2 implements View.OnClickListener {

	/** This activity. */
	final MainActivity activity;

	/**
	 * Constructs a <code>MainButtonClickListener2</code>.
	 * 
	 * @param activity
	 *            the activity that uses this listener.
	 */
	MainButtonClickListener2(MainActivity activity) {
		// Keeps the activity so a click can open its main function.
		this.activity = activity;
	}

	/**
	 * Every click calls openMainFunction again; repeated clicks are not filtered here.
	 */
	@Override
	public void onClick(View view) {
		activity.openMainFunction();
	}
}
