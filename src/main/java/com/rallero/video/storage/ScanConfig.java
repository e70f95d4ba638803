package com.rallero.video.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.rallero.video.app.GlobalApp;
import com.rallero.video.storage.StorageInfo.ScanEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots of the device: the built-in external storage first, then every other mounted
 * volume (a removable card). The list is read anew on each call, so a card put in or taken out
 * shows at once.
 */
public class ScanConfig {

	private static final ScanConfig instance = new ScanConfig();

	public static ScanConfig getInstance() {
		return instance;
	}

	public List<ScanEntry> getStorageList() {
		List<ScanEntry> list = new ArrayList<ScanEntry>();
		list.add(new ScanEntry(Environment.getExternalStorageDirectory().getAbsolutePath(), false));
		Context context = GlobalApp.appContext;
		if (Build.VERSION.SDK_INT >= 30) {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			for (StorageVolume volume : sm.getStorageVolumes()) {
				// getDirectory is null while the volume is not mounted
				if (!volume.isPrimary() && volume.getDirectory() != null) {
					list.add(new ScanEntry(volume.getDirectory().getAbsolutePath(), volume.isRemovable()));
				}
			}
		} else if (Build.VERSION.SDK_INT >= 19) {
			// Entries after the first are the app folders on the other mounted volumes,
			// "<root>/Android/data/<package>/files".
			File[] dirs = context.getExternalFilesDirs(null);
			for (int i = 1; i < dirs.length; i++) {
				if (dirs[i] != null) {
					String path = dirs[i].getAbsolutePath();
					list.add(new ScanEntry(path.substring(0, path.indexOf("/Android/")), true));
				}
			}
		}
		return list;
	}

	/** The storage roots, for the storage labels of local videos. */
	public List<ScanEntry> getEntries() {
		return getStorageList();
	}

	/** The roots the local-video scan walks. */
	public List<ScanEntry> getScanDirs() {
		return getStorageList();
	}
}
