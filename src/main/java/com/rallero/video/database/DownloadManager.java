package com.rallero.video.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind PluginProvider. Its plugin table holds the games (and other apps) offered
 * for download: a row's address, title, package name, type (1 = game) and, once it is downloaded,
 * the id of its row in the downloads table.
 */
public class DownloadManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "plugin.db";
	private static final int DB_VERSION = 1;

	public DownloadManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE plugin (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT,"
				+ " pkg TEXT, type INTEGER DEFAULT 0, did INTEGER DEFAULT -1)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
