package com.rallero.video.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloads database ("downloads.db", table "downloads"). The manager keeps it open while it
 * runs, so the table exists before its worker's first query.
 */
final class DownloadDbHelper {

	static final class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, "downloads.db", null, 1);
		}

		/**
		 * status: 0 done, 1 storage missing, 2 no space, 3 file error, 4 network, 5 HTTP status,
		 * 6 other, 7 paused, 8 queued, 9 running, 10 waiting for a network, 11 waiting for Wi-Fi,
		 * 12 parse error; net: 0 Wi-Fi only, 1 any network; mergestatus: 1 failed, 2 merged or
		 * single file, 3 failed for good.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " url TEXT, title TEXT, name TEXT, qlty TEXT, format TEXT, oid TEXT,"
					+ " path TEXT, folder TEXT, folderid TEXT, cover TEXT, thumb TEXT,"
					+ " status INTEGER DEFAULT 8, net INTEGER DEFAULT 0, running INTEGER DEFAULT 0,"
					+ " mergestatus INTEGER DEFAULT 0, flags INTEGER DEFAULT 0, clips TEXT,"
					+ " currentclip INTEGER DEFAULT 0, currentclipfile TEXT, currentclipsize INTEGER DEFAULT -1,"
					+ " currentclipbytes INTEGER DEFAULT 0, clipbytes INTEGER DEFAULT 0,"
					+ " currentbytes INTEGER DEFAULT 0, totalbytes INTEGER DEFAULT -1, firstclip TEXT, ext TEXT,"
					+ " speed INTEGER DEFAULT 0, finaltime INTEGER, md5 TEXT, h_md5 TEXT,"
					+ " hide INTEGER DEFAULT 0, read INTEGER DEFAULT 0, position INTEGER DEFAULT 0,"
					+ " duration INTEGER DEFAULT 0, retry INTEGER DEFAULT 0, language INTEGER,"
					+ " subtitle TEXT, extra TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private OpenHelper helper;

	void open(Context context) {
		helper = new OpenHelper(context);
		helper.getWritableDatabase();
	}

	void close() {
		helper.close();
	}
}
