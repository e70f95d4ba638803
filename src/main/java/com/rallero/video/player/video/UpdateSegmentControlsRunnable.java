/*
 * Refreshes the segment buttons. The next-segment button is always hidden first. Only for a video
 * with more than one segment are the segment button and the options divider (when enabled) shown,
 * along with the next-segment button unless the current segment is the last.
 */
package com.rallero.video.player.video;

import android.view.View;

final class UpdateSegmentControlsRunnable implements Runnable {

    final VideoPlayerActivity activity;

    UpdateSegmentControlsRunnable(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.nextSegmentButton.setVisibility(View.GONE);
        if (activity.segments != null && activity.segments.size() > 1) {
            if (activity.showOptions) {
                activity.optionsDivider.setVisibility(View.VISIBLE);
            }
            // The current segment index is stored on the activity as a side effect. Example: with
            // 3 segments and index 2, the next-segment button stays hidden.
            activity.segmentIndex = activity.getCurrentSegmentIndex();
            activity.segmentButton.setVisibility(View.VISIBLE);
            if (activity.segmentIndex < activity.segments.size() - 1) {
                activity.nextSegmentButton.setVisibility(View.VISIBLE);
            }
        }
    }

}
