package com.rallero.video.download;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.rallero.video.app.GlobalApp;
import com.rallero.video.storage.StorageConfig;

import java.io.File;
import java.io.Serializable;

/**
 * A new download as the player hands it over in DmCommand 6: the video page or media url, its
 * title (the show) and alias (the episode), the chosen definition and format, and the album oid.
 */
public class DownloadTask implements Serializable {
	public String title;
	public String alias;
	public String url;
	public String definition;
	public String format;
	public String oid;

	public boolean isValid() {
		return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(title);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The new row: queued (status 8), saved as "<storage>/Download/<alias or title>" (the thread
	 * adds the extension or makes it the clip folder), over any network when caching over mobile
	 * is allowed in the settings, else over Wi-Fi only.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("title", title);
		values.put("name", alias);
		values.put("folder", title);
		values.put("qlty", definition);
		values.put("format", format);
		values.put("oid", oid);
		values.put("status", Integer.valueOf(8));
		boolean mobile = PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext)
				.getBoolean("setting_network_cache", false);
		values.put("net", Integer.valueOf(mobile ? 1 : 0));
		values.put("path", getDownloadDir() + File.separator
				+ DownloadUtils.sanitizeFileName(alias != null ? alias : title));
		return values;
	}

	/** The app's "<storage>/RalleRo/Download", made when missing. */
	static String getDownloadDir() {
		File dir = new File(StorageConfig.getInstance().getRootPath(), "Download");
		dir.mkdirs();
		return dir.getPath();
	}
}
