/*
 * Wraps the blackbox layout resource in a LinearLayout. Both constructors call initLayout, which
 * keeps the Context, inflates the resource as this view's only child and makes the view focusable
 * in touch mode.
 */
package com.torvivio.caroo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.torvivio.skids.R;

public class BlackBoxLayout extends LinearLayout {

	Context context = null;
	
	public BlackBoxLayout(Context context) {
		super(context);
		initLayout(context);
	}

	public BlackBoxLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}
	
	void initLayout(Context context) {
		this.context = context;
		
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot false, inflate returns the inflated root and addView attaches it.
		// Passing this as the parent still lets the root's XML layout parameters resolve against
		// this layout.
		addView(inflater.inflate(R.layout.blackbox, this, false));

		setFocusableInTouchMode(true);

	}

}
