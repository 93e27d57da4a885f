/*
 * Opens the store page for a fixed package id through an ACTION_VIEW intent on a market URI, which
 * the system routes to a handling app.
 */
package com.torvivio.caroo.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class MarketClickListener implements View.OnClickListener {
	
	final MainActivity activity;
	MarketClickListener(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		Uri uri = Uri.parse("market://details?id=com.example.dashboard");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}
}
