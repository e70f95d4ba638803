/*
 * Serves the plugin table through the whole-table code 1 and the single-row code 2, opening the
 * database through DownloadManager as its SQLiteOpenHelper. Insert is accepted only on the
 * whole-table URI and first looks for a row with the same url, returning that row's id instead of
 * adding another. Query, delete and update combine the caller's selection with an optional id
 * clause through SelectionBuilder. Writes notify the plugin URI, or the id URI for code 2, and
 * query cursors watch the request URI.
 */
package com.rallero.video.download;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.rallero.video.database.DownloadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Content provider for the plugin table under the com.rallero.video.plugin authority, backed by
 * the DownloadManager database. Code 1 is the whole table and code 2 is a single row by numeric
 * id.
 */
public class PluginProvider
  extends ContentProvider
{
  /**
   * Starts as one Uri.EMPTY entry and is replaced in onCreate by pluginUri.
   */
  private static Uri[] pluginUris = { Uri.EMPTY };
  public static Uri pluginUri = Uri.parse("content://com.rallero.video.plugin/plugin");
  private UriMatcher uriMatcher = new UriMatcher(-1);
  private SQLiteOpenHelper dbHelper = null;
  
  @Override
  public boolean onCreate()
  {
    uriMatcher.addURI("com.rallero.video.plugin", "plugin", 1);
    uriMatcher.addURI("com.rallero.video.plugin", "plugin/#", 2);
    
    pluginUris = new Uri[] { pluginUri };
    
    dbHelper = new DownloadManager(getContext());
    
    return true;
  }
  
  @Override
  public String getType(Uri uri)
  {
    return null;
  }
  
  private static String getIdSegment(Uri uri)
  {
    return uri.getPathSegments().get(1);
  }
  
  private void notifyUriChange(Uri uri, int uriId)
  {
    Long id = null;
    if (uriId == 2) {
      id = Long.parseLong(getIdSegment(uri));
    }
    Uri[] uris = pluginUris;
    int len = uris.length;
    for (int i = 0; i < len; i++)
    {
      Uri baseUri = uris[i];
      if (id != null) {
        baseUri = ContentUris.withAppendedId(baseUri, id.longValue());
      }
      getContext().getContentResolver().notifyChange(baseUri, null);
    }
  }
  
  private long findPluginId(ContentValues values)
  {
    // For example, url "a" runs "url=?" with {"a"} and returns the first matching _id; an empty
    // url or no match gives -1.
    String purl = values.getAsString("url");
    if (!TextUtils.isEmpty(purl))
    {
      Cursor cursor = null;
      try
      {
        cursor = query(pluginUri, new String[] { "_id" }, "url=?", new String[] { purl }, null);
        if ((cursor != null ? cursor.getCount() : 0) > 0)
        {
          cursor.moveToFirst();
          return cursor.getLong(0);
        }
      }
      finally
      {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    return -1L;
  }
  
  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    Uri insertUri = null;
    
    int uriId = uriMatcher.match(uri);
    // Only the whole-table URI can insert; plugin/5 throws here.
    if (uriId != 1) {
      throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
    }
    // A plugin with the same url is reused instead of inserted again
    long rowId = findPluginId(values);
    if (rowId < 0L)
    {
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      // A failed insert returns -1, so no notification is sent and null is returned.
      rowId = db.insert("plugin", null, values);
    }
    if (rowId != -1L)
    {
      notifyUriChange(uri, uriId);
      insertUri = ContentUris.withAppendedId(uri, rowId);
    }
    return insertUri;
  }
  
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    Cursor cursor = null;
    int uriId = uriMatcher.match(uri);
    if (uriId == -1) {
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    // Any code that passed the -1 check is 1 or 2, so this branch is always taken.
    if ((uriId == 1) || (uriId == 2))
    {
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      SelectionBuilder selectionBuilder = buildSelection(uri, selection, selectionArgs, uriId);
      cursor = db.query("plugin", projection, selectionBuilder.selection.toString(), selectionBuilder.getSelectionArgs(), null, null, sortOrder);
      if (cursor != null) {
        cursor = new CrossProcessCursorWrapper(cursor);
      }
    }
    if (cursor != null) {
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }
    return cursor;
  }
  
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    SQLiteDatabase db;
    switch (uriMatcher.match(uri))
    {
    case 1: 
    case 2: 
      db = dbHelper.getWritableDatabase();
      String tableName = "plugin";
      // The URI is matched again for each use, and each time it gives the same code as the switch.
      SelectionBuilder where = buildSelection(uri, selection, selectionArgs, uriMatcher.match(uri));
      
      where = new SelectionBuilder(where);
      int rows = db.delete(tableName, where.selection.toString(), where.getSelectionArgs());
      // Observers are notified even when no row was deleted.
      notifyUriChange(uri, uriMatcher.match(uri));
      return rows;
    }
    throw new UnsupportedOperationException("Cannot delete URI: " + uri);
  }
  
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    SQLiteDatabase db;
    switch (uriMatcher.match(uri))
    {
    case 1: 
    case 2: 
      db = dbHelper.getWritableDatabase();
      String tableName = "plugin";
      SelectionBuilder where = buildSelection(uri, selection, selectionArgs, uriMatcher.match(uri));
      
      int rows = 0;
      // Empty values mean no database write and a return of 0, but observers are still notified.
      if (values.size() > 0) {
        rows = db.update(tableName, values, where.selection.toString(), where.getSelectionArgs());
      }
      notifyUriChange(uri, uriMatcher.match(uri));
      return rows;
    }
    throw new UnsupportedOperationException("Cannot update URI: " + uri);
  }
  
  private static SelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs, int uriId)
  {
    SelectionBuilder builder = new SelectionBuilder();
    builder.addClause(selection, selectionArgs);
    // The id from the path is added as a second ANDed clause.
    if (uriId == 2) {
      builder.addClause("_id = ?", new String[] { getIdSegment(uri) });
    }
    return builder;
  }
  
  private static final class SelectionBuilder
  {
    public StringBuilder selection = new StringBuilder();
    public List<String> selectionArgs = new ArrayList();
    
    public SelectionBuilder() {}
    
    public SelectionBuilder(SelectionBuilder clone)
    {
      this.selection.append(clone.selection);
      for (String arg : clone.selectionArgs) {
        this.selectionArgs.add(arg);
      }
    }
    
    public final SelectionBuilder addClause(String clause, Object... selectionArgs)
    {
      if ((clause == null) || (clause.length() == 0)) {
        return this;
      }
      if (this.selection.length() != 0) {
        this.selection.append(" AND ");
      }
      this.selection.append("(").append(clause).append(")");
      if (selectionArgs != null) {
        for (Object arg : selectionArgs) {
          // Every argument must be non-null, because each one is turned into a String with
          // toString.
          this.selectionArgs.add(arg.toString());
        }
      }
      return this;
    }
    
    public final String[] getSelectionArgs()
    {
      String[] result = new String[this.selectionArgs.size()];
      return (String[])this.selectionArgs.toArray(result);
    }
  }
  
  // Passes window access through to the wrapped cursor so results can cross process boundaries
  private final class CrossProcessCursorWrapper
    extends CursorWrapper
    implements CrossProcessCursor
  {
    private CrossProcessCursor wrappedCursor;
    
    public CrossProcessCursorWrapper(Cursor cursor)
    {
      super(cursor);
      // The cast throws ClassCastException if the cursor does not implement CrossProcessCursor.
      this.wrappedCursor = ((CrossProcessCursor)cursor);
    }
    
    @Override
    public final void fillWindow(int position, CursorWindow window)
    {
      this.wrappedCursor.fillWindow(position, window);
    }
    
    @Override
    public final CursorWindow getWindow()
    {
      return this.wrappedCursor.getWindow();
    }
    
    @Override
    public final boolean onMove(int oldPosition, int newPosition)
    {
      return this.wrappedCursor.onMove(oldPosition, newPosition);
    }
  }
}
