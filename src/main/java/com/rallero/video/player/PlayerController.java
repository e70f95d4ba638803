package com.rallero.video.player;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Track control of the playing video: selects an audio or subtitle (SPU) track on the player.
 */
public final class PlayerController {

    public enum TrackType {
        MEDIA_AUDIOTRACK, MEDIA_SPUTRACK
    }

    private static PlayerController instance;

    public static synchronized PlayerController getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerController();
        }
        return instance;
    }

    /**
     * Selects track trackId of the player; for subtitles -1 turns them off.
     */
    public void selectTrack(MediaPlayer player, TrackType type, int trackId) {
        if (type == TrackType.MEDIA_SPUTRACK && trackId == -1) {
            int shown = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            if (shown < 0) {
                shown = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
            }
            if (shown >= 0) {
                player.deselectTrack(shown);
            }
        } else {
            player.selectTrack(trackId);
        }
    }
}
