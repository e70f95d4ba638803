package com.rallero.video.utils;

import android.content.Context;

/**
 * Unit conversion for views.
 */
public final class DisplayUtils {

	/** dp to pixels, rounded. */
	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
