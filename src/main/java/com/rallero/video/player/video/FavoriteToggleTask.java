/*
 * Toggles whether the current video is a favorite in the media cache. doInBackground looks the
 * video up by oid and by url. If neither lookup finds an entry it saves a new flagged entry;
 * otherwise it deletes every entry found and reports that a removal happened. onPostExecute then
 * swaps the favorite icon and shows an added or cancelled toast, and also records an analytics
 * event when an entry was added.
 */
package com.rallero.video.player.video;

import android.os.AsyncTask;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.cache.CacheItem;
import com.rallero.video.cache.MediaCacheDao;
import com.umeng.analytics.MobclickAgent;

final class FavoriteToggleTask extends AsyncTask {
    final VideoPlayerActivity activity;

    FavoriteToggleTask(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        boolean remove = false;
        CacheItem exist = MediaCacheDao.getInstance(activity.context).findByOid(activity.videoOid);
        CacheItem existUrl = MediaCacheDao.getInstance(activity.context).findByUrl(activity.videoUrl);
        // The album name is used as the stored title when present; otherwise the video name is
        // used.
        String albumTitle = activity.albumName == null ? activity.videoName : activity.albumName;
        // The new entry is built on every call but saved only when both lookups come back empty.
        CacheItem cache = new CacheItem();
        cache.setAlbumTitle(albumTitle);
        cache.setThumbUrl(activity.thumbUrl);
        cache.setOid(activity.videoOid);
        cache.setUrl(activity.videoUrl);
        cache.markFlagged();
        cache.setAlbumDetail(activity.albumDetail);
        if (exist == null && existUrl == null) {
            MediaCacheDao.getInstance(activity.context).save(cache);
        } else if (exist == null && existUrl != null) {
            remove = true;
            // deleteById takes the entry's thumbnail url along with its row id.
            MediaCacheDao.getInstance(activity.context).deleteById(existUrl.getRowId(), existUrl.getThumbUrl());
        } else if (exist != null && existUrl == null) {
            remove = true;
            MediaCacheDao.getInstance(activity.context).deleteById(exist.getRowId(), exist.getThumbUrl());
        } else if (exist != null && existUrl != null) {
            remove = true;
            MediaCacheDao.getInstance(activity.context).deleteById(exist.getRowId(), exist.getThumbUrl());
            MediaCacheDao.getInstance(activity.context).deleteById(existUrl.getRowId(), existUrl.getThumbUrl());
        }
        // true means an entry was removed and false means one was added; onPostExecute casts this
        // to Boolean.
        return remove;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A false result is the "added" case: the icon becomes selected and the success toast
        // shows.
        if (!(Boolean) result) {
            MobclickAgent.onEvent(activity.getApplicationContext(), "addFavorite", "player");
            activity.favoriteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.cache_player_tab_favorite_selected));
            Toast.makeText(activity.context, activity.context.getResources().getString(R.string.collect_item_success), Toast.LENGTH_SHORT).show();
        } else {
            activity.favoriteButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.cache_player_tab_favorite));
            Toast.makeText(activity.context, activity.context.getResources().getString(R.string.collect_item_cancel), Toast.LENGTH_SHORT)
                    .show();
        }
    }

}
