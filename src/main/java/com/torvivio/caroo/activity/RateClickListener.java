package com.torvivio.caroo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

class RateClickListener implements DialogInterface.OnClickListener {
	
	final ShowRatingActivity activity;
	private final String packageName;

	RateClickListener(ShowRatingActivity activity, String packageName) {
		this.activity = activity;
		this.packageName = packageName;
	}
	@Override
	public void onClick(DialogInterface dialog, int id) {	
		long time = System.currentTimeMillis();	
		SharedPreferences pref = activity.getSharedPreferences("app_rater", 0);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("rate_time", time);
		// The time is committed before the launch attempt, so it is kept even if no app can open
		// the link.
		editor.commit();
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + packageName));
			activity.startActivity(intent);
		}
		catch (Exception e) {
		}
		// Any launch failure is ignored, and the activity still finishes.
		activity.finish();
	}
}
