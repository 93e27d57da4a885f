/*
 * Tap handler for the four eco value views. It opens the reset dialog only when the tapped slot
 * currently shows sensor 7, and any other sensor or view id does nothing.
 */
package com.torvivio.caroo.view;

import android.view.View;

import com.torvivio.skids.R;

class EcoValueClickListener implements View.OnClickListener{
	final MyCarEcoLayout ecoLayout;
	
	EcoValueClickListener(MyCarEcoLayout ecoLayout) {
		this.ecoLayout = ecoLayout;
	}

	@Override
	public void onClick(View v) {
		// Each view id is checked against its own slot's sensor, so a sensor 7 in one slot does
		// not make taps on the other slots open the dialog.
		switch (v.getId()) {
		case R.id.mycar_value_left_top:
			if (ecoLayout.topLeftSensor == 7) {
				ecoLayout.showResetDialog();
			}
			break;

		case R.id.mycar_value_left_bottom:
			if (ecoLayout.bottomLeftSensor == 7) {
				ecoLayout.showResetDialog();
			}
			break;

		case R.id.mycar_value_right_top:
			if (ecoLayout.topRightSensor == 7) {
				ecoLayout.showResetDialog();
			}
			break;

		case R.id.mycar_value_right_bottom:
			if (ecoLayout.bottomRightSensor == 7) {
				ecoLayout.showResetDialog();
			}
			break;
		}	
	}
}
