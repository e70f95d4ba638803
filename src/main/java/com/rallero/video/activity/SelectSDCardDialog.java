package com.rallero.video.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.rallero.video.R;

/**
 * Tells the user that the SD card needs a grant: the next screen (the system folder picker) must
 * be left at the card's root. Its OK button runs the listener.
 */
public class SelectSDCardDialog extends Dialog {

	public SelectSDCardDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_sdcard_layout);
	}

	public void setListener(SelectSdCardListener listener) {
		findViewById(R.id.ok).setOnClickListener(listener);
	}
}
