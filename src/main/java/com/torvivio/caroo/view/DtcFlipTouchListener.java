/*
 * Turns horizontal swipes on the DTC layout's flipper into page changes. ACTION_DOWN records the
 * start point in the layout, and ACTION_UP compares the end X with it, flips with matching slide
 * animations, then refreshes the page indicator.
 */
package com.torvivio.caroo.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

class DtcFlipTouchListener implements View.OnTouchListener {
	final MyCarDtcLayout dtcLayout;

	DtcFlipTouchListener(MyCarDtcLayout dtcLayout) {
		this.dtcLayout = dtcLayout;
	}

	@Override
	public boolean onTouch(View view, final MotionEvent event) {

		// Touches on any other view go unhandled so they reach their normal handlers.
		if (view != dtcLayout.flipper) {
			return false;
		}

		final ViewFlipper flipper = (ViewFlipper) view;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			dtcLayout.touchX = event.getX();
			dtcLayout.touchY = event.getY();
			break;

		case MotionEvent.ACTION_UP:
			dtcLayout.lastTouchX = event.getX();
			// Only moves wider than 50 pixels count, for example down at 300 and up at 200 gives
			// 100 and flips, while 280 gives 20 and is ignored.
			if (Math.abs(dtcLayout.lastTouchX - dtcLayout.touchX) > 50) {
				// A leftward swipe shows the next page and a rightward one shows the previous.
				if (dtcLayout.lastTouchX < dtcLayout.touchX) {
					flipper.setInAnimation(dtcLayout.slideInRight);
					flipper.setOutAnimation(dtcLayout.slideOutLeft);
					flipper.showNext();
				}
				else if (dtcLayout.lastTouchX > dtcLayout.touchX) {
					flipper.setInAnimation(dtcLayout.slideInLeft);
					flipper.setOutAnimation(dtcLayout.slideOutRight);
					flipper.showPrevious();
				}
				dtcLayout.updatePageIndicator();
			}
			break;

		}

		// Returning true for every event, ACTION_DOWN included, is what keeps the later ACTION_UP
		// of the gesture coming to this listener.
		return true;
	}

}
