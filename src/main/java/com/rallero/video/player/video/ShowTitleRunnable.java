/*
 * Reveals the definition button with the localized quality name of the given stream, padded with
 * one space on each side. It also shows the options divider when options are enabled.
 */
package com.rallero.video.player.video;

import android.view.View;

import com.rallero.video.parser.core.StreamItem;
import com.rallero.video.settings.LocaleNames;

final class ShowTitleRunnable implements Runnable {
    final VideoPlayerActivity activity;

    private final StreamItem info;

    ShowTitleRunnable(VideoPlayerActivity activity, StreamItem info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void run() {
        // The divider is only ever made visible here, never hidden.
        if (activity.showOptions) {
            activity.optionsDivider.setVisibility(View.VISIBLE);
        }
        activity.definitionButton.setVisibility(View.VISIBLE);
        activity.definitionButton.setText(" " + LocaleNames.getQualityName(activity.getResources(), info.definition) + " ");
    }
}
