/*
 * On click, shows the options menu unless the player is locked; while locked it only shows a short
 * "locked" toast.
 */
package com.rallero.video.player.video;

import android.view.View;
import android.widget.Toast;

import com.rallero.video.R;

final class UnlockClickListener implements View.OnClickListener {
    final VideoPlayerActivity activity;

    UnlockClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.locked) {
            Toast.makeText(activity.getApplicationContext(), R.string.player_locked_toast, Toast.LENGTH_SHORT).show();
        } else {
            activity.showOptionsMenu();
        }
    }

}
