/*
 * Flips the activity's locked flag on each click and calls lockControls or unlockControls to
 * match. Other listeners that read locked, such as the download and unlock buttons, see the new
 * state.
 */
package com.rallero.video.player.video;

import android.view.View;

final class LockToggleClickListener implements View.OnClickListener {
    final VideoPlayerActivity activity;

    LockToggleClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.locked) {
            activity.locked = false;
            activity.unlockControls();
        } else {
            activity.locked = true;
            activity.lockControls();
        }
    }

}
