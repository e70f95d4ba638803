/*
 * Toggles the favourite state of an AlbumView card's album. doInBackground runs off the UI thread
 * and looks the album up in MediaCacheDao by its album id, deleting the row or saving a new
 * flagged one. onPostExecute then runs on the UI thread and updates the card's info, collect icon
 * and toast.
 */
package com.rallero.video.ui;

import android.os.AsyncTask;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.cache.CacheItem;
import com.rallero.video.cache.MediaCacheDao;
import com.rallero.video.parser.soku.SokuDetailInfo;

/**
 * Adds the card's album to the favourites, or removes it when it is one already. The result is
 * true when the album is a favourite afterwards.
 */
final class CollectTask extends AsyncTask<Void, Void, Boolean> {
	private final AlbumView albumView;
	private final SokuDetailInfo info;

	CollectTask(AlbumView albumView) {
		this.albumView = albumView;
		this.info = albumView.albumInfo;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		MediaCacheDao dao = MediaCacheDao.getInstance(albumView.activity);
		CacheItem exist = dao.findByAlbumId(info.albumId);
		// A stored row means the album is already a favourite, so it is deleted together with its
		// thumbnail url.
		if (exist != null) {
			dao.deleteById(exist.getRowId(), exist.getThumbUrl());
			return false;
		}
		CacheItem item = new CacheItem();
		item.setAlbumTitle(info.getName());
		item.setThumbUrl(info.picUrl);
		item.markFlagged();
		item.setAlbumDetail(info);
		dao.save(item);
		return true;
	}

	@Override
	protected void onPostExecute(Boolean collected) {
		// info is the card's own albumInfo object, so later draws of the card see the new state.
		info.collect = collected;
		albumView.collectIcon.setImageDrawable(albumView.getResources().getDrawable(
				collected ? R.drawable.collect_selected : R.drawable.albumview_collect));
		Toast.makeText(albumView.activity, collected ? R.string.collect_item_success : R.string.collect_item_cancel,
				Toast.LENGTH_SHORT).show();
	}
}
