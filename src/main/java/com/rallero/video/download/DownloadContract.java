package com.rallero.video.download;

import android.database.Cursor;
import android.net.Uri;

/**
 * The downloads table served by DownloadProvider under content://com.rallero.video.downloads/downloads
 * (a row: .../downloads/<id>).
 */
public final class DownloadContract {
	static final String AUTHORITY = "com.rallero.video.downloads";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");
	public static final Uri contentUri = CONTENT_URI;

	/**
	 * Cursor positions of the columns a download list row shows. Several fields carry the list's
	 * own meaning: url is the local file (path), fileName the page address (url), fileSize the
	 * bytes done and fileLength the total, progress the merge status, sourceUrl the first clip,
	 * errorCode the speed, speed and createdTime the play duration and position, state the hide
	 * flag, cover and dir the folder id and title.
	 */
	public static final class Columns {
		public int id;
		public int title;
		public int quality;
		public int status;
		public int url;
		public int fileSize;
		public int fileLength;
		public int progress;
		public int path;
		public int thumbnailUrl;
		public int sourceUrl;
		public int fileName;
		public int createdTime;
		public int speed;
		public int cover;
		public int dir;
		public int retryCount;
		public int errorCode;
		public int read;
		public int state;
		public int language;
		public int subtitleUrl;
		public int extra;

		public static Columns from(Cursor cursor) {
			Columns c = new Columns();
			c.id = cursor.getColumnIndexOrThrow("_id");
			c.title = cursor.getColumnIndexOrThrow("title");
			c.quality = cursor.getColumnIndexOrThrow("qlty");
			c.status = cursor.getColumnIndexOrThrow("status");
			c.url = cursor.getColumnIndexOrThrow("path");
			c.fileSize = cursor.getColumnIndexOrThrow("currentbytes");
			c.fileLength = cursor.getColumnIndexOrThrow("totalbytes");
			c.progress = cursor.getColumnIndexOrThrow("mergestatus");
			c.path = cursor.getColumnIndexOrThrow("cover");
			c.thumbnailUrl = cursor.getColumnIndexOrThrow("thumb");
			c.sourceUrl = cursor.getColumnIndexOrThrow("firstclip");
			c.fileName = cursor.getColumnIndexOrThrow("url");
			c.createdTime = cursor.getColumnIndexOrThrow("position");
			c.speed = cursor.getColumnIndexOrThrow("duration");
			c.cover = cursor.getColumnIndexOrThrow("folderid");
			c.dir = cursor.getColumnIndexOrThrow("folder");
			c.retryCount = cursor.getColumnIndexOrThrow("retry");
			c.errorCode = cursor.getColumnIndexOrThrow("speed");
			c.read = cursor.getColumnIndexOrThrow("read");
			c.state = cursor.getColumnIndexOrThrow("hide");
			c.language = cursor.getColumnIndexOrThrow("language");
			c.subtitleUrl = cursor.getColumnIndexOrThrow("subtitle");
			c.extra = cursor.getColumnIndexOrThrow("extra");
			return c;
		}
	}
}
