/*
 * Lets the user pick one installed app from the launcher entries of every other app, sorted by
 * label, with the entry of a given package checked in advance. onCreate sets the layout and only
 * then builds the list, since the views come from that layout. A tap confirms the checked entry;
 * cancel, back and a window detach close without confirming. Whichever close comes first hands the
 * listener the confirmed ResolveInfo, or null if none was confirmed, at most once.
 */
package com.torvivio.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.torvivio.skids.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppPickerDialog extends Dialog
{
	/**
	 * Package-private so AppListAdapter can load icons and labels; assigned in initViews.
	 */
	PackageManager packageManager;

	/**
	 * Read by AppItemClickListener and AppListAdapter for the checked position.
	 */
	ListView listView;

	private Context context;
	/**
	 * Stays null unless confirmSelection(true) finds a checked row.
	 */
	private ResolveInfo selectedApp = null;
	private AppSelectedListener listener = null;
	private String preselectedPackage;

	private List apps = null;
	private AppListAdapter appAdapter;
	private Button cancelButton = null;

	public AppPickerDialog(Context context, String preselectPackage)
	{
		super(context);

		this.context = context;
		this.preselectedPackage = preselectPackage;
	}

	private void initViews()
	{
		packageManager = context.getPackageManager();

		apps = new ArrayList();
		// Needs packageManager, assigned just above; replaces apps with the queried list.
		loadLaunchableApps();

		listView = (ListView) findViewById(R.id.applist);
		appAdapter = new AppListAdapter(this, context, R.layout.select_app_dialog_list_item,
				apps);
		listView.setAdapter(appAdapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AppItemClickListener(this));

		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(cancelListener);

		// Checks and scrolls to the first entry of the preselected package; a null package, or one
		// not in the list, leaves nothing checked. The check alone does not set selectedApp, so
		// backing out still reports null.
		for (int i = 0; i < appAdapter.getCount(); i++)
		{
			String packageName = ((ResolveInfo) appAdapter.getItem(i)).activityInfo.packageName;

			if (preselectedPackage != null && preselectedPackage.equals(packageName))
			{
				listView.setItemChecked(i, true);
				listView.setSelection(i);

				break;
			}
		}
	}

	private void loadLaunchableApps()
	{
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		apps = packageManager.queryIntentActivities(intent, 0);

		// Leave this application itself out of the list
		for (int i = 0; i < apps.size(); i++)
		{
			// Removes only the first entry of this package; the break also ends the loop right
			// after the list shifts.
			if (((ResolveInfo) apps.get(i)).activityInfo.packageName.equals(context.getPackageName()))
			{
				apps.remove(i);
				break;
			}
		}

		// Orders entries by the label each activity shows.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));
	}

	public void setListener(AppSelectedListener listener)
	{
		this.listener = listener;
	}

	public void confirmSelection(boolean selected)
	{
		if (selected)
		{
			int itemPos = listView.getCheckedItemPosition();

			// With nothing checked, the earlier selectedApp is kept.
			if (itemPos != ListView.INVALID_POSITION)
			{
				selectedApp = (ResolveInfo) appAdapter.getItem(itemPos);
			}
		}

		dismiss();
	}

	@Override
	public void dismiss()
	{
		// The first dismiss, whatever its cause, reports to the listener; the detach it brings
		// (or any later dismiss) finds no listener left.
		super.dismiss();

		if (listener != null)
		{
			AppSelectedListener reported = listener;
			// Cleared before the call, so a dismiss started from inside onAppSelected does not
			// report again.
			listener = null;
			reported.onAppSelected(selectedApp);
		}
	}

	@Override
	public void onBackPressed()
	{
		confirmSelection(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.packagelistdialog);

		initViews();
	}

	@Override
	public void onDetachedFromWindow()
	{
		// Detaching without a dismiss (the window closed with its activity) reports once too.
		confirmSelection(false);
		super.onDetachedFromWindow();
	}

	/**
	 * Created with the instance, before onCreate attaches it to the cancel button.
	 */
	View.OnClickListener cancelListener = new CancelClickListener(this);
}
