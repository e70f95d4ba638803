package com.rallero.video.download;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rallero.video.download.DownloadUtils.DownloadErrorException;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;

/**
 * One row of the downloads table in memory, shared by the manager, the scheduler and the thread
 * that runs it. control is the word the thread reads in notifyUpdate(): 0 run,
 * 1 pause, 2 cancel (the task ends as removed, status 20), 3 stop (the service goes away, the row
 * keeps its running status).
 */
public final class DownloadInfo {

	/** Builds a DownloadInfo from the cursor's current row; a missing column throws IllegalArgumentException. */
	public static final class RecordReader {
		private final Cursor cursor;

		public RecordReader(Cursor cursor) {
			this.cursor = cursor;
		}

		public DownloadInfo build(Context context) {
			DownloadInfo info = new DownloadInfo();
			info.context = context;
			info.id = getLong("_id");
			info.status = getInt("status");
			info.url = getString("url");
			info.pageUrl = info.url;
			info.baseUrl = info.url;
			info.title = getString("title");
			info.name = getString("name");
			info.type = getString("format");
			info.definition = getString("qlty");
			info.oid = getString("oid");
			info.path = getString("path");
			info.fileName = info.path == null ? null : new File(info.path).getName();
			info.mergeStatus = getInt("mergestatus");
			info.flags = getInt("flags");
			info.connectionType = getInt("net");
			info.currentClip = getInt("currentclip");
			info.currentClipFile = getString("currentclipfile");
			info.currentClipSize = getLong("currentclipsize");
			info.currentClipBytes = getLong("currentclipbytes");
			info.clipBytes = getLong("clipbytes");
			info.totalBytes = getLong("totalbytes");
			info.ext = getString("ext");
			int lang = cursor.getColumnIndexOrThrow("language");
			info.language = cursor.isNull(lang) ? null : Integer.valueOf(cursor.getInt(lang));
			String clips = getString("clips");
			info.clipUrls = new String[0];
			if (clips != null) {
				try {
					JSONArray array = new JSONArray(clips);
					info.clipUrls = new String[array.length()];
					for (int i = 0; i < array.length(); i++)
						info.clipUrls[i] = array.getString(i);
				} catch (JSONException e) {
					throw new IllegalArgumentException("bad clips column", e);
				}
			}
			info.clips = info.clipUrls;
			return info;
		}

		private String getString(String column) {
			return cursor.getString(cursor.getColumnIndexOrThrow(column));
		}

		private int getInt(String column) {
			return cursor.getInt(cursor.getColumnIndexOrThrow(column));
		}

		private long getLong(String column) {
			return cursor.getLong(cursor.getColumnIndexOrThrow(column));
		}
	}

	Context context;

	public long id;
	public int status;
	public String url;
	public String pageUrl;
	public String baseUrl;
	public String type;
	public String title;
	public String name;
	public String fileName;
	public String path;
	public String definition;
	public String oid;
	/** The clip URLs; clips and clipUrls are the same array. */
	public String[] clips;
	public String[] clipUrls;
	public int mergeStatus;
	public long totalBytes;
	public int removeReason;
	public String currentClipFile;
	public String ext;
	public String userAgent;
	public Integer language;
	public int currentClip;
	public long clipBytes;
	public long currentClipBytes;
	public long currentClipSize;
	public int flags;
	public int statusCode;
	public volatile int control;
	/** The row's net value: 0 Wi-Fi only, 1 any network. */
	public int connectionType;
	public int protocol;
	public volatile boolean running;

	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	public void setFlag(int flag) {
		flags |= flag;
	}

	public void clearFlag(int flag) {
		flags &= ~flag;
	}

	/**
	 * Reads the row's current net value, so a change made by a command while the task waits is
	 * seen, then gives DownloadUtils.getNetworkStatus: -2 wait for Wi-Fi, -1 wait for a network.
	 */
	public int getNetworkType() {
		Cursor cursor = context.getContentResolver().query(uri(), new String[] { "net" }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst())
					connectionType = cursor.getInt(0);
			} finally {
				cursor.close();
			}
		}
		return DownloadUtils.getNetworkStatus(connectionType, context);
	}

	/** Ends the running thread at its next check when the task was paused, cancelled or stopped. */
	public void notifyUpdate() throws DownloadErrorException {
		if (control == 1)
			throw new DownloadErrorException(7, "paused");
		if (control == 2)
			throw new DownloadErrorException(20, "removed");
		if (control == 3)
			throw new DownloadErrorException(9, "stopped");
	}

	/** A task no thread runs is marked paused in its row at once; a running one stops with status 7. */
	public void pause() {
		control = 1;
		if (!running) {
			status = 7;
			ContentValues values = new ContentValues();
			values.put("status", Integer.valueOf(7));
			context.getContentResolver().update(uri(), values, null, null);
		}
	}

	public void cancel() {
		control = 2;
	}

	void stop() {
		control = 3;
	}

	/**
	 * No thread runs the task any more. A removed task's row and files are already gone; the
	 * unfinished file its thread wrote meanwhile goes too.
	 */
	public void finish() {
		running = false;
		if (control == 2 && currentClipFile != null)
			new File(currentClipFile + ".dm").delete();
		ContentValues values = new ContentValues();
		values.put("running", Integer.valueOf(0));
		context.getContentResolver().update(uri(), values, null, null);
	}

	private android.net.Uri uri() {
		return ContentUris.withAppendedId(DownloadContract.CONTENT_URI, id);
	}
}
