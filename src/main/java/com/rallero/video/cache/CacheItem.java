package com.rallero.video.cache;

import android.text.TextUtils;

import com.rallero.video.parser.soku.SokuDetailInfo;

/**
 * One favourite ("collect") row of MediaProvider's media table: a row with flag "1". Two sets of
 * names reach the same fields (getId/getRowId, getThumbnail/getThumbUrl, getTitle/setAlbumTitle).
 * Rows are equal when their row ids are, so a selection set keeps one entry per row.
 */
public class CacheItem {

    long id = -1;
    String title;
    String thumbnail;
    String oid;
    String url;
    String albumId;
    String flag;
    long time;
    SokuDetailInfo detailInfo;

    public long getId() {
        return id;
    }

    public long getRowId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getThumbUrl() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    /** Null when the row has no album, so callers can tell album rows from page rows. */
    public String getAlbumId() {
        return albumId;
    }

    public SokuDetailInfo getDetailInfo() {
        return detailInfo;
    }

    public void setAlbumTitle(String title) {
        this.title = title;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbnail = thumbUrl;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Marks the row as a favourite (flag "1"); history rows share the table. */
    public void markFlagged() {
        this.flag = "1";
    }

    public void setAlbumDetail(SokuDetailInfo detail) {
        this.detailInfo = detail;
        this.albumId = detail == null || TextUtils.isEmpty(detail.albumId) ? null : detail.albumId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheItem && ((CacheItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
