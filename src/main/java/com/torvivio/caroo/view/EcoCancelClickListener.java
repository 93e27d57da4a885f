/*
 * Dialog button handler that cancels the dialog and leaves the eco layout's pending and selected
 * sensor indexes as they are.
 */
package com.torvivio.caroo.view;

import android.content.DialogInterface;

class EcoCancelClickListener implements DialogInterface.OnClickListener {
	final MyCarEcoLayout ecoLayout;

	EcoCancelClickListener(MyCarEcoLayout ecoLayout) {
		this.ecoLayout = ecoLayout;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
