/*
 * Keeps a row's name and value TextViews after one lookup, so a recycled row is not searched
 * again.
 */
package com.torvivio.caroo.view;

import android.view.View;
import android.widget.TextView;

import com.torvivio.skids.R;

class ObdItemHolder {
	final MyCarDetailLayout layout;

	TextView nameView;
	TextView valueView;

	ObdItemHolder(MyCarDetailLayout layout, View base) {
		this.layout = layout;
		// Either view is null if the layout passed in has no view with that id.
		nameView = (TextView) base.findViewById(R.id.obditem_name);
		valueView = (TextView) base.findViewById(R.id.obditem_value);
	}


	TextView getNameView() {
		return nameView;
	}

	TextView getValueView() {
		return valueView;
	}

}
