package com.rallero.video.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.rallero.video.R;
import com.rallero.video.file.FileUtils;
import com.rallero.video.storage.StorageConfig;

/**
 * The covers (thumbnails) of the local videos.
 */
public class CoverActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cover);
	}

	/**
	 * Makes the folder that settings.ThumbnailTask writes the covers into (the app's storage
	 * root); without it no cover can be saved, and none is shown.
	 */
	public static void init(Context context) {
		FileUtils.getFile(StorageConfig.getInstance().getRootPath()).mkdirs();
	}
}
