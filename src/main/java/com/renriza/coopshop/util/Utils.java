package com.renriza.coopshop.util;

import android.content.Context;

public class Utils {

	/**
	 * Density-independent pixels to pixels on this device, rounded to the nearest pixel.
	 */
	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
