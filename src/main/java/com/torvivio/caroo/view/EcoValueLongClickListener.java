/*
 * Long-press handler for the four eco value views that starts a sensor change. It records which
 * slot is being edited, preselects that slot's current sensor and shows the sensor dialog. The
 * dialog listeners finish or clear this state.
 */
package com.torvivio.caroo.view;

import android.view.View;

import com.torvivio.skids.R;

class EcoValueLongClickListener implements View.OnLongClickListener {
	final MyCarEcoLayout ecoLayout;

	EcoValueLongClickListener(MyCarEcoLayout ecoLayout) {
		this.ecoLayout = ecoLayout;
	}

	@Override
	public boolean onLongClick(View v) {
		// Slots are numbered 0 top-left, 1 bottom-left, 2 top-right, 3 bottom-right, matching the
		// setters used by the positive handler.
		switch (v.getId()) {
		case R.id.mycar_value_left_top:
			ecoLayout.pendingSensorIndex = 0;
			ecoLayout.selectedSensorIndex = ecoLayout.topLeftSensor;
			break;

		case R.id.mycar_value_left_bottom:
			ecoLayout.pendingSensorIndex = 1;
			ecoLayout.selectedSensorIndex = ecoLayout.bottomLeftSensor;
			break;

		case R.id.mycar_value_right_top:
			ecoLayout.pendingSensorIndex = 2;
			ecoLayout.selectedSensorIndex = ecoLayout.topRightSensor;
			break;

		case R.id.mycar_value_right_bottom:
			ecoLayout.pendingSensorIndex = 3;
			ecoLayout.selectedSensorIndex = ecoLayout.bottomRightSensor;
			break;
		}

		// An id not listed leaves both indexes unchanged, yet the dialog still opens.
		ecoLayout.createSensorDialog().show();

		// Returning true consumes the press, so no normal click fires after it.
		return true;
	}
}
