package com.rallero.video.fragment;

import android.content.DialogInterface;

/**
 * When the delete dialog closes, the list and the host's selection bar are brought up to date.
 */
class DeleteDismissListener implements DialogInterface.OnDismissListener {
	final BaseFragment fragment;

	DeleteDismissListener(DownloadFragment fragment) {
		this.fragment = fragment;
	}

	DeleteDismissListener(MediaLocalFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		fragment.refresh();
		if (fragment.selectionListener != null) {
			fragment.selectionListener.onSelectionChanged();
		}
	}
}
