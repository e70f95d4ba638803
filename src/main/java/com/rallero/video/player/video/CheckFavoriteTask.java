/*
 * Checks off the UI thread whether the current video is already in the media cache, then sets the
 * favorite button to the selected or plain icon on the UI thread. The video is looked up by both
 * oid and url, and a match on either one counts as a favorite.
 */
package com.rallero.video.player.video;

import android.os.AsyncTask;

import com.rallero.video.R;
import com.rallero.video.cache.CacheItem;
import com.rallero.video.cache.MediaCacheDao;

final class CheckFavoriteTask extends AsyncTask {
    final VideoPlayerActivity activity;

    CheckFavoriteTask(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        CacheItem exist = MediaCacheDao.getInstance(activity.context).findByOid(activity.videoOid);
        CacheItem existUrl = MediaCacheDao.getInstance(activity.context).findByUrl(activity.videoUrl);
        // The result is a boxed Boolean that onPostExecute casts. For example, no row for the oid
        // but a row for the url still gives true.
        return exist != null || existUrl != null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        if ((Boolean) result) {
            activity.favoriteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.cache_player_tab_favorite_selected));
        } else {
            activity.favoriteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.cache_player_tab_favorite));
        }
    }
}
