package com.rallero.video.fragment;

import android.app.Dialog;
import android.content.DialogInterface;

import com.rallero.video.download.DmCommand;
import com.rallero.video.media.DownloadRecord;
import com.rallero.video.service.DownloadService;

/**
 * The mobile-network dialog's ok button: this download may go on over the mobile network
 * (command 4, as when caching over mobile is allowed).
 */
class MobileDownloadConfirmListener implements DialogInterface.OnClickListener {
	final DownloadFragment.TransferListAdapter adapter;
	final DownloadRecord record;

	MobileDownloadConfirmListener(DownloadFragment.TransferListAdapter adapter, DownloadRecord record) {
		this.adapter = adapter;
		this.record = record;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DownloadService.sendCommand(new DmCommand(4, new long[] { record.id }), ((Dialog) dialog).getContext());
		dialog.dismiss();
	}
}
