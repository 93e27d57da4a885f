/*
 * Dialog button handler that resets the provider's best fuel economy, reformats the fresh value
 * into the layout and redraws the sensor values.
 */
package com.torvivio.caroo.view;

import android.content.DialogInterface;

class EcoResetClickListener implements DialogInterface.OnClickListener {
	final MyCarEcoLayout ecoLayout;

	EcoResetClickListener(MyCarEcoLayout ecoLayout) {
		this.ecoLayout = ecoLayout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The value is read back after the reset so the text shows what the provider now holds.
		ecoLayout.ecoDataProvider.resetBestFuelEconomy();
		double value = ecoLayout.ecoDataProvider.getBestFuelEconomy();
		ecoLayout.bestFuelEconomy = ecoLayout.formatFuelEconomy(value);
		ecoLayout.updateSensorValues();
	}
}
