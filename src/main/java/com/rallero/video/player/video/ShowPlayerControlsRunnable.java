/*
 * Shows the controls layout and hides the options divider. It then shows the favorite button, and
 * for album videos the like and dislike buttons as well.
 */
package com.rallero.video.player.video;

import android.text.TextUtils;
import android.view.View;

final class ShowPlayerControlsRunnable implements Runnable {
    final VideoPlayerActivity         activity;

    ShowPlayerControlsRunnable(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.controlsLayout.setVisibility(View.VISIBLE);
        activity.optionsDivider.setVisibility(View.GONE);
        if (activity.albumDetail != null) {
            // An album with no id returns early, so neither the like/dislike buttons nor the
            // favorite button are shown. A video with no album detail gets only the favorite
            // button.
            if (TextUtils.isEmpty(activity.albumDetail.albumId)) {
                return;
            }
            activity.likeButton.setVisibility(View.VISIBLE);
            activity.dislikeButton.setVisibility(View.VISIBLE);
        }
        activity.favoriteButton.setVisibility(View.VISIBLE);
    }

}
