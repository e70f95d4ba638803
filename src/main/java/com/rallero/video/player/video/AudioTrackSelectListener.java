/*
 * Handles a pick in the audio-track dialog: it finds the map entry whose label equals the chosen
 * option, tells the player controller to switch to that track id, then closes the dialog.
 */
package com.rallero.video.player.video;

import android.content.DialogInterface;

import com.rallero.video.player.PlayerController;
import com.rallero.video.player.PlayerController.TrackType;

import java.util.Map;

final class AudioTrackSelectListener implements DialogInterface.OnClickListener {
    final AudioTrackDialogClickListener owner;

    /**
     * Labels in the order the dialog shows them, so the clicked position indexes straight into
     * this array.
     */
    private final String[] options;

    AudioTrackSelectListener(AudioTrackDialogClickListener owner, String[] options) {
        this.owner = owner;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // this is the selected one
        // notify player change the audio track
        int trackId = -1;
        // The lookup is by label, so when two tracks share a label the first entry in map order
        // wins.
        for (Map.Entry<Integer, String> track : owner.activity.audioTracks.entrySet()) {
            if (options[which].equals(track.getValue())) {
                trackId = track.getKey();
                break;
            }
        }
        // -1 means no label matched; then nothing is sent to the player and the dialog stays open,
        // as it does for any negative key.
        if (trackId >= 0) {
            PlayerController.getInstance(owner.activity).selectTrack(owner.activity.playerHandle, TrackType.MEDIA_AUDIOTRACK, trackId);
            dialog.dismiss();
        }
    }
}
