/*
 * Shows a rating prompt as an AlertDialog over this activity, with the app's full name in the
 * message. Rate, cancel and back-cancel each go to their own listener, and the rate listener also
 * gets this app's package name.
 */
package com.torvivio.caroo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.torvivio.skids.R;

public class ShowRatingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final String appName = getString(R.string.app_full_name);
		final String packageName =  getApplicationInfo().packageName;	
	
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(String.format(getString(R.string.app_rating), appName))
				.setPositiveButton(R.string.rate, new RateClickListener(this, packageName))
				.setNegativeButton(android.R.string.cancel, new RateCancelListener(this))
				.setOnCancelListener(new RateDismissListener(this))
				.create();
				
		alertDialog.show();
	}
}
