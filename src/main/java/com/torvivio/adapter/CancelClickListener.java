/*
 * Closes the picker dialog when its cancel button is clicked; clicks from any other view id do
 * nothing.
 */
package com.torvivio.adapter;

import android.view.View;

import com.torvivio.skids.R;

class CancelClickListener implements View.OnClickListener
{
	final AppPickerDialog dialog;

	CancelClickListener(AppPickerDialog pickerDialog)
	{
		dialog = pickerDialog;
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.cancel:
			dialog.dismiss();
			break;
		}
	}
}
