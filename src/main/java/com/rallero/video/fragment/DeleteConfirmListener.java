package com.rallero.video.fragment;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.rallero.video.download.DmCommand;
import com.rallero.video.download.MediaDao;
import com.rallero.video.download.MediaProvider;
import com.rallero.video.media.MediaItem;
import com.rallero.video.service.DownloadService;
import com.rallero.video.settings.ConfirmDialog;
import com.rallero.video.settings.LocalVideoManager;

import java.util.HashSet;
import java.util.Iterator;

/**
 * The delete dialog's ok button. Downloads: the engine cancels what still runs and deletes the
 * rows with their files (command 2). Local videos: each row goes, with its file when the dialog's
 * check box is ticked, else it is hidden. The selection mode ends either way.
 */
class DeleteConfirmListener implements View.OnClickListener {
	final BaseFragment fragment;
	final ConfirmDialog dialog;
	final HashSet ids;

	DeleteConfirmListener(DownloadFragment fragment, ConfirmDialog dialog, HashSet ids) {
		this.fragment = fragment;
		this.dialog = dialog;
		this.ids = ids;
	}

	DeleteConfirmListener(MediaLocalFragment fragment, ConfirmDialog dialog, HashSet ids) {
		this.fragment = fragment;
		this.dialog = dialog;
		this.ids = ids;
	}

	@Override
	public void onClick(View v) {
		Context context = fragment.getActivity();
		long[] array = new long[ids.size()];
		String[] args = new String[ids.size()];
		StringBuilder where = new StringBuilder("_id IN(");
		int n = 0;
		for (Iterator iterator = ids.iterator(); iterator.hasNext(); n++) {
			array[n] = (Long) iterator.next();
			args[n] = String.valueOf(array[n]);
			where.append(n == 0 ? "?" : ",?");
		}
		where.append(")");

		if (fragment instanceof DownloadFragment) {
			DownloadService.sendCommand(new DmCommand(2, array), context);
			// history rows played from these downloads stay, pointing at none
			for (long id : array) {
				MediaDao.getInstance(context).clearDid(id);
			}
		} else {
			Cursor cursor = context.getContentResolver().query(MediaProvider.mediaLocalUri, null, where.toString(), args, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						LocalVideoManager.getInstance(context).deleteVideoAsync(new MediaItem(cursor), dialog.isChecked());
					}
				} finally {
					cursor.close();
				}
			}
		}
		fragment.setSelectMode(false);
		dialog.dismiss();
	}
}
