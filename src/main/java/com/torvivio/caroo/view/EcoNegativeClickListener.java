/*
 * Negative button handler for the sensor dialog that dismisses it and discards the choice in
 * progress.
 */
package com.torvivio.caroo.view;

import android.content.DialogInterface;

import com.torvivio.caroo.util.CarooLog;

class EcoNegativeClickListener implements DialogInterface.OnClickListener{
	final MyCarEcoLayout ecoLayout;
	
	EcoNegativeClickListener(MyCarEcoLayout ecoLayout) {
		this.ecoLayout = ecoLayout;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		CarooLog.info("MyCarEcoLayout", "NegativeButton selected:" + which);
		dialog.dismiss();
		// Using -1 for both indexes marks that no slot is being edited, so a later positive click
		// stores nothing.
		ecoLayout.pendingSensorIndex = -1;
		ecoLayout.selectedSensorIndex = -1;
	}
}
