package com.ralnelia.bluetoothdiscovery.util;

import android.content.Context;

public class UIUtil {

	/**
	 * Subtracts 0.5 from the given value and divides the result by the
	 * device's display density.
	 * 
	 * @param dp
	 *            The value to convert
	 * @param context
	 *            Context to get resources and device specific display metrics
	 * @return The converted value
	 */

	public static float convertFromDp(int dp, Context context) {
		// For example, dp 41 at density 2 gives 20.25.
		float scale = context.getResources().getDisplayMetrics().density;
		return (dp - 0.5f) / scale;
	}
}
