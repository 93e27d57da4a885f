/*
 * Told at most once when AppPickerDialog closes; null means nothing was confirmed.
 */
package com.torvivio.adapter;

import android.content.pm.ResolveInfo;

public interface AppSelectedListener
{
	public void onAppSelected(ResolveInfo appInfo);
}
