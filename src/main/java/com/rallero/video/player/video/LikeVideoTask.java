/*
 * Records a like or dislike for the current album in the media cache in the background. On success
 * it records an analytics event and highlights the matching button; on failure it shows a warning
 * toast.
 */
package com.rallero.video.player.video;

import android.os.AsyncTask;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.cache.MediaCacheDao;
import com.rallero.video.download.MediaDbHelper.ErrorDetail;
import com.umeng.analytics.MobclickAgent;

final class LikeVideoTask extends AsyncTask {
    final VideoPlayerActivity activity;

    /**
     * onPostExecute reads 1 as like and 0 as dislike. Any other value is still stored, and on
     * success neither button changes.
     */
    private final int like;

    LikeVideoTask(VideoPlayerActivity activity, int like) {
        this.activity = activity;
        this.like = like;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return sendLike();
    }

    @Override
    protected final void onPostExecute(Object result) {
        if ((Boolean) result) {
            if (like == 1) {
                MobclickAgent.onEvent(activity.getApplicationContext(), "likeVideo", "likeInPlayer");
                activity.likeButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.cache_player_tab_like_selected));
            } else if (like == 0) {
                MobclickAgent.onEvent(activity.getApplicationContext(), "likeVideo", "dislikeInPlayer");
                activity.dislikeButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.cache_player_tab_dislike_selected));
            }
        } else {
            Toast.makeText(activity.context, activity.context.getResources().getString(R.string.like_warning), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Packs the album id into the message field and the like value into the code field of an
     * ErrorDetail, then passes it to saveStatus. Any exception, including one from a null
     * albumDetail, leaves the result false, so the UI shows the warning.
     */
    private Boolean sendLike() {
        Boolean saved = false;
        try {
            ErrorDetail error = new ErrorDetail();
            error.message = activity.albumDetail.albumId;
            error.code = like;
            saved = MediaCacheDao.getInstance(activity.context).saveStatus(error);
        } catch (Exception e) {
        }
        return saved;
    }

}
