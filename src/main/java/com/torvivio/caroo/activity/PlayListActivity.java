/*
 * Hosts three tabs, each running its own list activity, with indicator views inflated from layouts
 * and kept so their titles can be recoloured. The tabs carry ids tab1 to tab3, which onTabChanged
 * matches to highlight one title. Every tab gets the unselected background and the current tab the
 * selected one, both at creation and on each change.
 */
package com.torvivio.caroo.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.torvivio.skids.R;

public class PlayListActivity extends TabActivity implements TabHost.OnTabChangeListener  {
	
	TabHost tabHost;
	TextView ordinaryTitle;
	TextView eventTitle;
	TextView tripTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ordinaryTabIndicator = inflater.inflate(R.layout.ordinary_tab, null);
		View eventTabIndicator = inflater.inflate(R.layout.event_tab, null);
		View tripTabIndicator = inflater.inflate(R.layout.trip_tab, null);

		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
		
		ordinaryTitle = (TextView)ordinaryTabIndicator.findViewById(R.id.ordinary_title);
		eventTitle = (TextView)eventTabIndicator.findViewById(R.id.event_title);
		tripTitle = (TextView)tripTabIndicator.findViewById(R.id.trip_title);
		
		// Tab order fixes indices 0 to 2, used by getCurrentTab in onTabChanged, and the ids here
		// must equal the strings compared there.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(ordinaryTabIndicator).setContent(new Intent(this, OrdinalListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(eventTabIndicator).setContent(new Intent(this, EventListActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(tripTabIndicator).setContent(new Intent(this, TripListActivity.class)));
		//set first tab as default (zero based)
		for(int i=0;i< tabHost.getTabWidget().getChildCount();i++)
		{
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.log_08_mnu_bg); // unselected
		}
		// Selection styling is applied here directly so the first tab looks selected from the
		// start.
		tabHost.getTabWidget().setCurrentTab(0);
		tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.log_08_mnu_bg_on); // selected
	}

	@Override
	public void onTabChanged(String tabId) {
		for(int i=0;i< tabHost.getTabWidget().getChildCount();i++)
        {
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.log_08_mnu_bg); // unselected
        }
		// The current tab's index picks the child to mark, so the tab widget's children must
		// follow the order the tabs were added in.
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.log_08_mnu_bg_on); // selected
		// The selected tab's title gets the first colour and the other two the second; an unknown
		// id leaves all colours unchanged.
		if(tabId.equals("tab1"))
		{
			ordinaryTitle.setTextColor(Color.parseColor("#fed661"));
			eventTitle.setTextColor(Color.parseColor("#b0b0b0"));
			tripTitle.setTextColor(Color.parseColor("#b0b0b0"));
		}else if(tabId.equals("tab2"))
		{
			ordinaryTitle.setTextColor(Color.parseColor("#b0b0b0"));
			eventTitle.setTextColor(Color.parseColor("#fed661"));
			tripTitle.setTextColor(Color.parseColor("#b0b0b0"));
		}else if(tabId.equals("tab3"))
		{
			ordinaryTitle.setTextColor(Color.parseColor("#b0b0b0"));
			eventTitle.setTextColor(Color.parseColor("#b0b0b0"));
			tripTitle.setTextColor(Color.parseColor("#fed661"));
		}

	}

}
