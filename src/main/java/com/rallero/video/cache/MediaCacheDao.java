/*
 * Reads and writes favourites and like states through the content resolver, using MediaProvider's
 * collect and like URIs. Every favourite read goes through query, which joins "flag=?" with "1" to
 * any selection, sorts by time descending and builds each CacheItem from cursor positions that
 * follow COLUMNS, deserializing the detail blob. save stamps the current time and serializes the
 * detail. The like table is written by saveStatus and read by queryStatus, and queryIdByOid turns
 * a like for a known album id into an update of its row. One instance is kept, built on the
 * application context.
 */
package com.rallero.video.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.rallero.video.download.MediaDbHelper.ErrorDetail;
import com.rallero.video.download.MediaProvider;
import com.rallero.video.parser.soku.SokuDetailInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The favourites store: collect rows (flag "1") of MediaProvider's media table, and the like
 * table (one row per album id, "status" 1 = liked, 0 = disliked). The album detail of a favourite
 * is kept serialized in its row.
 */
public class MediaCacheDao {

    /**
     * query reads cursor columns by index in this order, _id at 0 through detail at 8, so adding
     * or moving a name here means changing those indexes too.
     */
    private static final String[] COLUMNS = { "_id", "title", "thumb", "oid", "url", "albumId", "flag", "time", "detail" };
    private static MediaCacheDao instance;
    private final ContentResolver resolver;

    private MediaCacheDao(Context context) {
        resolver = context.getContentResolver();
    }

    public static synchronized MediaCacheDao getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no shorter-lived context.
            instance = new MediaCacheDao(context.getApplicationContext());
        }
        return instance;
    }

    /** All favourites, newest first. */
    public List<CacheItem> queryAll() {
        return query(null, null);
    }

    public CacheItem findByOid(String oid) {
        return findBy("oid", oid);
    }

    public CacheItem findByUrl(String url) {
        return findBy("url", url);
    }

    public CacheItem findByAlbumId(String albumId) {
        return findBy("albumId", albumId);
    }

    private CacheItem findBy(String column, String value) {
        // A null or empty value gives null without running a query.
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        List<CacheItem> items = query(column + "=?", value);
        // When several favourites match, the newest comes first because of the time DESC order.
        return items.isEmpty() ? null : items.get(0);
    }

    private List<CacheItem> query(String selection, String value) {
        List<CacheItem> items = new ArrayList<CacheItem>();
        // E.g. selection "oid=?" with value "x" gives where "oid=? AND flag=?" and args {"x",
        // "1"}, while no selection gives just "flag=?" and {"1"}.
        String where = selection == null ? "flag=?" : selection + " AND flag=?";
        String[] args = selection == null ? new String[] { "1" } : new String[] { value, "1" };
        Cursor cursor = resolver.query(MediaProvider.collectUri, COLUMNS, where, args, "time DESC");
        // A null cursor yields an empty list, never null.
        if (cursor == null) {
            return items;
        }
        try {
            while (cursor.moveToNext()) {
                CacheItem item = new CacheItem();
                item.id = cursor.getLong(0);
                item.title = cursor.getString(1);
                item.thumbnail = cursor.getString(2);
                item.oid = cursor.getString(3);
                item.url = cursor.getString(4);
                item.albumId = cursor.getString(5);
                item.flag = cursor.getString(6);
                item.time = cursor.getLong(7);
                // A missing blob or one that fails to deserialize leaves the detail null instead
                // of failing the row.
                item.detailInfo = toDetail(cursor.getBlob(8));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /** Saves the item as a favourite and gives it its row id. */
    public void save(CacheItem item) {
        ContentValues values = new ContentValues();
        values.put("title", item.title);
        values.put("thumb", item.thumbnail);
        values.put("oid", item.oid);
        values.put("url", item.url);
        values.put("albumId", item.albumId);
        values.put("flag", item.flag);
        // The time is stamped here rather than taken from item.time, so a newly saved row sorts
        // first in queryAll.
        values.put("time", System.currentTimeMillis());
        values.put("detail", toBytes(item.detailInfo));
        Uri uri = resolver.insert(MediaProvider.collectUri, values);
        // On a null uri the item's id is left unchanged.
        if (uri != null) {
            item.id = ContentUris.parseId(uri);
        }
    }

    /** Removes the favourite row and its thumbnail when that is a file of this device. */
    public void deleteById(long id, String thumb) {
        resolver.delete(ContentUris.withAppendedId(MediaProvider.collectUri, id), null, null);
        // Only a non-empty thumb that is not an http or https URL is taken as a local path, and
        // the result of File.delete is not checked.
        if (!TextUtils.isEmpty(thumb) && !thumb.startsWith("http://") && !thumb.startsWith("https://")) {
            new File(thumb).delete();
        }
    }

    /**
     * For MediaProvider's like insert: the like row of the values' oid gets the new values, and
     * its id is returned; -1 when the album has no like row yet.
     */
    public long queryIdByOid(ContentValues values) {
        String oid = values.getAsString("oid");
        if (TextUtils.isEmpty(oid)) {
            return -1L;
        }
        // The like table's oid column holds the album id that saveStatus writes.
        Cursor cursor = resolver.query(MediaProvider.likeUri, new String[] { "_id" }, "oid=?", new String[] { oid }, null);
        if (cursor == null) {
            return -1L;
        }
        try {
            if (!cursor.moveToFirst()) {
                return -1L;
            }
            long rowId = cursor.getLong(0);
            // The found row is updated with all the given values before its id is returned, so the
            // caller gets the id of a write already done.
            resolver.update(ContentUris.withAppendedId(MediaProvider.likeUri, rowId), values, null, null);
            return rowId;
        } finally {
            cursor.close();
        }
    }

    /** Stores a like (code 1) or dislike (code 0) for the album id in message. */
    public boolean saveStatus(ErrorDetail status) {
        // message carries the album id, and an empty one stores nothing and returns false.
        if (TextUtils.isEmpty(status.message)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("oid", status.message);
        values.put("status", status.code);
        // Success means the insert returned a uri.
        return resolver.insert(MediaProvider.likeUri, values) != null;
    }

    /** The stored like state of the album: 1 liked, 0 disliked, -1 none. */
    public int queryStatus(String albumId) {
        if (TextUtils.isEmpty(albumId)) {
            return -1;
        }
        Cursor cursor = resolver.query(MediaProvider.likeUri, new String[] { "status" }, "oid=?", new String[] { albumId }, null);
        if (cursor == null) {
            return -1;
        }
        try {
            // Only the first matching row is read, and no row gives -1.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Java-serializes the detail, and any failure gives null instead of throwing, so save still
     * writes the row with a null detail.
     */
    private static byte[] toBytes(SokuDetailInfo detail) {
        if (detail == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(detail);
            oos.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses toBytes, and a blob that is not a readable SokuDetailInfo gives null instead of
     * throwing.
     */
    private static SokuDetailInfo toDetail(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            return (SokuDetailInfo) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
