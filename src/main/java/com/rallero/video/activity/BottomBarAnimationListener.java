/*
 * Acts only when the animation ends, setting the CollectActivity's bottomBar to GONE so the bar
 * stops taking layout space once it has slid out; start and repeat do nothing.
 */
package com.rallero.video.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the favourites' bottom bar once it has slid out.
 */
final class BottomBarAnimationListener implements Animation.AnimationListener {
	private final CollectActivity activity;

	BottomBarAnimationListener(CollectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.bottomBar.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
