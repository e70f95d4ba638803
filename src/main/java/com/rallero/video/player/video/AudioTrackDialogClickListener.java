/*
 * Opens a single-choice dialog listing the labels of the activity's audio tracks when the bound
 * view is clicked. The chosen label is handed to AudioTrackSelectListener, which maps it back to a
 * track id.
 */
package com.rallero.video.player.video;

import android.app.AlertDialog;
import android.view.View;

import com.rallero.video.R;

import java.util.Map;

final class AudioTrackDialogClickListener implements View.OnClickListener {
    final VideoPlayerActivity activity;

    AudioTrackDialogClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The array is sized from the map and filled in the map's iteration order, so each dialog
        // position matches the same position in this array.
        String[] options = new String[activity.audioTracks.size()];
        int index = 0;
        for (Map.Entry<Integer, String> track : activity.audioTracks.entrySet()) {
            options[index] = track.getValue();
            index++;
        }
        // Position 0 is shown as checked whichever track is currently playing.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.track_audio)
                .setSingleChoiceItems(options, 0, new AudioTrackSelectListener(this, options)).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOwnerActivity(activity);
        dialog.show();
    }

}
