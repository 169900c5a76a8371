/*
 * Converts dip to pixels, rounding to the nearest pixel: 11 dip at density 1.5 gives 17.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import android.content.Context;

public class ScreenDensityUtil {

	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
