/*
 * Shows MediaProvider's history rows in a ListView through a SimpleCursorAdapter, bound to one
 * cursor that is opened in onCreate and closed in onDestroy. A click reads the row's url and title
 * straight from the cursor and starts VideoPlayerActivity with them. The back view finishes the
 * screen.
 */
package com.rallero.video.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.download.MediaProvider;
import com.rallero.video.player.video.VideoPlayerActivity;

/**
 * The videos the user played, last played first (MediaProvider's history rows, which the player
 * writes; collect rows, flag "1", share the table and are left out). A row plays its video again.
 */
public class MediaHistoryActivity extends Activity implements View.OnClickListener {

	/**
	 * Owned by this activity: it is handed to the adapter and closed in onDestroy, and stays null
	 * if the provider returns no cursor.
	 */
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_history);
		findViewById(R.id.back).setOnClickListener(this);

		ListView listView = (ListView) findViewById(R.id.list);
		TextView empty = (TextView) findViewById(R.id.empty);
		empty.setText(R.string.media_no_history);
		listView.setEmptyView(empty);

		// The "flag IS NULL" branch is needed because in SQL a NULL flag makes flag != '1'
		// unknown, which would drop every row that has no flag.
		cursor = getContentResolver().query(MediaProvider.historyUri,
				new String[] { "_id", "title", "url" }, "flag IS NULL OR flag !=?",
				new String[] { "1" }, "time DESC");
		listView.setAdapter(new SimpleCursorAdapter(this, R.layout.history_list_item, cursor,
				new String[] { "title", "url" }, new int[] { R.id.title, R.id.text },
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's cursor moved to that row, so the url and
				// title are read from the shared cursor at this position.
				Cursor row = (Cursor) parent.getItemAtPosition(position);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(row.getString(row.getColumnIndex("url"))),
						MediaHistoryActivity.this, VideoPlayerActivity.class);
				intent.putExtra("albumTitle", row.getString(row.getColumnIndex("title")));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}
}
