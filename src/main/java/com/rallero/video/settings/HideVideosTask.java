package com.rallero.video.settings;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.rallero.video.download.DownloadContract;

import java.util.HashSet;
import java.util.Iterator;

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
        // Each id is quoted and followed by a comma. The cast needs Long elements.
        for (Iterator iterator = ids.iterator(); iterator.hasNext(); buffer.append((new StringBuilder()).append("'").append(((Long) iterator.next()).longValue()).append("'").toString()).append((","))) ;
        String idList = buffer.toString();
        // The trailing comma is trimmed, so ids 5 and 9 give "_id IN ('5','9')" in set order. An
        // empty set gives "_id IN ()".
        if (idList.lastIndexOf(",") != -1) {
            idList = buffer.substring(0, idList.lastIndexOf(","));
        }
        idList = (new StringBuilder()).append(idList).append(")").toString();
        ContentValues values = new ContentValues();
        values.put("hide", Integer.valueOf(3));
        owner.context.getContentResolver().update(DownloadContract.contentUri, values, (new StringBuilder()).append("_id IN ").append(idList).toString(), null);
        return null;
    }
}
