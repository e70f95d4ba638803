/*
 * Asks DownloadManager to load the games with this activity as the callback, and fills the list
 * only when onGamesLoaded answers; until then the list has no adapter. Each row is inflated by
 * ArrayAdapter, its title set from item.title, and its info view shown only for installed games.
 */
package com.rallero.video.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.game.DownloadItem;
import com.rallero.video.game.DownloadManager;

import java.util.List;

/**
 * The game list: every game of the plugin table, by title, marked when its package is installed.
 */
public class PluginActivity extends Activity implements DownloadManager.Callback {
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plugin);
		listView = (ListView) findViewById(R.id.list);
		DownloadManager.getInstance().loadGames(this);
	}

	@Override
	public void onGamesLoaded(List<DownloadItem> games) {
		listView.setAdapter(new ArrayAdapter<DownloadItem>(this, R.layout.zapya_game_list_item, R.id.title, games) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				DownloadItem item = getItem(position);
				((TextView) view.findViewById(R.id.title)).setText(item.title);
				view.findViewById(R.id.info).setVisibility(item.installed ? View.VISIBLE : View.GONE);
				return view;
			}
		});
	}
}
