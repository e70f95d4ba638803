/*
 * Reads the like status through the activity's checkLikeStatus on a background thread, then
 * highlights the matching button on the UI thread.
 */
package com.rallero.video.player.video;

import android.os.AsyncTask;

import com.rallero.video.R;

final class CheckLikeStateTask extends AsyncTask {
    final VideoPlayerActivity activity;

    CheckLikeStateTask(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return activity.checkLikeStatus();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The result must be an Integer: -1 leaves both buttons as they are, 1 selects the like
        // icon, 0 selects the dislike icon, and any other value changes nothing.
        int likeStatus = (Integer) result;
        if (likeStatus == -1) {
        } else if (likeStatus == 1) {
            activity.likeButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.cache_player_tab_like_selected));
        } else if (likeStatus == 0) {
            activity.dislikeButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.cache_player_tab_dislike_selected));
        }
    }

}
