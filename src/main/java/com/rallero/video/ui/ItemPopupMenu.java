/*
 * Offers the actions for one list row in a popup anchored under a view. show inflates the popup
 * and adds three action views, each tagged with its string id. onClick dismisses the popup and
 * picks the action by that tag. Playing and local-video deletion go through LocalVideoManager. A
 * download record is deleted by a command sent to DownloadService. The transfer action goes to the
 * item itself.
 */
package com.rallero.video.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.download.DmCommand;
import com.rallero.video.media.DownloadListItem;
import com.rallero.video.media.DownloadRecord;
import com.rallero.video.media.MediaItem;
import com.rallero.video.service.DownloadService;
import com.rallero.video.settings.LocalVideoManager;

/**
 * The actions of one list row (a download record or a local video): open it in the player, move
 * it into or out of the personal videos, delete it. The row's list position is not needed.
 */
public class ItemPopupMenu implements View.OnClickListener {
	private final DownloadListItem item;
	private final Activity activity;
	/**
	 * Set by show; onClick dismisses it, which works because the action views only exist once show
	 * has run.
	 */
	private PopupWindow popup;

	public ItemPopupMenu(DownloadListItem item, Activity activity, int position) {
		this.item = item;
		this.activity = activity;
	}

	public void show(View anchor, PopupWindow.OnDismissListener listener) {
		LinearLayout content = (LinearLayout) View.inflate(activity, R.layout.dm_data_popup, null);
		((TextView) content.findViewById(R.id.title)).setText(R.string.list_item_popup_operation);
		// A media item counts as personal when playable, a download record when completed; the
		// flag picks the transfer label.
		boolean personal = item.isMediaType() ? item.getMediaItem().isPlayable() : item.getRecord().isCompleted();
		addAction(content, R.string.list_item_popup_open);
		addAction(content, personal ? R.string.list_item_popup_transfer_to_local : R.string.list_item_popup_transfer_to_personal);
		addAction(content, R.string.list_item_popup_delete);

		// Focusable, so the popup takes key and touch focus; the transparent background lets a tap
		// outside dismiss it.
		popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOnDismissListener(listener);
		popup.showAsDropDown(anchor);
	}

	private void addAction(LinearLayout content, int textId) {
		TextView action = (TextView) View.inflate(activity, R.layout.dm_data_action_item, null);
		action.setText(textId);
		// The string id doubles as the action key that onClick compares against.
		action.setTag(textId);
		action.setOnClickListener(this);
		content.addView(action);
	}

	@Override
	public void onClick(View v) {
		popup.dismiss();
		// Always an Integer, as addAction tags every action view.
		int action = (Integer) v.getTag();
		if (action == R.string.list_item_popup_open) {
			LocalVideoManager.getInstance(activity).playVideo(item);
		} else if (action == R.string.list_item_popup_delete) {
			if (item.isMediaType()) {
				MediaItem mediaItem = item.getMediaItem();
				LocalVideoManager.getInstance(activity).deleteVideoAsync(mediaItem, true);
			} else {
				DownloadRecord record = item.getRecord();
				// Command 2 with an array holding only this record's id.
				DownloadService.sendCommand(new DmCommand(2, new long[] { record.id }), activity);
			}
		} else {
			// The one remaining action, the transfer between local and personal videos, is handed
			// to the item.
			item.open(activity);
		}
	}
}
