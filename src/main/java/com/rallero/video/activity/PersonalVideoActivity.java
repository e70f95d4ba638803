/*
 * Keeps two lists in step: items holds the DownloadListItem for each row and the ArrayAdapter
 * holds that row's title at the same index, so a click position picks the matching item. load
 * rebuilds both from two queries, local media by title first and then downloads by id. One
 * ContentObserver registered on both URIs reruns load whenever either table changes, until
 * onDestroy unregisters it.
 */
package com.rallero.video.activity;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rallero.video.R;
import com.rallero.video.download.DownloadContract;
import com.rallero.video.download.MediaProvider;
import com.rallero.video.media.DownloadListItem;
import com.rallero.video.media.DownloadRecord;
import com.rallero.video.media.MediaItem;
import com.rallero.video.ui.ItemPopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The personal videos, behind the password: the local videos moved into the personal area
 * (fileflag 1, their files carry the ".omni" suffix) and the downloads moved there (hide 2). A row
 * opens the same popup as the other lists, which can also move it back out.
 */
public class PersonalVideoActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Index-aligned with the adapter's strings: any add or removal must go to both lists, or a
	 * click opens the wrong row.
	 */
	private final List<DownloadListItem> items = new ArrayList<DownloadListItem>();
	private ArrayAdapter<String> adapter;

	private final ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			load();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalvideo);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = (ListView) findViewById(R.id.list_personal_video);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		getContentResolver().registerContentObserver(MediaProvider.mediaLocalUri, true, observer);
		getContentResolver().registerContentObserver(DownloadContract.contentUri, true, observer);
		load();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	void load() {
		// Both lists are cleared together before refilling, so their indices stay aligned.
		items.clear();
		adapter.clear();
		Cursor cursor = getContentResolver().query(MediaProvider.mediaLocalUri, null, "fileflag=?",
				new String[] { "1" }, "title ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				MediaItem mediaItem = new MediaItem(cursor);
				mediaItem.setType(MediaItem.TYPE_PLAYABLE);
				// The second argument marks the kind of entry: 1 wraps a MediaItem here, and 0
				// below wraps a DownloadRecord.
				items.add(new DownloadListItem(mediaItem, 1));
				adapter.add(mediaItem.getTitle());
			}
			cursor.close();
		}
		// Downloads are added after the local videos, so their positions start right after the
		// last local row.
		cursor = getContentResolver().query(DownloadContract.contentUri, null, "hide=?", new String[] { "2" }, "_id ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				DownloadRecord record = new DownloadRecord(cursor, getResources());
				items.add(new DownloadListItem(record, 0));
				adapter.add(record.displayTitle);
			}
			cursor.close();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes items directly; this holds because the ListView shows the adapter that
		// was filled in the same order.
		new ItemPopupMenu(items.get(position), this, position).show(view, null);
	}
}
