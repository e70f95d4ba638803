/*
 * Builds the album screen in two steps. onCreate sets up the header, an ImageFetcher for
 * thumbnails and the AlbumView, with this activity as its PlayCallback. An AsyncTask then resolves
 * the SokuDetailInfo off the UI thread and hands it to the AlbumView in onPostExecute. The view
 * calls back into onSelectUrlPlay to start the player on one episode along with the whole episode
 * list, or into onCrackUrl to queue a download through DownloadService.
 */
package com.rallero.video.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.cache.CacheItem;
import com.rallero.video.cache.MediaCacheDao;
import com.rallero.video.displayingbitmaps.util.ImageCache.ImageCacheParams;
import com.rallero.video.displayingbitmaps.util.ImageFetcher;
import com.rallero.video.download.DmCommand;
import com.rallero.video.download.DownloadTask;
import com.rallero.video.parser.config.ParserConfig;
import com.rallero.video.parser.soku.SokuDetailInfo;
import com.rallero.video.player.video.VideoPlayerActivity;
import com.rallero.video.service.DownloadService;
import com.rallero.video.ui.AlbumView;
import com.rallero.video.ui.PlayCallback;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The album named by the "albumId" and "title" extras, shown in an AlbumView from the detail handed
 * in "albumDetail", else the one the favourites store keeps, else the one fetched from the album
 * address (string/default preference album_url, the id appended); failing all, its title alone.
 * Its episodes play in the player or are added to the downloads.
 */
public class MovieDetailActivity extends FragmentActivity implements PlayCallback, View.OnClickListener {

	private AlbumView albumView;
	private ImageFetcher imageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.movie_detail_view);
		// ParserConfig keeps the context in a static field; the application context is stored, not
		// the activity, so the field does not keep this screen alive after it is destroyed.
		ParserConfig.context = getApplicationContext();
		findViewById(R.id.back).setOnClickListener(this);
		final String albumId = getIntent().getStringExtra("albumId");
		final String title = getIntent().getStringExtra("title");
		final SokuDetailInfo detail = (SokuDetailInfo) getIntent().getSerializableExtra("albumDetail");
		((TextView) findViewById(R.id.header_title)).setText(title);

		ImageCacheParams cacheParams = new ImageCacheParams(this, "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f);
		imageFetcher = new ImageFetcher(this, getResources().getDimensionPixelSize(R.dimen.collect_thumb_width),
				getResources().getDimensionPixelSize(R.dimen.collect_thumb_heigth));
		imageFetcher.init();
		// addImageCache takes the support FragmentManager, which is why this screen extends
		// FragmentActivity.
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);

		albumView = (AlbumView) findViewById(R.id.movie_detail);
		albumView.setImageFetcher(imageFetcher);
		albumView.registerCallback(this);

		new AsyncTask<Void, Void, SokuDetailInfo>() {
			@Override
			protected SokuDetailInfo doInBackground(Void... params) {
				MediaCacheDao dao = MediaCacheDao.getInstance(MovieDetailActivity.this);
				CacheItem item = dao.findByAlbumId(albumId);
				// The extra wins over the stored item when both exist; the item is still looked up
				// because its presence alone sets collect below.
				SokuDetailInfo info = detail != null ? detail : item != null ? item.getDetailInfo() : null;
				if (info == null) {
					info = fetchDetail(albumId);
				}
				// Fallback so onPostExecute never receives null: a bare info with only the title,
				// and an empty albumId when the extra was missing.
				if (info == null) {
					info = new SokuDetailInfo();
					info.albumId = albumId == null ? "" : albumId;
					info.setName(title);
				}
				// collect and likeFlag are read from the store on every path, so a detail passed
				// in the extra still shows the current favourite and like state.
				info.collect = item != null;
				info.likeFlag = dao.queryStatus(albumId);
				return info;
			}

			@Override
			protected void onPostExecute(SokuDetailInfo info) {
				albumView.setInfo(info, MovieDetailActivity.this, 0);
			}
		}.execute();
	}

	private SokuDetailInfo fetchDetail(String albumId) {
		String url = PreferenceManager.getDefaultSharedPreferences(this).getString("album_url", getString(R.string.album_url));
		try {
			InputStream in = new URL(url + albumId).openStream();
			try {
				// The \A delimiter (start of input) makes next() return the whole stream as one
				// token; an empty body makes next() throw, and the catch turns that into null,
				// like any network or parse failure.
				return SokuDetailInfo.parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onSelectUrlPlay(List<String> urls, List<String> names, SokuDetailInfo info, int pos, int index) {
		// pos selects both the URL that is played and the "position" extra, and the full names
		// list goes along so the player has every episode.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(pos)), this, VideoPlayerActivity.class);
		intent.putStringArrayListExtra("names", new ArrayList<String>(names));
		intent.putExtra("position", pos);
		intent.putExtra("albumTitle", info.getName());
		intent.putExtra("albumDetail", info);
		intent.putExtra("from", "detail");
		startActivity(intent);
	}

	@Override
	public void onCrackUrl(String url, String serial, String albumId, String picUrl, String albumName, int index, String sourceType) {
		DownloadTask task = new DownloadTask();
		task.url = url;
		task.title = albumName;
		task.alias = serial;
		task.oid = albumId;
		DmCommand cmd = new DmCommand(6);
		cmd.task = task;
		DownloadService.sendCommand(cmd, this);
		// The toast is shown right after the command is sent, without waiting for the service.
		Toast.makeText(this, R.string.toast_adding_download_list, Toast.LENGTH_SHORT).show();
	}
}
