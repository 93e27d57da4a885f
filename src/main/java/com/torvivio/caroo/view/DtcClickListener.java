/*
 * Click handler that casts the DTC layout's activity to MainFuncActivity and pops its current
 * view.
 */
package com.torvivio.caroo.view;

import android.view.View;

import com.torvivio.caroo.activity.MainFuncActivity;

class DtcClickListener implements View.OnClickListener {
	final MyCarDtcLayout dtcLayout;
	
	DtcClickListener(MyCarDtcLayout dtcLayout) {
		this.dtcLayout = dtcLayout;
	}

	@Override
	public void onClick(View v) {
		((MainFuncActivity) dtcLayout.activity).popView();		
	}
}
