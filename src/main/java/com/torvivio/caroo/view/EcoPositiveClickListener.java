/*
 * Positive button handler for the sensor dialog. It writes the chosen sensor into the data
 * provider slot named by pendingSensorIndex, reloads the layout's slot assignments and redraws the
 * values. It then clears the edit state.
 */
package com.torvivio.caroo.view;

import android.content.DialogInterface;

import com.torvivio.caroo.util.CarooLog;

class EcoPositiveClickListener implements DialogInterface.OnClickListener {
	final MyCarEcoLayout ecoLayout;

	EcoPositiveClickListener(MyCarEcoLayout ecoLayout) {
		this.ecoLayout = ecoLayout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CarooLog.info("MyCarEcoLayout", "PositiveButton selected:" + which);

		dialog.dismiss();
		// Slots 0 to 3 each have their own setter, and -1 or any other value matches no case, so
		// nothing is stored.
		switch (ecoLayout.pendingSensorIndex) {
		case 0:
			ecoLayout.ecoDataProvider.setIndexItem0(ecoLayout.selectedSensorIndex);
			break;

		case 1:
			ecoLayout.ecoDataProvider.setIndexItem1(ecoLayout.selectedSensorIndex);
			break;

		case 2:
			ecoLayout.ecoDataProvider.setIndexItem2(ecoLayout.selectedSensorIndex);
			break;

		case 3:
			ecoLayout.ecoDataProvider.setIndexItem3(ecoLayout.selectedSensorIndex);
			break;
		}

		// The reload must follow the store so the layout's per-slot sensor fields show the new
		// choice before updateSensorValues reads them.
		ecoLayout.loadSensorIndexes();

		// Sensor 7 needs the best fuel economy reformatted before the values are redrawn.
		if (ecoLayout.selectedSensorIndex == 7) {
			double value = ecoLayout.ecoDataProvider.getBestFuelEconomy();
			ecoLayout.bestFuelEconomy = ecoLayout.formatFuelEconomy(value);
		}

		ecoLayout.updateSensorValues();

		// Clearing both indexes afterwards stops a stale choice from carrying over into the next
		// dialog.
		ecoLayout.pendingSensorIndex = -1;
		ecoLayout.selectedSensorIndex = -1;

	}
}
