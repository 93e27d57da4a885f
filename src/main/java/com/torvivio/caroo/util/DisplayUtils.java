package com.torvivio.caroo.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to pixels for the given context's display.
 */
public class DisplayUtils {

	/**
	 * The result is truncated: 10 dp at density 1.5 gives 15 px, and 1 dp at 1.5 gives 1.
	 */
	public static int dpToPx(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
