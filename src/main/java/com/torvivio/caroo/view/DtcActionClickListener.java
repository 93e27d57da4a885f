/*
 * Click handler that casts the DTC layout's activity to MainFuncActivity and switches it to view 2
 * without keeping history.
 */
package com.torvivio.caroo.view;

import android.view.View;

import com.torvivio.caroo.activity.MainFuncActivity;

class DtcActionClickListener implements View.OnClickListener {
	final MyCarDtcLayout dtcLayout;
	
	DtcActionClickListener(MyCarDtcLayout dtcLayout) {
		this.dtcLayout = dtcLayout;
	}

	@Override
	public void onClick(View v) {
		((MainFuncActivity) dtcLayout.activity).setViewNoHistory(2);
	}
}
