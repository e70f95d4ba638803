/*
 * Routes taps on the local media list. A header row opens the password dialog with the stored
 * "personal_video_password" value, and in select mode a tap toggles the row's selection. A folder
 * tap narrows the list to that folder through the shared static currentDir and a refresh, and any
 * other row opens an item popup menu.
 */
package com.rallero.video.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.rallero.video.media.DownloadListItem;
import com.rallero.video.media.MediaItem;
import com.rallero.video.settings.Prefs;
import com.rallero.video.ui.ItemPopupMenu;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final MediaLocalFragment fragment;

    ItemClickListener(MediaLocalFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        final MediaItem item = (MediaItem)fragment.adapter.getItem(position);
        if(!item.isHeader()) {
            if (fragment.isSelectMode()) {
                fragment.toggleSelection(item);
            } else {
                if (item.isFolder()) {
                    MediaLocalFragment.currentDir = item.getDir();
                    fragment.scheduleRefresh();
                } else {
                    // Type 1 marks the wrapped object as a MediaItem for DownloadListItem.
                    new ItemPopupMenu(new DownloadListItem(item, 1),
                            fragment.getActivity(), position).show(view, null);
                }
            }
        } else {
            String password = (String) Prefs.get(fragment.context, "personal_video_password", null);
            fragment.showPasswordDialog(fragment.context,password);
        }
    }
}
