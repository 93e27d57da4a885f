/*
 * Shows an ad as a preference row: each onCreateView call returns a new AdViewLayout, which loads
 * its own ad, in place of the usual title and summary row.
 */
package com.torvivio.ad;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AdViewPreference extends Preference {

	public AdViewPreference(Context context) {
		super(context);
	}

	public AdViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdViewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		return new AdViewLayout(getContext());
	}
}
