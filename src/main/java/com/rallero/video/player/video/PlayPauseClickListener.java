/*
 * Toggles playback on click. A finished video is first reset and replayed; then a prepared player
 * that is playing is paused, any other state is resumed, and the button is redrawn afterward.
 */
package com.rallero.video.player.video;

import android.view.View;

final class PlayPauseClickListener implements View.OnClickListener {
    final VideoPlayerActivity activity;

    PlayPauseClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.completed) {
            activity.resetCompletion();
            activity.replay();
        }
        // prepared is checked first, so isPlaying is only asked of a prepared player.
        if (activity.prepared && activity.mediaPlayer.isPlaying()) {
            activity.pausePlayback();
        } else {
            activity.resumePlayback();
        }
        activity.updatePlayPauseButton();
    }

}
