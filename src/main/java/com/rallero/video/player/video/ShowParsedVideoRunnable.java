/*
 * Runs on the UI thread after VideoInfoFetchThread has parsed a video. A null result shows an
 * error toast and closes the activity. Otherwise it shows the language button when several
 * languages exist, reveals the controls and both panels, fills in a title, and starts playback
 * with the parsed segment info.
 */
package com.rallero.video.player.video;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.parser.common.Logger;
import com.rallero.video.parser.core.SegmentInfo;
import com.rallero.video.settings.LocaleNames;
import com.parser.engine.video.api.QualityParser;

import org.json.JSONException;
import org.json.JSONObject;

final class ShowParsedVideoRunnable implements Runnable {
    final VideoInfoFetchThread task;

    private final SegmentInfo      seginfo;

    private final QualityParser    source;

    ShowParsedVideoRunnable(VideoInfoFetchThread task, SegmentInfo seginfo, QualityParser source) {
        this.task = task;
        this.seginfo = seginfo;
        this.source = source;
    }

    @Override
    public final void run() {
        if (seginfo == null) {
            Logger.error("Morgan", "null seginfo");
            Toast.makeText(task.activity, R.string.player_play_error, Toast.LENGTH_LONG).show();
            task.activity.finish();
        } else {
            // A langId of 0 keeps the language button hidden even when several languages are
            // listed.
            if (task.activity.languages.size() > 1 && seginfo.langId != 0) {
                if (task.activity.showOptions) {
                    task.activity.optionsDivider.setVisibility(View.VISIBLE);
                }
                task.activity.languageButton.setVisibility(View.VISIBLE);
                // Each language entry is a JSON string. The index of the first entry whose
                // "langid" equals the parsed langId becomes the current language index. Entries
                // that fail to parse are skipped, and if none match, languageIndex keeps its
                // earlier value.
                for (int i = 0; i < task.activity.languages.size(); i++) {
                    try {
                        JSONObject lang = new JSONObject(task.activity.languages.get(i));
                        if (seginfo.langId == lang.optInt("langid")) {
                            task.activity.languageIndex = i;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                task.activity.languageButton.setText(LocaleNames.getLanguageName(task.activity.getResources(), seginfo.langId));
            }
            task.activity.showControls();
            task.activity.bottomPanel.setVisibility(View.VISIBLE);
            task.activity.topPanel.setVisibility(View.VISIBLE);
            String title = source.getTitle();
            // The parsed title is kept when present. The source title fills in only when the
            // parsed title is null or empty, and it is written into seginfo, so startPlay sees it
            // as well.
            if (TextUtils.isEmpty(seginfo.title)) {
                seginfo.title = title;
            }
            task.activity.titleView.setText(seginfo.title);
            task.activity.startPlay(seginfo, false);
        }
    }

}
