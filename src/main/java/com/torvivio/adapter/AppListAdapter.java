/*
 * Draws each launchable app in AppPickerDialog's list as a row with its position, icon, label and
 * a radio button. Icon and label load through the dialog's PackageManager, and the radio mirrors
 * the ListView's checked position. Both dialog fields must be set before the first row is drawn,
 * which initViews does before attaching this adapter.
 */
package com.torvivio.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvivio.skids.R;

import java.util.List;

class AppListAdapter extends ArrayAdapter
{
	final AppPickerDialog dialog;

	private LayoutInflater inflater = null;

	public AppListAdapter(AppPickerDialog pickerDialog, Context context,
			int resourceId, List list)
	{
		super(context, resourceId, list);

		dialog = pickerDialog;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Inflated without a parent; later calls get the recycled row back as convertView.
			convertView = inflater.inflate(R.layout.select_app_dialog_list_item, null);
		}

		TextView colIndex = (TextView) convertView.findViewById(R.id.index);
		TextView colLabel = (TextView) convertView.findViewById(R.id.pkgname);
		ImageView pkgIcon = (ImageView) convertView.findViewById(R.id.pkgIcon);

		RadioButton colRadioButton = (RadioButton) convertView.findViewById(R.id.radio_in_list);

		ResolveInfo appInfo = (ResolveInfo) getItem(index);

		colIndex.setText(String.valueOf(index));
		pkgIcon.setImageDrawable(appInfo.loadIcon(dialog.packageManager));
		colLabel.setText(appInfo.activityInfo.loadLabel(dialog.packageManager));
		// Cleared first because a recycled row may still show another row's check: with row 3
		// checked, the view reused for row 10 must come out unchecked.
		colRadioButton.setChecked(false);

		if (index == dialog.listView.getCheckedItemPosition())
		{
			colRadioButton.setChecked(true);
		}

		return convertView;
	}
}
