package com.rallero.video.game;

import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.rallero.video.app.GlobalApp;
import com.rallero.video.download.DownloadContract;

/**
 * One row of the plugin table: a game (or other app) offered for download, with the state of its
 * download and whether its package is installed.
 */
public class DownloadItem {
	public static final int TYPE_GAME = 1;

	public long id;
	public String url;
	public String title;
	public String packageName;
	public int type;
	/** Its row in the downloads table, or -1 before it is downloaded. */
	public long downloadId;
	/** 1 once its download is finished, else 0. */
	public int status;
	/** The downloaded file. */
	public String path;
	public boolean installed;

	DownloadItem(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
		title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		packageName = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
		type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		downloadId = cursor.getLong(cursor.getColumnIndexOrThrow("did"));
	}

	public boolean isGameItem() {
		return type == TYPE_GAME;
	}

	/** The row of its download in the downloads table. */
	public Uri getUri() {
		return ContentUris.withAppendedId(DownloadContract.CONTENT_URI, downloadId);
	}

	/** Looks again whether its package is installed. */
	public void refresh() {
		try {
			GlobalApp.appContext.getPackageManager().getPackageInfo(packageName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
	}
}
