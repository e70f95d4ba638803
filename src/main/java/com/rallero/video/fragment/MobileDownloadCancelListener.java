package com.rallero.video.fragment;

import android.content.DialogInterface;

/**
 * The mobile-network dialog's cancel button: the download keeps waiting.
 */
class MobileDownloadCancelListener implements DialogInterface.OnClickListener {
	final DownloadFragment.TransferListAdapter adapter;

	MobileDownloadCancelListener(DownloadFragment.TransferListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
