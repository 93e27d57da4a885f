package com.torvivio.caroo.view;

import android.view.View;

import com.torvivio.caroo.activity.MainFuncActivity;

/**
 * Back button handler for the detail layout: pops the current view, which requires the layout's
 * activity to be a MainFuncActivity.
 */
class MyCarDetailClickListener implements View.OnClickListener {
	final MyCarDetailLayout detailLayout;

	MyCarDetailClickListener(MyCarDetailLayout detailLayout) {
		this.detailLayout = detailLayout;
	}

	/**
	 * If the layout's activity is not a MainFuncActivity, this cast throws ClassCastException.
	 */
	@Override
	public void onClick(View v) {
		((MainFuncActivity) detailLayout.activity).popView();
	}
}
