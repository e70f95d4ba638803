/*
 * Starts a download from the player at a definition index chosen from a stored preference. A click
 * does nothing when there is no definition source and only shows a toast while the player is
 * locked. Otherwise the stored "download_definition" rank picks an entry from the activity's
 * definition list, and startDownload receives that entry's index.
 */
package com.rallero.video.player.video;

import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.parser.core.StreamItem;
import com.parser.engine.video.api.QualityParser;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

final class DownloadClickListener implements View.OnClickListener {
    final VideoPlayerActivity activity;

    DownloadClickListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MobclickAgent.onEvent(activity.getApplicationContext(), "downloadFromPlayer");
        if (activity.definitionSource == null) {
            return;
        }
        if (activity.locked) {
            Toast.makeText(activity.getApplicationContext(), R.string.player_locked_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing preference yields -1 through this default. A value that fails to parse leaves
        // autoDefinition at 0, because the exception is swallowed.
        String defValue = "-1";
        String storedDefinition = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString(
                "download_definition", defValue);
        int autoDefinition = 0;
        try {
            autoDefinition = Integer.parseInt(storedDefinition);
        } catch (Exception e) {
        }
        // -1 means no preference is stored, so the download uses the definition index the activity
        // currently holds.
        if (autoDefinition == -1) {
            activity.startDownload(activity.definitionIndex);
            return;
        }
        List<String> sources = activity.definitionSource.getDefinitions();
        int foundIndex = 0;
        int lower = 0;
        // An entry whose rank equals the stored rank wins. If the first entry's rank is already
        // above the stored one, the loop stops and index 0 is used. With no match, the last index
        // is used. Examples: ranks [1,2,3] with stored 2 give index 1; stored 5 gives index 2;
        // ranks [3,4] with stored 2 give index 0.
        for (int i = 0; i < sources.size(); i++) {
            StreamItem item = new StreamItem(sources.get(i));
            int rank = QualityParser.getDefinitionRank(item.definition);
            if (rank == autoDefinition) {
                foundIndex = i;
                break;
            }
            if (i == 0 && rank > autoDefinition) {
                break;
            }
            // no exact match: fall back to the last definition
            if (lower == 0 && i == sources.size() - 1) {
                lower = i;
                foundIndex = lower;
            }
        }
        Log.i("Morgan", "find def index:" + foundIndex);
        activity.startDownload(foundIndex);
    }
}
