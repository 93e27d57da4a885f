/*
 * Commits use_location_agreement_preference as true, then calls checkAgreementAndStart again, so
 * the startup check runs once more with the flag already set.
 */
package com.torvivio.caroo.activity;

import android.content.DialogInterface;

class LocationAgreementListener implements DialogInterface.OnClickListener {

	final MainActivity activity;

	LocationAgreementListener(MainActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.preferencesEditor.putBoolean(
				"use_location_agreement_preference", true);
		activity.preferencesEditor.commit();
		activity.checkAgreementAndStart();
	}
}
