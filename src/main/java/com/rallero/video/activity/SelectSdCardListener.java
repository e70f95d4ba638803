package com.rallero.video.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

/**
 * OK of SelectSDCardDialog: closes it and opens the system folder picker, whose tree URI comes
 * back to ListPreferenceActivity.onActivityResult.
 */
public class SelectSdCardListener implements OnClickListener {

	private final ListPreferenceActivity activity;
	private final SelectSDCardDialog dialog;

	public SelectSdCardListener(ListPreferenceActivity activity, SelectSDCardDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 0);
	}
}
