package com.rallero.video.game;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.rallero.video.app.GlobalApp;
import com.rallero.video.download.PluginProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The games offered for download, read from PluginProvider's plugin table.
 */
public class DownloadManager {
	public interface Callback {
		void onGamesLoaded(List<DownloadItem> games);
	}

	private static DownloadManager instance;
	private final List<DownloadItem> games = new ArrayList<DownloadItem>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/** The games as last loaded. */
	public List<DownloadItem> getGames() {
		return games;
	}

	/**
	 * Reads the games off the main thread, then, on the main thread, keeps them and hands them to
	 * the callback.
	 */
	public void loadGames(final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<DownloadItem> loaded = new ArrayList<DownloadItem>();
				for (DownloadItem item : query(null, null)) {
					if (item.isGameItem()) {
						item.refresh();
						loaded.add(item);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						games.clear();
						games.addAll(loaded);
						callback.onGamesLoaded(games);
					}
				});
			}
		}).start();
	}

	/** The item of a package, or null when the plugin table has none. */
	public static DownloadItem getItemByPackage(String packageName) {
		List<DownloadItem> items = query("pkg=?", new String[] { packageName });
		return items.isEmpty() ? null : items.get(0);
	}

	private static List<DownloadItem> query(String selection, String[] selectionArgs) {
		List<DownloadItem> items = new ArrayList<DownloadItem>();
		Cursor cursor = GlobalApp.appContext.getContentResolver().query(PluginProvider.pluginUri, null,
				selection, selectionArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				items.add(new DownloadItem(cursor));
			}
			cursor.close();
		}
		return items;
	}
}
