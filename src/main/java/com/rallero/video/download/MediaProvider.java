/*
 * Serves four URI paths over three tables in the MediaDbHelper database, with history and collect
 * rows sharing the media table. Each operation maps the URI to a matcher code, turns that code
 * into a table name and builds its WHERE clause with SelectionBuilder, adding an id restriction
 * for single-row URIs. Insert first asks a per-table lookup for an existing row, and the history
 * and collect lookups call back into query and update; a new row is written only when no existing
 * id is found. Every successful insert, and every delete or update, notifies the registered base
 * URI, and query cursors watch the queried URI so that observers are told to re-query.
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

import com.rallero.video.cache.MediaCacheDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Content provider for the history, collect, like and medialocal paths under the
 * com.rallero.video.media authority. Odd matcher codes 1, 3, 5 and 7 are whole-table URIs. Even
 * codes 2, 4, 6 and 8 are the same path with a numeric id appended.
 */
public class MediaProvider
  extends ContentProvider
{
  /**
   * These arrays start with one Uri.EMPTY entry; onCreate replaces each with its public URI, and
   * notifyUriChange notifies every entry in the array.
   */
  private static Uri[] historyUris = { Uri.EMPTY };
  private static Uri[] collectUris = { Uri.EMPTY };
  private static Uri[] likeUris = { Uri.EMPTY };
  private static Uri[] mediaLocalUris = { Uri.EMPTY };
  public static Uri historyUri = Uri.parse("content://com.rallero.video.media/history");
  public static Uri collectUri = Uri.parse("content://com.rallero.video.media/collect");
  public static Uri likeUri = Uri.parse("content://com.rallero.video.media/like");
  public static Uri mediaLocalUri = Uri.parse("content://com.rallero.video.media/medialocal");
  /**
   * -1 is what match returns for an unknown URI, and each of insert, query, delete and update
   * rejects that result.
   */
  private UriMatcher uriMatcher = new UriMatcher(-1);
  private SQLiteOpenHelper dbHelper = null;
  
  @Override
  public boolean onCreate()
  {
    uriMatcher.addURI("com.rallero.video.media", "history", 1);
    uriMatcher.addURI("com.rallero.video.media", "history/#", 2);
    uriMatcher.addURI("com.rallero.video.media", "collect", 3);
    uriMatcher.addURI("com.rallero.video.media", "collect/#", 4);
    uriMatcher.addURI("com.rallero.video.media", "like", 5);
    uriMatcher.addURI("com.rallero.video.media", "like/#", 6);
    uriMatcher.addURI("com.rallero.video.media", "medialocal", 7);
    uriMatcher.addURI("com.rallero.video.media", "medialocal/#", 8);
    
    historyUris = new Uri[] { historyUri };
    collectUris = new Uri[] { collectUri };
    likeUris = new Uri[] { likeUri };
    mediaLocalUris = new Uri[] { mediaLocalUri };
    
    // Every database method reads dbHelper, so none of them can run before onCreate.
    dbHelper = new MediaDbHelper(getContext());
    return true;
  }
  
  @Override
  public String getType(Uri uri)
  {
    // No MIME type is reported for any URI.
    return null;
  }
  
  private static String getIdSegment(Uri uri)
  {
    return uri.getPathSegments().get(1);
  }
  
  private void notifyUriChange(Uri uri, int uriId)
  {
    Long id = null;
    if ((uriId == 2) || (uriId == 4) || (uriId == 6)) {
      id = Long.parseLong(getIdSegment(uri));
    }
    Uri[] uris = null;
    switch (uriId)
    {
    case 1: 
    case 2: 
      uris = historyUris;
      break;
    case 3: 
    case 4: 
      uris = collectUris;
      break;
    case 5: 
    case 6: 
      uris = likeUris;
      break;
      
    case 7: 
    case 8: 
      uris = mediaLocalUris;
      break;
    }
    // uris is null only for a code outside 1 to 8, and the matcher produces no such code.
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
  
  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    Uri insertUri = null;
    
    // Every matched code is accepted, but the lookup switch covers only the odd codes, so an
    // insert through history/3 skips the lookup and goes straight to db.insert.
    int uriId = uriMatcher.match(uri);
    if (uriId == -1) {
      throw new IllegalArgumentException("Unknown/Invalid URI " + uri);
    }
    // An existing row is reused where one matches; otherwise a new row is inserted below
    long rowId = -1L;
    switch (uriId)
    {
    case 1: 
      rowId = upsertHistory(values);
      // actionTime is added after upsertHistory has run, so it reaches only the values of a new
      // row.
      values.put("actionTime", Long.valueOf(System.currentTimeMillis()));
      break;
    case 3: 
      rowId = upsertCollect(values);
      break;
    case 5: 
      // The like lookup goes to MediaCacheDao by oid; a negative id there leads to a fresh insert.
      rowId = MediaCacheDao.getInstance(getContext()).queryIdByOid(values);
      break;
    case 7: 
      rowId = findMediaLocalId(values);
      break;
    }
    String table;
    if (rowId < 0L)
    {
      table = tableName(uriId);
      SQLiteDatabase db = dbHelper.getWritableDatabase();
      // db.insert returns -1 on failure, which skips the notification and makes insert return
      // null.
      rowId = db.insert(table, null, values);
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
    int uriId = uriMatcher.match(uri);
    if (uriId == -1) {
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    String tableName = tableName(uriId);
    if (tableName == null) {
      throw new IllegalArgumentException("Unknown/URI TABLE NAME NULL CAN NOT QUERY" + uri);
    }
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    SelectionBuilder selectionBuilder = buildSelection(uri, selection, selectionArgs, uriId);
    // The WHERE clause and its arguments both come from buildSelection, and no grouping or having
    // clause is used.
    Cursor cursor = db.query(tableName, projection, selectionBuilder.selection.toString(), selectionBuilder.getSelectionArgs(), null, null, sortOrder);
    if (cursor != null) {
      // The wrapper casts the cursor to CrossProcessCursor, which Android's SQLite cursor
      // implements.
      cursor = new CrossProcessCursorWrapper(cursor);
    }
    if (cursor != null) {
      // Watching the request URI means a later notifyUriChange on the same path makes observers
      // re-query.
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }
    return cursor;
  }
  
  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    int uriId = uriMatcher.match(uri);
    if (uriId == -1) {
      throw new UnsupportedOperationException("Cannot delete URI: " + uri);
    }
    String tableName = tableName(uriId);
    if (tableName == null) {
      throw new IllegalArgumentException("Unknown/URI TABLE NAME NULL CAN NOT DELETE" + uri);
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    SelectionBuilder selectionBuilder = buildSelection(uri, selection, selectionArgs, uriId);
    // The copy holds the same clause and arguments as selectionBuilder.
    SelectionBuilder where = new SelectionBuilder(selectionBuilder);
    int rows = db.delete(tableName, where.selection.toString(), where.getSelectionArgs());
    
    // Observers are notified even when no row matched.
    notifyUriChange(uri, uriId);
    return rows;
  }
  
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    int uriId = uriMatcher.match(uri);
    if (uriId == -1) {
      throw new UnsupportedOperationException("Cannot update URI: " + uri);
    }
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    SelectionBuilder selectionBuilder = buildSelection(uri, selection, selectionArgs, uriId);
    int rows = 0;
    String tableName = tableName(uriId);
    if (tableName == null) {
      throw new IllegalArgumentException("Unknown/URI TABLE NAME NULL CAN NOT DELETE" + uri);
    }
    // Empty values skip the database write; the method then returns 0 but still notifies.
    if (values.size() > 0) {
      rows = db.update(tableName, values, selectionBuilder.selection.toString(), selectionBuilder.getSelectionArgs());
    }
    notifyUriChange(uri, uriId);
    return rows;
  }
  
  // History and collect entries share the "media" table
  private static String tableName(int uriId)
  {
    String tableName = null;
    switch (uriId)
    {
    case 1: 
    case 2: 
    case 3: 
    case 4: 
      tableName = "media";
      break;
    case 5: 
    case 6: 
      tableName = "like";
      break;
      
    case 7: 
    case 8: 
      tableName = "media_local";
      break;
    }
    return tableName;
  }
  
  private long upsertHistory(ContentValues values)
  {
    // With an empty url the method returns -1, so insert adds a new row.
    String purl = values.getAsString("url");
    if (!TextUtils.isEmpty(purl))
    {
      Cursor cursor = null;
      try
      {
        // In the shared media table, history lookups leave out rows whose flag is "1", and those
        // are the rows that collect lookups select.
        cursor = query(historyUri, new String[] { "_id" }, "url=? AND " + "flag" + " !=?", new String[] { String.valueOf(purl), "1" }, null);
        if ((cursor != null ? cursor.getCount() : 0) > 0)
        {
          cursor.moveToFirst();
          long rowId = cursor.getLong(0);
          Uri historyUriId = ContentUris.withAppendedId(historyUri, rowId);
          ContentValues v = new ContentValues();
          v.put("time", Long.valueOf(System.currentTimeMillis()));
          // The matched row is updated with the caller's values through update(), which also sends
          // the notification, and its id is returned so that insert does not add a duplicate.
          update(historyUriId, values, null, null);
          return rowId;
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
  
  private Cursor queryCollect(String selection, String val)
  {
    // With selection "url" this queries "url =? AND flag =?" with arguments {val, "1"}.
    return query(collectUri, new String[] { "_id" }, selection + " =? AND " + "flag" + " =?", new String[] { val, "1" }, null);
  }
  
  private long upsertCollect(ContentValues values)
  {
    Cursor cursor = null;
    String purl = values.getAsString("url");
    String oid = values.getAsString("oid");
    if (!TextUtils.isEmpty(purl)) {
      // url is tried first; oid is tried only when no cursor came back, for example when url is
      // empty. An empty but non-null url result does not trigger the oid lookup.
      cursor = queryCollect("url", purl);
    }
    if ((cursor == null) && (!TextUtils.isEmpty(oid))) {
      cursor = queryCollect("oid", oid);
    }
    try
    {
      if ((cursor != null ? cursor.getCount() : 0) > 0)
      {
        cursor.moveToFirst();
        long rowId = cursor.getLong(0);
        Uri historyUriId = ContentUris.withAppendedId(historyUri, rowId);
        ContentValues v = new ContentValues();
        v.put("time", Long.valueOf(System.currentTimeMillis()));
        // The history and collect id URIs both map to the media table, so this update refreshes
        // time on the matched collect row.
        update(historyUriId, v, null, null);
        return rowId;
      }
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
    return -1L;
  }
  
  /**
   * Looks up a media_local row by url alone and returns its id without updating it, so insert
   * returns that row's URI without writing anything.
   */
  private long findMediaLocalId(ContentValues values)
  {
    Cursor cursor = null;
    String purl = values.getAsString("url");
    if (!TextUtils.isEmpty(purl)) {
      cursor = query(mediaLocalUri, new String[] { "_id" }, "url =?", new String[] { purl }, null);
    }
    try
    {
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
    return -1L;
  }
  
  private static SelectionBuilder buildSelection(Uri uri, String selection, String[] selectionArgs, int uriId)
  {
    SelectionBuilder builder = new SelectionBuilder();
    // For example, selection "flag=?" with args {"1"} on collect/9 becomes "(flag=?) AND (_id =
    // ?)" with args {"1", "9"}.
    builder.addClause(selection, selectionArgs);
    // Single-row URIs restrict the selection to the id in the path
    if ((uriId == 2) || (uriId == 4) || (uriId == 6) || (uriId == 8)) {
      builder.addClause("_id = ?", getIdSegment(uri));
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
    
    public final SelectionBuilder addClause(String clause, String... selectionArgs)
    {
      // A null or empty clause is ignored together with its arguments.
      if ((clause == null) || (clause.length() == 0)) {
        return this;
      }
      if (this.selection.length() != 0) {
        this.selection.append(" AND ");
      }
      this.selection.append("(").append(clause).append(")");
      if (selectionArgs != null) {
        for (String arg : selectionArgs) {
          // Null arguments are dropped rather than passed on to the query.
          if (arg != null) {
            this.selectionArgs.add(arg);
          }
        }
      }
      return this;
    }
    
    public final String[] getSelectionArgs()
    {
      String[] result = new String[this.selectionArgs.size()];
      // Gives an empty array when there are no arguments.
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
