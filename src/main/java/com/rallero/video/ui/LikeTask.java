package com.rallero.video.ui;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.cache.MediaCacheDao;
import com.rallero.video.download.MediaDbHelper.ErrorDetail;
import com.rallero.video.parser.soku.SokuDetailInfo;

/**
 * Stores the user's like (1) or dislike (0) of the card's album, then shows it with its animation.
 */
final class LikeTask extends AsyncTask<Void, Void, Boolean> {
	private final AlbumView albumView;
	private final SokuDetailInfo info;
	private final int like;

	LikeTask(AlbumView albumView, int like) {
		this.albumView = albumView;
		this.info = albumView.albumInfo;
		this.like = like;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ErrorDetail status = new ErrorDetail();
		status.message = info.albumId;
		status.code = like;
		return MediaCacheDao.getInstance(albumView.activity).saveStatus(status);
	}

	@Override
	protected void onPostExecute(Boolean saved) {
		if (!saved) {
			Toast.makeText(albumView.activity, R.string.like_warning, Toast.LENGTH_SHORT).show();
			return;
		}
		info.likeFlag = like;
		albumView.setInfo(info, albumView.activity, -1, albumView.readOnly);
		// The "+1" view stays invisible; a view is drawn while it runs an animation.
		View animated = like == 1 ? albumView.animationLike : albumView.animationDislike;
		animated.startAnimation(like == 1 ? albumView.likeAnimation : albumView.dislikeAnimation);
	}
}
