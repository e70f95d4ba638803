package com.rallero.video.storage;

import android.os.Environment;
import android.preference.PreferenceManager;

import com.rallero.video.app.GlobalApp;

import java.io.File;

/**
 * The storage new downloads go to: the root picked in the settings under "dm_default_disk", or
 * the built-in external storage while none is picked.
 */
public class StorageConfig {

	private static final StorageConfig instance = new StorageConfig();

	public static StorageConfig getInstance() {
		return instance;
	}

	/** The chosen storage root, one of the paths of ScanConfig.getStorageList(). */
	public String getDownloadPath() {
		return PreferenceManager.getDefaultSharedPreferences(GlobalApp.appContext).getString(
				"dm_default_disk", Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	/** The app's own folder on the chosen storage, "<root>/RalleRo". */
	public String getRootPath() {
		return getDownloadPath() + File.separator + "RalleRo";
	}
}
