/*
 * Maps the label picked in the subtitle dialog back to its track id by scanning the activity's
 * subtitle map. It then asks the player controller to select that subtitle track and closes the
 * dialog.
 */
package com.rallero.video.player.video;

import android.content.DialogInterface;

import com.rallero.video.player.PlayerController;
import com.rallero.video.player.PlayerController.TrackType;

import java.util.Map;

final class SubtitleTrackSelectListener implements DialogInterface.OnClickListener {
    final SubtitleTrackDialogClickListener owner;

    private final String[] options;

    SubtitleTrackSelectListener(SubtitleTrackDialogClickListener owner, String[] options) {
        this.owner = owner;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // this is the selected one
        // notify player change the subtitle track
        int trackId = -2;
        for (Map.Entry<Integer, String> track : owner.activity.subtitleTracks.entrySet()) {
            // When labels repeat, the first match in map order wins.
            if (options[which].equals(track.getValue())) {
                trackId = track.getKey();
                break;
            }
        }
        // -2 marks that no label matched, so unlike the audio case a key of -1 passes and is sent
        // to the player. An unmatched label, or a key below -1, leaves the dialog open with no
        // track change.
        if (trackId >= -1) {
            PlayerController.getInstance(owner.activity).selectTrack(owner.activity.playerHandle, TrackType.MEDIA_SPUTRACK, trackId);
            dialog.dismiss();
        }
    }
}
