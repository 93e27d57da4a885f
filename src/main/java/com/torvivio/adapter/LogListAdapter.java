/*
 * Lists File items by name, each with the same icon, and marks one chosen row with a highlighted
 * background. selectedPosition starts at -1, so no row is marked until setSelectedPosition is
 * called. That setter redraws the list, while setIconResource only affects rows drawn afterwards.
 */
package com.torvivio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvivio.skids.R;

import java.io.File;
import java.util.List;

public class LogListAdapter extends ArrayAdapter {
	
	private final LayoutInflater inflater; 
	private int selectedPosition = -1;
	private int iconResource = R.drawable.log_normal_selector;
	
	public LogListAdapter(Context context, int resource,
			int textViewResourceId, List objects) {
		// getView inflates log_item itself, so these resource ids only reach ArrayAdapter.
		super(context, resource, textViewResourceId, objects);

		inflater = LayoutInflater.from(context);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setIconResource(int resid) {
		this.iconResource = resid;
	}
	
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
		    convertView = inflater.inflate(R.layout.log_item, null);
		}
		
		// Both branches set a background because a recycled row may still carry another position's
		// highlight.
		if (selectedPosition == position) {
			convertView.setBackgroundResource(R.drawable.log_08_bg_pat_on);
		} else {
			convertView.setBackgroundResource(R.drawable.log_08_bg_pat);
		}
		
		// Items must be File objects; anything else fails this cast.
		File f = (File) getItem(position);
		
		ImageView fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
		fileIcon.setImageResource(iconResource);
		TextView fileName = (TextView) convertView.findViewById(R.id.file_name);
		fileName.setText(f.getName());
		
		return convertView;
	}

}
