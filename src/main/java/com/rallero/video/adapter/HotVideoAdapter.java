/*
 * Places an optional game entry ahead of the videos, so every position after it is shifted by one:
 * getCount adds one when games is non-empty, getItem subtracts one before indexing videos, and
 * getItemViewType gives position 0 its own type so recycled game and video views never mix.
 * setData and setGames only store the lists; the ListView sees them only after
 * notifyDataSetChanged is called.
 */
package com.rallero.video.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.activity.MovieDetailActivity;
import com.rallero.video.activity.PluginActivity;
import com.rallero.video.displayingbitmaps.util.ImageFetcher;
import com.rallero.video.parser.soku.SokuDetailInfo;

import java.util.List;

/**
 * The home tab's rows: one game entry, when there are games, that opens the game list; then one
 * row per hot video, with its thumbnail and name, that opens its album with the row's detail.
 */
public class HotVideoAdapter extends BaseAdapter {
	private static final int TYPE_GAME = 0;
	private static final int TYPE_VIDEO = 1;

	private final Activity activity;
	private ImageFetcher imageFetcher;
	private List videos;
	private List games;

	public HotVideoAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		this.imageFetcher = imageFetcher;
	}

	public void setData(List videos, List games) {
		this.videos = videos;
		this.games = games;
	}

	public void setGames(List games) {
		this.games = games;
	}

	private boolean hasGameEntry() {
		return games != null && !games.isEmpty();
	}

	@Override
	public int getCount() {
		// Example: 3 games and 5 videos give 6 rows, with video 0 at position 1; with no games
		// there are 5 rows and video 0 is at position 0.
		return (hasGameEntry() ? 1 : 0) + (videos == null ? 0 : videos.size());
	}

	@Override
	public Object getItem(int position) {
		if (hasGameEntry()) {
			if (position == 0) {
				// The game entry's item is the whole games list, not a single game.
				return games;
			}
			position--;
		}
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Always two types, game and video, even while no game entry is shown.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return hasGameEntry() && position == 0 ? TYPE_GAME : TYPE_VIDEO;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_GAME) {
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.hot_game_card, parent, false);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.startActivity(new Intent(activity, PluginActivity.class));
					}
				});
			}
			return convertView;
		}
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.hot_video_listview_item, parent, false);
			// The listener is attached once, when the view is first inflated; it reads the detail
			// from the tag, which is reset on every bind, so a recycled view opens its current
			// row.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SokuDetailInfo info = (SokuDetailInfo) v.getTag();
					activity.startActivity(new Intent(activity, MovieDetailActivity.class).putExtra("albumId", info.albumId)
							.putExtra("title", info.getName()).putExtra("albumDetail", info));
				}
			});
		}
		SokuDetailInfo info = (SokuDetailInfo) getItem(position);
		convertView.setTag(info);
		((TextView) convertView.findViewById(R.id.title)).setText(info.getName());
		// imageFetcher must be set through setImageFetcher before any video row is drawn.
		imageFetcher.loadImage(info.picUrl, (ImageView) convertView.findViewById(R.id.thumb));
		return convertView;
	}
}
