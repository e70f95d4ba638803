package com.rallero.video.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database behind MediaProvider: "media" holds history and collect rows (collect rows have flag "1";
 * "did" is the download a history row points at), "like" the like/dislike state per album,
 * "media_local" the local videos found by the scan.
 */
public class MediaDbHelper extends SQLiteOpenHelper {

	/**
	 * A status and its text: LikeVideoTask passes the album id in message and the like value in code.
	 */
	public static class ErrorDetail {
		public String message;
		public int code;
	}

	public MediaDbHelper(Context context) {
		super(context, "media.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, oid TEXT, flag TEXT DEFAULT '0',"
				+ " title TEXT, thumb TEXT, detail BLOB, albumId TEXT, time INTEGER, actionTime INTEGER, did INTEGER)");
		db.execSQL("CREATE TABLE like (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT, status INTEGER)");
		// fileflag: 0 a plain file, 1 a personal (".omni") file, 2 hidden
		db.execSQL("CREATE TABLE media_local (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT,"
				+ " filesize INTEGER, filelength INTEGER, dir TEXT, fileflag INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
