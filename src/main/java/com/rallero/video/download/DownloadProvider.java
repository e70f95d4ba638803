/*
 * Each public method first resolves its URI with match(), which throws IllegalArgumentException
 * for anything unregistered. selection() and selectionArgs() then turn a per-row URI into an
 * "_id=?" clause whose id becomes the first bound argument. Query, update and delete all share
 * this path. Delete reads the matching rows' paths before removing the rows, so it can clean up
 * the files afterwards.
 */
package com.rallero.video.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.rallero.video.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the downloads table under DownloadContract.CONTENT_URI (all rows) and CONTENT_URI/<id>
 * (one row). Deleting a row also deletes what it downloaded: its file or clip folder and the
 * unfinished ".dm" file. Every write notifies CONTENT_URI.
 */
public class DownloadProvider extends ContentProvider {
	private static final int DOWNLOADS = 1;
	private static final int DOWNLOAD_ID = 2;
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(DownloadContract.AUTHORITY, "downloads", DOWNLOADS);
		uriMatcher.addURI(DownloadContract.AUTHORITY, "downloads/#", DOWNLOAD_ID);
	}

	private DownloadDbHelper.OpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here; SQLiteOpenHelper opens the file and runs onCreate at the
		// first getReadableDatabase or getWritableDatabase call.
		dbHelper = new DownloadDbHelper.OpenHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// match() runs first, so an unknown URI throws instead of falling into the default dir
		// type.
		switch (match(uri)) {
		case DOWNLOAD_ID:
			return "vnd.android.cursor.item/vnd.rallero.download";
		default:
			return "vnd.android.cursor.dir/vnd.rallero.download";
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String[] sel = selection(uri, selection, selectionArgs);
		Cursor cursor = dbHelper.getReadableDatabase().query("downloads", projection, sel[0],
				selectionArgs(sel, selectionArgs), null, null, sortOrder);
		// The cursor watches CONTENT_URI rather than the queried uri, so a cursor on one row is
		// refreshed by notifyChange after any write.
		cursor.setNotificationUri(getContext().getContentResolver(), DownloadContract.CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Rows can only be inserted through the collection URI; a per-row URI is rejected.
		if (match(uri) != DOWNLOADS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		long id = dbHelper.getWritableDatabase().insert("downloads", null, values);
		// SQLiteDatabase.insert returns -1 on failure, which becomes null with no change
		// notification.
		if (id < 0)
			return null;
		notifyChange();
		return ContentUris.withAppendedId(DownloadContract.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] sel = selection(uri, selection, selectionArgs);
		int rows = dbHelper.getWritableDatabase().update("downloads", values, sel[0],
				selectionArgs(sel, selectionArgs));
		if (rows > 0)
			notifyChange();
		return rows;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] sel = selection(uri, selection, selectionArgs);
		String[] args = selectionArgs(sel, selectionArgs);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		List<String> paths = new ArrayList<String>();
		// The paths must be collected before db.delete, since the rows that hold them are gone
		// afterwards; rows with a null path add nothing.
		Cursor cursor = db.query("downloads", new String[] { "path" }, sel[0], args, null, null, null);
		try {
			while (cursor.moveToNext())
				if (!cursor.isNull(0))
					paths.add(cursor.getString(0));
		} finally {
			cursor.close();
		}
		int rows = db.delete("downloads", sel[0], args);
		for (String path : paths) {
			File file = FileUtils.getFile(path);
			if (file.exists())
				DownloadUtils.deleteRecursively(file);
			// The ".dm" file is deleted even when the main file was missing; File.delete just
			// returns false if it is absent.
			FileUtils.getFile(path + ".dm").delete();
		}
		if (rows > 0)
			notifyChange();
		return rows;
	}

	private int match(Uri uri) {
		int code = uriMatcher.match(uri);
		if (code == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	/** The selection, narrowed to the row's _id for CONTENT_URI/<id>; [1] holds that id. */
	private String[] selection(Uri uri, String selection, String[] selectionArgs) {
		if (match(uri) == DOWNLOADS)
			return new String[] { selection, null };
		// The caller's clause is wrapped in parentheses, so an OR inside it cannot widen the match
		// past the id: "status=7 OR status=8" becomes "_id=? AND (status=7 OR status=8)".
		String where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
		return new String[] { where, uri.getLastPathSegment() };
	}

	private static String[] selectionArgs(String[] sel, String[] selectionArgs) {
		if (sel[1] == null)
			return selectionArgs;
		// The id must come first because "_id=?" is the first placeholder: id 5 with caller args
		// {"7"} gives {"5","7"}.
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = sel[1];
		if (n > 0)
			System.arraycopy(selectionArgs, 0, args, 1, n);
		return args;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(DownloadContract.CONTENT_URI, null);
	}
}
