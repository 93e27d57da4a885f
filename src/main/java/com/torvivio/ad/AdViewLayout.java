/*
 * Hosts a banner ad: every constructor inflates the ad_admob layout into this LinearLayout, finds
 * the AdView inside it by id and asks it to load an ad, so the layout loads an ad whether it is
 * built from XML or from code.
 */
package com.torvivio.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.torvivio.skids.R;

public class AdViewLayout extends LinearLayout {
	
	public AdViewLayout(Context context) {
		super(context);
		initAdView();
	}

	public AdViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAdView();
	}

	public AdViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAdView();
	}

	private void initAdView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false and then added, so the ad layout becomes this layout's
		// single child.
		addView(inflater.inflate(R.layout.ad_admob, this, false));
		AdView adView = (AdView) findViewById(R.id.adview);
		adView.loadAd(new AdRequest());
	}
}
