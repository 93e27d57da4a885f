/*
 * Records the item picked in the sensor dialog as the layout's selectedSensorIndex. Nothing is
 * stored in the data provider until the positive button is pressed.
 */
package com.torvivio.caroo.view;

import android.content.DialogInterface;

import com.torvivio.caroo.util.CarooLog;

class EcoDialogItemClickListener implements DialogInterface.OnClickListener {
	final MyCarEcoLayout ecoLayout;

	EcoDialogItemClickListener(MyCarEcoLayout ecoLayout) {
		this.ecoLayout = ecoLayout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CarooLog.info("MyCarEcoLayout", "item selected:" + which);
		ecoLayout.selectedSensorIndex = which;
	}
}
