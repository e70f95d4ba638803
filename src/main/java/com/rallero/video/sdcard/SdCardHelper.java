package com.rallero.video.sdcard;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.rallero.video.app.GlobalApp;

import java.io.File;

/**
 * Finds the removable storage volumes (SD cards), whose folders the app may only write through a
 * document tree the user grants. Both lookups give null for the built-in storage and below API 24.
 */
public class SdCardHelper {

	/** The removable volume holding path, or null. */
	public static StorageVolume findStorageByPath(String path) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return null;
		}
		StorageVolume volume = getStorageManager().getStorageVolume(new File(path));
		if (volume != null && volume.isRemovable()) {
			return volume;
		}
		return null;
	}

	/** The removable volume with this id (the part before ':' of a tree document id), or null. */
	public static StorageVolume findStorageByVolumeId(String volumeId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return null;
		}
		for (StorageVolume volume : getStorageManager().getStorageVolumes()) {
			if (volume.isRemovable() && volumeId.equals(volume.getUuid())) {
				return volume;
			}
		}
		return null;
	}

	private static StorageManager getStorageManager() {
		return (StorageManager) GlobalApp.appContext.getSystemService(Context.STORAGE_SERVICE);
	}
}
