package com.rallero.video.utils;

import android.content.Context;

/**
 * Unit conversion for views.
 */
public final class e {

	/** dp to pixels, rounded. */
	public static int a(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
