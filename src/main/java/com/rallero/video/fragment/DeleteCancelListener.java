package com.rallero.video.fragment;

import android.view.View;

import com.rallero.video.settings.ConfirmDialog;

/**
 * The delete dialog's cancel button: closes the dialog and leaves rows and files alone.
 */
class DeleteCancelListener implements View.OnClickListener {
	final BaseFragment fragment;
	final ConfirmDialog dialog;

	DeleteCancelListener(DownloadFragment fragment, ConfirmDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	DeleteCancelListener(MediaLocalFragment fragment, ConfirmDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
