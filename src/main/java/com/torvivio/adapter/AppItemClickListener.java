/*
 * Handles taps in AppPickerDialog's list: makes the tapped row the only checked one, then confirms
 * it, which stores that app and closes the dialog.
 */
package com.torvivio.adapter;

import android.view.View;
import android.widget.AdapterView;

class AppItemClickListener implements AdapterView.OnItemClickListener
{
	final AppPickerDialog dialog;

	AppItemClickListener(AppPickerDialog pickerDialog)
	{
		dialog = pickerDialog;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		dialog.listView.clearChoices();

		dialog.listView.setItemChecked(position, true);

		dialog.confirmSelection(true);
	}
}
