/*
 * Hides a set of downloads on an AsyncTask by joining the ids into one SQL IN list and setting the
 * hide column to 3 for every matching row in a single update.
 */
package com.rallero.video.settings;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.rallero.video.download.DownloadContract;

import java.util.HashSet;

final class HideVideosTask extends AsyncTask {

    private final HashSet ids;
    final LocalVideoManager owner;

    HideVideosTask(LocalVideoManager localVideoManager, HashSet idSet) {
        owner = localVideoManager;
        ids = idSet;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        StringBuffer buffer = new StringBuffer("(");
        for (Object id : ids) {
            // Each element must be a Long, or the cast fails.
            buffer.append("'" + ((Long) id).longValue() + "'").append(",");
        }
        String idList = buffer.toString();
        // Drops the trailing comma: for ids 5 and 9 the text "('5','9'," becomes "('5','9')" once
        // the bracket is added, and an empty set gives "()".
        if (idList.lastIndexOf(",") != -1) {
            idList = buffer.substring(0, idList.lastIndexOf(","));
        }
        idList = idList + ")";
        ContentValues values = new ContentValues();
        values.put("hide", Integer.valueOf(3));
        owner.context.getContentResolver().update(DownloadContract.contentUri, values, "_id IN " + idList, null);
        return null;
    }
}
