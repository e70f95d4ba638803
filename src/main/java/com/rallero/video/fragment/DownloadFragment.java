/*
 * Shows a list of download records and lets the user play, install, pause, resume or restart them,
 * or select several and cancel or delete them. setData and setItems store the record list. When
 * folder info is set, setData also puts a placeholder record at index 0, and the adapter draws
 * that row as the shared footer view. Selection is kept in selectedIds as segment ids, and every
 * toggle adds or removes all of a record's segments, then tells selectionListener. Taps lead to
 * install or player intents, a popup menu, DownloadActivity.openFolder, or DmCommand objects sent
 * through DownloadService. onViewCreated must create footerView before the adapter binds its first
 * footer row.
 */
package com.rallero.video.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.activity.DownloadActivity;
import com.rallero.video.activity.WebViewActivity;
import com.rallero.video.app.GlobalApp;
import com.rallero.video.download.DmCommand;
import com.rallero.video.download.MediaDao;
import com.rallero.video.media.DownloadListItem;
import com.rallero.video.media.DownloadRecord;
import com.rallero.video.media.MediaItem;
import com.rallero.video.parser.common.DeviceInfo;
import com.rallero.video.player.PlayUrlChecker;
import com.rallero.video.player.video.VideoPlayerActivity;
import com.rallero.video.service.DownloadService;
import com.rallero.video.settings.ConfirmDialog;
import com.rallero.video.settings.ImageLoader;
import com.rallero.video.settings.ValueHolder;
import com.rallero.video.ui.ItemPopupMenu;
import com.rallero.video.file.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class DownloadFragment extends BaseFragment {
    /**
     * Raw list of DownloadRecord objects that the adapter reads on every bind. With folder info it
     * starts with a placeholder record.
     */
    List items; // 下载模型列表

    /**
     * Set only through setData, together with albumTitle. Either one being non-empty turns on
     * folder mode (see hasFolderInfo) and is passed on to the player.
     */
    String folderId;
    String albumTitle;
    private NotificationManager notificationManager;
    private View footerView;

    @Override
    public final void onCreate(Bundle bundle) {
	    super.onCreate(bundle);

	    // "notification" is the platform's notification service name. The manager is used by
	    // cancelNotifications to remove per-download notifications.
	    this.notificationManager = (NotificationManager)getActivity().getSystemService("notification");

	    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    // Warns on entry when the device is on a mobile network and the user has allowed caching
	    // over mobile data.
	    if (DeviceInfo.isMobileNetwork(getActivity()) && sharedPreferences.getBoolean("setting_network_cache", false)) {
	        Toast.makeText(getActivity(), R.string.toast_mobile_allowcache_notice, Toast.LENGTH_LONG).show();
	    }
	}

    @Override
    public final int getEpisodeCount() {
        // Counts segments, not records. A record with 3 segments and another with 2 give 5, which
        // is the total that toggleSelectAll compares the selection against.
        int count = 0;
        if (this.items != null) {
            Iterator iterator = this.items.iterator();
            while (iterator.hasNext()) {
                count += ((DownloadRecord)iterator.next()).segments.size();
            }
        }
        return count;
    }

    /**
	 * 全选、全不选
	 */
    @Override
    public final void toggleSelectAll() {
        // When anything short of everything is selected (for example 3 of 5), this selects all
        // segments of every record. Only a full selection (5 of 5) is cleared instead.
        if (getSelectedCount() !=getEpisodeCount()) {
            selectedIds.clear();

            if (items != null) {
                for (DownloadRecord record : (List<DownloadRecord>) items) {
                    selectedIds.addAll(record.segments);
                }
            }
        } else{
            selectedIds.clear();
		}
		
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        
        // 初始化footer视图
        footerView = View.inflate(getActivity(), R.layout.download_folder_footer, null);
        // Inflated once for each view creation. getView returns this same instance for every
        // footer row, and its clicks go to FooterClickListener, not to the list's item click.
        footerView.setOnClickListener(new FooterClickListener(this));
    }

    @Override
    public final void onFooterAction() {
        // Mode 1 asks for confirmation before deleting. Nothing is removed until the dialog's OK
        // listener runs.
        if (this.mode == 1) {
            final ConfirmDialog confirmDialog = new ConfirmDialog(this.getActivity());
            confirmDialog.setTitleText(this.getResources().getString(R.string.list_item_popup_delete));
            confirmDialog.setMessageText(this.getResources().getString(R.string.delete_warning));
            confirmDialog.setCancelButton(this.getResources().getString(R.string.common_cancel), new DeleteCancelListener(this, confirmDialog));
            confirmDialog.showDialog();
            // Copies the selection when the dialog opens, so the OK listener deletes exactly these
            // ids even if selectedIds is replaced or changed while the dialog is up.
            final HashSet ids = new HashSet<Long>(this.selectedIds);
            confirmDialog.setOkButton(this.getResources().getString(R.string.common_ok), new DeleteConfirmListener(this, confirmDialog, ids));
            confirmDialog.setOnDismissListener(new DeleteDismissListener(this));
            return;
        }
        // Mode 0 cancels the selected downloads. Before that, the loop reports one event for each
        // unfinished record in the list (status not 0), typed "video" for state 0 and "game"
        // otherwise.
        if (this.mode == 0) {
            if (this.items != null) {
                for (DownloadRecord record : (List<DownloadRecord>) this.items) {
                    if (record.status != 0) {
                        String type = (record.state == 0) ? "video" : "game";
                        com.umeng.a.f.a(DownloadFragment.this.getActivity(), "cancelTask", type);
                    }
                }
            }
            this.cancelDownloads(this.selectedIds);
        }
    }

    /**
	 * 取消下载
	 * @param baseIds
	 */
    private void cancelDownloads(final HashSet baseIds) {
        // Unboxes the Long ids into the primitive array that DmCommand takes. The order follows
        // the HashSet's iteration order, and a null element would throw here.
        final long[] ids = new long[baseIds.size()];
        final Iterator iterator = baseIds.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            ids[i] = (Long)iterator.next();
            ++i;
        }

        // Command code 3 goes to DownloadService together with all the ids at once. Notifications
        // are then cleared one id at a time.
        DownloadService.sendCommand(new DmCommand(3, ids), this.getActivity());
        this.cancelNotifications(baseIds);
    }

    /**
	 * 取消下载通知
	 * @param baseIds
	 */
    private void cancelNotifications(final HashSet baseIds) {
        // MediaDao.clearDid runs outside the try, so its failures propagate. Only the broadcast
        // and notification steps are guarded.
        for (final Long id : (HashSet<Long>) baseIds) {
            final long longValue = id;
            MediaDao.getInstance(DownloadFragment.this.getActivity()).clearDid(longValue);
            try {
				// The cancel broadcast goes to the host app only in plugin mode.
				// The local notification is cancelled either way.
				if (GlobalApp.pluginMode) {
					final Intent intent = new Intent("com.dewmobile.kuaiya.cancel_notification");
					// The notification id is the download id parsed back through a string into an
					// int. For 42 this gives 42. For an id past Integer.MAX_VALUE, such as
					// 3000000000, it throws NumberFormatException, which the empty catch swallows,
					// so only that id's notification is skipped.
					intent.putExtra("notifyId", Integer.valueOf(longValue + ""));
					DownloadFragment.this.getActivity().sendBroadcast(intent);
				}
				DownloadFragment.this.notificationManager.cancel(Integer.valueOf(longValue + "").intValue());
            }
            catch (Exception ex) {
            }
        }
    }

    @Override
    public final void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // The adapter is built only here, after the list view exists. The refresh that follows
        // draws whatever setData has stored so far.
        DownloadFragment.this.adapter = new TransferListAdapter(DownloadFragment.this.getActivity());
        DownloadFragment.this.listView.setAdapter(adapter);
        refresh();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // Reads the record before any bounds check, so the click position must lie inside
                // items.
                DownloadRecord record = (DownloadRecord)adapter.getItem(position);

                if (isSelectMode()) {
                    // Membership is tested with the record id, but the toggle adds or removes
                    // every segment id of the record. This is the same rule the action button uses
                    // in onClick.
                    if (selectedIds.contains(record.id)) {
                        for (Long itemId : (List<Long>)record.segments) {
                        	selectedIds.remove(itemId);
                        }
                    } else{
                    	selectedIds.addAll(record.segments);
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged();
                    }
                } else if ((items == null) || (items.size() <= position) || (record.position != 1)) {
                    // Only finished records (status 0) react to a row tap. Unfinished ones are
                    // handled through their action button instead.
                    if (record.status == 0) {
                        // State 1 marks an installable package, which is launched as an APK view
                        // intent once checkFileExists confirms the file. Other finished records
                        // open the item popup menu anchored to the tapped row.
                        if (record.state == 1) {
							if (checkFileExists(record.url, DownloadFragment.this.getActivity())) {
								File file = FileUtils.getFile(record.url);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
								DownloadFragment.this.getActivity().startActivity(intent);

							}
                        } else {
                            // 弹出popmenu
                            new ItemPopupMenu(new DownloadListItem(record, 0), DownloadFragment.this.getActivity(), position).show(view, null);
                        }

                    }
                } else {
                    // 点击文件夹，进入文件夹
                    ((DownloadActivity)DownloadFragment.this.getActivity()).openFolder(record.cover, record.dir);
                }


            }
        });
    }

    /**
     * Shortcut for a list with no folder info, so no placeholder row is inserted and playback gets
     * null folderId and albumTitle.
     */
    public final DownloadFragment setItems(List list) {
        return this.setData(list, null, null);
    }

    /**
	 * 是否有文件夹信息
	 */
    final boolean hasFolderInfo() {
        // Either value alone is enough. An empty string counts the same as null.
        return !TextUtils.isEmpty(folderId) || !TextUtils.isEmpty(albumTitle);
    }

    public final DownloadFragment setData(final List items, final String folderId, final String albumTitle) {
        this.folderId = folderId;
        this.albumTitle = albumTitle;
        this.items = items;
        // Inserts into the caller's own list object, so the caller sees the extra first element,
        // and an unmodifiable list would throw here. With 2 records and folder info, the size
        // becomes 3 and row 0 is the footer.
        if (this.hasFolderInfo() && items != null && items.size() > 0) {
            this.items.add(0, new DownloadRecord());
        }

        // Outside select mode the old selection is kept as is. Inside it, a null list would fail
        // in the loop below.
        final HashSet newSelection = new HashSet();
        if (isSelectMode()) {
        	// 根据现有的ids。重新组建表
            for (Iterator<DownloadRecord> iterator = items.iterator(); iterator.hasNext(); ) {
                DownloadRecord record = iterator.next();
                // Keeps a record selected only if its id is still selected, and then takes all of
                // its current segments. Records no longer in the list drop out of the selection.
                if (this.selectedIds.contains(record.id)) {
                    newSelection.addAll(record.segments);
                }
            }

            // The listener fires only when the count changes. For example, {5,6} rebuilt as
            // {5,6,7} notifies it, while a rebuild to another 2-element set does not.
            final int oldSize = this.selectedIds.size();
            this.selectedIds = newSelection;
            if (selectionListener != null && oldSize != newSelection.size()) {
                this.selectionListener.onSelectionChanged();
            }
        }
        refresh();

        return this;
    }

    /**
     * Every launch path calls this first. It toasts file_nonexist for a null path or a missing
     * file and returns true only when the file is there.
     */
    public static boolean checkFileExists(String path, Context context) {
        boolean exists = false;
        if (path == null) {
            Toast.makeText(context, R.string.file_nonexist, Toast.LENGTH_LONG).show();
        } else if (!FileUtils.getFile(path).exists()) {
            Toast.makeText(context, R.string.file_nonexist, Toast.LENGTH_LONG).show();
        } else {
            exists = true;
        }

        return exists;
    }


    /**
	 * 播放下载的视频
	 */
    public final void playVideo(final DownloadRecord record) {
        // Does nothing except show the toast when the file is missing.
        if (checkFileExists(record.url, this.getActivity())) {
            final File file = FileUtils.getFile(record.url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setDataAndType(Uri.fromFile(file), "video/*");
            // createdTime is sent as the resume "position". getNormalView shows the same field as
            // play progress.
            intent.putExtra("position", record.createdTime);
            intent.putExtra("id", record.id);
            intent.putExtra("fromDown", true);
            intent.putExtra("folderId", this.folderId);
            intent.putExtra("isFolder", this.hasFolderInfo());
            intent.putExtra("dir", MediaItem.getParentPath(record.url));
            intent.putExtra("albumTitle", this.albumTitle);
            intent.putExtra("from", "downMgr");
            // The explicit class makes this ACTION_VIEW intent go straight to VideoPlayerActivity,
            // so no other video app is offered. The data and MIME type still describe the file.
            intent.setClass(getActivity(), VideoPlayerActivity.class);
            this.startActivity(intent);
            com.umeng.a.f.a(DownloadFragment.this.getActivity(), "playButtonPressed");
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        com.umeng.a.f.c(DownloadFragment.this.getActivity());
    }

    /**
     * Divides by 1024 for each step while the value is strictly above 1024, stopping at petabytes.
     * Because the test is strict, 1024 bytes stays "1024" in bytes. 1536 bytes becomes 1.5 KB:
     * "1.5" when shortForm is true and "1.50" when it is false. A null context gives an empty
     * string.
     */
    private static String formatFileSize(final Context context, final long bytes, final boolean shortForm) {
        String format;
        if (context == null) {
            format = "";
        }
        else {
            // Works in float, so very large sizes lose low digits, which the rounded output hides.
            // A negative value never passes a step and is shown in bytes, for example -1 gives
            // "-1.00".
            float size = bytes;
            int unitId = R.string.byteShort;
            if (size > 1024.0f) {
                unitId = R.string.kilobyteShort;
                size /= 1024.0f;
            }
            if (size > 1024.0f) {
                unitId = R.string.megabyteShort;
                size /= 1024.0f;
            }
            if (size > 1024.0f) {
                unitId = R.string.gigabyteShort;
                size /= 1024.0f;
            }
            if (size > 1024.0f) {
                unitId = R.string.terabyteShort;
                size /= 1024.0f;
            }
            if (size > 1024.0f) {
                size /= 1024.0f;
                unitId = R.string.petabyteShort;
            }
            // Precision depends on magnitude and shortForm, which selects the shorter form: below
            // 1 always two decimals; below 10, one or two; below 100, none or two. Below 1000
            // without shortForm gives one decimal; anything else gives none. String.format uses
            // the default locale, so the decimal separator can be a comma.
            if (size < 1.0f) {
                format = String.format("%.2f", size);
            }
            else if (size < 10.0f) {
                if (shortForm) {
                    format = String.format("%.1f", size);
                }
                else {
                    format = String.format("%.2f", size);
                }
            }
            else if (size < 100.0f) {
                format = String.format("%.2f", size);
                if (shortForm) {
                    format = String.format("%.0f", size);
                }
            }
            else if (size < 1000.0f && !shortForm) {
                format = String.format("%.1f", size);
            }
            else {
                format = String.format("%.0f", size);
            }
            // Fills the two arguments of fileSizeSuffix with the number and the unit label. For
            // 5,000,000 bytes: 4882.8 KB is still above 1024, so it becomes 4.77 MB and shows
            // "4.8" in short form or "4.77" in long form.
            format = context.getResources().getString(R.string.fileSizeSuffix, new Object[] { format, context.getString(unitId) });
        }
        return format;
    }

    /**
     * Binds the records to rows and also acts as the click listener for each row's action and
     * "from" views. It finds the record through the view tag.
     */
    public class TransferListAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;

        public TransferListAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if (DownloadFragment.this.items != null) {
                return DownloadFragment.this.items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(final int position) {
            // Assumes items is non-null and the position is in range, which holds while getCount
            // reports items.size().
            return DownloadFragment.this.items.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return ((DownloadRecord)DownloadFragment.this.items.get(position)).id;
        }

        /**
         * setCompoundDrawables draws nothing unless bounds are set, so the intrinsic size is
         * applied first. Any top, right or bottom drawable on the view is cleared.
         */
        private static void setLeftDrawable(final TextView textView, final Drawable drawable) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            textView.setCompoundDrawables(drawable, null, null, null);
        }

		@Override
		public int getViewTypeCount() {
			// Types 0 to 3 must all fit under this count. The list only hands back a convertView
			// of the same type, so video, game and folder layouts are never mixed.
			return 4;
		}
	
		@Override
		public int getItemViewType(int position) {
			int type;
            DownloadRecord rec = (DownloadRecord)DownloadFragment.this.items.get(position);
            // Row 0 is the footer only in folder mode, which matches the placeholder that setData
            // inserts. Every other row's type is the record's position field, so that field must
            // stay between 0 and 3.
            if (position == 0 && hasFolderInfo()) {
                // 文件夹内的第一项为footer视图
                type = 3;
            } else {
            	// 根据position来判断为游戏还是视频
                if (rec.position == 0) {
                	if(rec.state == 0)
                	{
                		// video
                	}else
                	{
                		// game
                	}
                }
                type = rec.position;
            }

			return type;
		}

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
			int type = getItemViewType(position);
			
			// Type 1 is a folder, 0 a video, 2 a game. Any other type returns the single shared
			// footerView and ignores convertView.
			if(type == 1)
			{
				return getFolderView(position, convertView, parent);
			}else if(type == 0)
			{
				return getNormalView(position, convertView, parent, R.layout.download_list_item);
			}else if(type == 2)
			{
				return getNormalView(position, convertView, parent, R.layout.download_list_game_item);
			}else
			{
				//此处返回footer_view
				return footerView;
			}

        }

        /**
		 * 文件夹项
		 */
        public View getFolderView(final int index, View convertView, final ViewGroup parent) {
            // Folder rows fill only title, thumb, size, action and newIndicator in the holder. The
            // other fields stay null.
            final ViewHolder holder;
            final ValueHolder valueHolder;
            if (convertView == null) {
                // 没有缓存就新建view
                convertView = View.inflate(this.context, R.layout.download_list_folder_item, null);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.thumb = (ImageView)convertView.findViewById(R.id.thumb_img);
                holder.size = (TextView)convertView.findViewById(R.id.size);
                holder.action = (TextView)convertView.findViewById(R.id.action);
                holder.newIndicator = convertView.findViewById(R.id.new_indicator);
                convertView.setTag(holder);
                valueHolder = new ValueHolder();
                holder.thumb.setTag(valueHolder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
                valueHolder = (ValueHolder)holder.thumb.getTag();
            }
            // Updated to the current index on every bind, including reuse, so the tag on the thumb
            // always matches the row it is showing.
            valueHolder.value = index;

            final DownloadRecord info = (DownloadRecord)DownloadFragment.this.items.get(index);
            holder.title.setText(info.dir);
            if (info.unread) {
                holder.newIndicator.setVisibility(View.VISIBLE);
            }
            else {
                holder.newIndicator.setVisibility(View.GONE);
            }
            // 缩率图
            if (!TextUtils.isEmpty(info.path) && info.path.startsWith("http://")) {
				DownloadFragment.this.imageLoader.loadImage(info.path, holder.thumb);
			}else if (!TextUtils.isEmpty(info.thumbnailUrl) && info.thumbnailUrl.startsWith("http://")) {
                DownloadFragment.this.imageLoader.loadImage(info.thumbnailUrl, holder.thumb);
            }
            else if (info.progress == 2) {
                ImageLoader.getInstance().loadThumbnail(info.url, info.id, holder.thumb, index);
            }
            else {
                ImageLoader.getInstance().loadThumbnail(info.sourceUrl, info.id, holder.thumb, index);
            }

            // 已下载的集数
            holder.size.setText(DownloadFragment.this.getString(R.string.episode_downloaded, new Object[] { info.segments.size() }));

            // Folder action views get no click listener, so in select mode the checkbox reflects
            // the record id and toggling goes through the list's item click.
            if (isSelectMode()) {
                holder.action.setBackgroundResource(R.drawable.cache_download_button_empty_normal);
                holder.action.setText("");

                if (DownloadFragment.this.selectedIds.contains(info.id)) {
                    setLeftDrawable(holder.action, DownloadFragment.this.getResources().getDrawable(R.drawable.cache_common_checkbox_pressed));
                }
                else {
                    setLeftDrawable(holder.action, DownloadFragment.this.getResources().getDrawable(R.drawable.cache_common_checkbox_normal));
                }
                holder.action.setVisibility(View.VISIBLE);

            } else{
                // INVISIBLE, so the hidden button still keeps its layout space. Elsewhere GONE is
                // used.
                holder.action.setVisibility(View.INVISIBLE);
			}
			
            return convertView;
        }

        /**
		 * 普通下载项
		 */
        public View getNormalView(final int index, View convertView, final ViewGroup parent, final int layoutId) {
            final ViewHolder holder;
            final ValueHolder valueHolder;
            // A recycled view whose holder is marked reusable is thrown away and inflated fresh.
            // Otherwise the cached holder and ValueHolder are used again.
            if (convertView == null || ((ViewHolder)convertView.getTag()).reusable) {
                convertView = View.inflate(this.context, layoutId, null);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.title);
                holder.thumb = (ImageView)convertView.findViewById(R.id.thumb_img);
                holder.size = (TextView)convertView.findViewById(R.id.size);
                holder.from = (TextView)convertView.findViewById(R.id.from);
                holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress);
                holder.progressText = (TextView)convertView.findViewById(R.id.progress_text);
                holder.action = (TextView)convertView.findViewById(R.id.action);
                holder.speed = (TextView)convertView.findViewById(R.id.speed);
                holder.progressLayout = convertView.findViewById(R.id.progress_layout);
                // Progress is set later from info.index, which is read as a percentage, 0 to 100.
                holder.progressBar.setMax(100);
                holder.lastTime = (TextView)convertView.findViewById(R.id.last_time);
                holder.divider = convertView.findViewById(R.id.divider);
                holder.newIndicator = convertView.findViewById(R.id.new_indicator);
                convertView.setTag(holder);
                valueHolder = new ValueHolder();
                holder.thumb.setTag(valueHolder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
                valueHolder = (ValueHolder)holder.thumb.getTag();
            }
            convertView.setVisibility(View.VISIBLE);
            valueHolder.value = index;

            final DownloadRecord info = (DownloadRecord)DownloadFragment.this.items.get(index);
            // The record is tagged again on every bind, so a recycled view's clicks always go to
            // the record it currently shows.
            holder.action.setTag(info);
            holder.action.setOnClickListener(this);
            holder.from.setTag(info);
            holder.from.setOnClickListener(this);

            holder.title.setText(info.displayTitle);

            // Hidden first so a recycled row never keeps a stale "new" mark. Only finished unread
            // records show it again further down.
            holder.newIndicator.setVisibility(View.GONE);

			String siteTypeTxt = "" ;
			// The site name comes from fileName, the same value the "from" click opens. "Unknown"
			// becomes a localized string, known names become localized labels below, and any other
			// name is shown as returned.
			if(DeviceInfo.getSiteName(info.fileName).equals("Unknown")){
				 siteTypeTxt = DownloadFragment.this.getResources().getString(R.string.download_from_txt_unknown);
				
			}else{
				 siteTypeTxt = DeviceInfo.getSiteName(info.fileName);
			}
			
			TextView siteView = holder.from;
			String fromFormat = DownloadFragment.this.getResources().getString(R.string.download_from_txt);
			Object[] formatArgs = new Object[1];
			Resources res = DownloadFragment.this.getResources();
			
			if("优酷".equals(siteTypeTxt)){
				siteTypeTxt = res.getString(R.string.vs_youku);
			}else if("土豆".equals(siteTypeTxt)){
				siteTypeTxt = res.getString(R.string.vs_tudou);
			}else if("爱奇艺".equals(siteTypeTxt)){
				siteTypeTxt = res.getString(R.string.vs_iqiyi);
			}else if("土豆".equals(siteTypeTxt)){
				siteTypeTxt = res.getString(R.string.vs_tudou);
			}else if("搜狐视频".equals(siteTypeTxt)){
				siteTypeTxt = res.getString(R.string.vs_souhu);
			}else if("腾讯视频".equals(siteTypeTxt)){
				siteTypeTxt = res.getString(R.string.vs_tencent);
			}else if("乐视".equals(siteTypeTxt)){
				siteTypeTxt = res.getString(R.string.vs_letv);
			}else if("风行".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_fengxing);
			}else if("PPTV".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_pptv);
			}else if("PPS".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_pps);
			}else if("迅雷看看".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_thunder);
			}else if("华数TV".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_wasu);
			}else if("芒果TV".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_hunantv);
			}else if("电影网".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_m1905);
			}else if("56网".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_56);
			}else if("凤凰视频".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_phoniex);
			}else if("AcFun".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_acfun);
			}else if("哔哩哔哩".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_bili);
			}else if("音悦台".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_yinyuet);
			}else if("暴风影音".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_baofeng);
			}else if("CNTV".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_cntv);
			}else if("游戏".equals(siteTypeTxt)){
				siteTypeTxt =res.getString(R.string.vs_game);
			}
			
			formatArgs[0] = siteTypeTxt;
          // download_from_txt takes one format argument, the site label chosen above.
          siteView.setText(String.format(fromFormat, formatArgs));

		  // Unlike folder rows, thumbnailUrl is tried before path here.
		  if (!TextUtils.isEmpty(info.thumbnailUrl) && info.thumbnailUrl.startsWith("http://")) {
	          DownloadFragment.this.imageLoader.loadImage(info.thumbnailUrl , holder.thumb);
          } else{
			if (!TextUtils.isEmpty(info.path) && info.path.startsWith("http://")) {
	          DownloadFragment.this.imageLoader.loadImage(info.path, holder.thumb);
          }
		  else{
              if (info.progress == 2) {
                    ImageLoader.getInstance().loadThumbnail(info.url, info.id, holder.thumb , index);
                }
                else {
                    ImageLoader.getInstance().loadThumbnail(info.sourceUrl, info.id, holder.thumb , index);
                }
		}
 }


            // createdTime is the played position. A value of 0 or less hides the line and its
            // divider.
            if (info.createdTime > 0L) {
                String text;
                // speed holds the total in the same unit as createdTime, and a percentage is shown
                // only when that total is known and not below the position.
                if (info.speed > 0L && info.speed >= info.createdTime) {
                    // Within 2000 of the end, the position snaps to the end and is written back to
                    // the record. For a total of 60000, 59000 becomes 60000 and shows "100%",
                    // while 30000 shows "50%".
                    if (info.createdTime > info.speed - 2000L) {
                        info.createdTime = info.speed;
                    }
                    text = String.format(DownloadFragment.this.getResources().getString(R.string.media_history_progress), (int)((float)(info.createdTime * 100L) / info.speed) + "%", PlayUrlChecker.formatTime(info.createdTime));
                }
                else {
                    text = String.format(DownloadFragment.this.getResources().getString(R.string.media_history_progress), "", PlayUrlChecker.formatTime(info.createdTime));
                }
                holder.lastTime.setText(text);
                holder.lastTime.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
            }
            else {
                holder.lastTime.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }
            // Status 0 is a finished record: it shows its size and no progress or speed.
            if (info.status == 0) {
                // A negative fileLength means the length is unknown, so fileSize is shown instead.
                holder.size.setText((info.fileLength < 0L) ? formatFileSize(this.context, info.fileSize, true) : formatFileSize(this.context, info.fileLength, true));
                holder.progressLayout.setVisibility(View.GONE);
				holder.speed.setVisibility(View.GONE);

                if (info.unread) {
                    holder.newIndicator.setVisibility(View.VISIBLE);
                }

                // In select mode the action view becomes a checkbox. It is checked when
                // selectedIds contains the record id.
                if (isSelectMode()) {
                    holder.action.setBackgroundResource(R.drawable.cache_download_button_empty_normal);
                    holder.action.setText("");
                    if (DownloadFragment.this.selectedIds.contains(info.id)) {
                        setLeftDrawable(holder.action, DownloadFragment.this.getResources().getDrawable(R.drawable.cache_common_checkbox_pressed));
                    }
                    else {
                        setLeftDrawable(holder.action, DownloadFragment.this.getResources().getDrawable(R.drawable.cache_common_checkbox_normal));
                    }
                }
                else {
                    // Outside select mode the icon is install for state 1 and the round button
                    // otherwise. It matches what onClick does for finished records.
                    holder.action.setBackgroundResource(R.drawable.cache_download_button_empty_normal);
                    if (info.state == 1) {
                        setLeftDrawable(holder.action, DownloadFragment.this.getResources().getDrawable(R.drawable.button_install_bg));
                    }
                    else {
                        setLeftDrawable(holder.action, DownloadFragment.this.getResources().getDrawable(R.drawable.button_round_bg));
                    }
                    holder.action.setText(null);
                }
            }
            else {
                holder.action.setBackgroundResource(R.drawable.cache_download_button_empty_normal);
                holder.progressLayout.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // Shows downloaded/total, the first part in long form and the total in short form.
                // For example 1536 of 5,000,000 bytes reads about "1.50 KB/4.8 MB". An unknown
                // length shows the unknown-size text in place of the total.
                holder.size.setText((info.fileLength < 0L) ? formatFileSize(this.context, info.fileSize, false) + "/" + this.context.getString(R.string.download_unkown_size) : formatFileSize(this.context, info.fileSize, false) + "/" + formatFileSize(this.context, info.fileLength, true));
                holder.progressBar.setProgress(info.index);
                holder.action.setText("");
                if (isSelectMode()) {
                    if (DownloadFragment.this.selectedIds.contains(info.id)) {
                        setLeftDrawable(holder.action, DownloadFragment.this.getResources().getDrawable(R.drawable.cache_common_checkbox_pressed));
                    }
                    else {
                        setLeftDrawable(holder.action, DownloadFragment.this.getResources().getDrawable(R.drawable.cache_common_checkbox_normal));
                    }
                }
                // Status 9 shows a live rate in lastTime, taken from errorCode as bytes per
                // second, plus the percentage. Any other status shows a status label in its place.
                if (info.status == 9) {
                    holder.lastTime.setVisibility(View.VISIBLE);
                    holder.divider.setVisibility(View.VISIBLE);
                    holder.lastTime.setText(Formatter.formatShortFileSize(this.context, info.errorCode) + "/S");
                    holder.progressText.setText(info.index + "%");
                }
                else {
                    // Statuses 7, 10 and 11 all read as paused, 8 as pending, and 1, 2, 3 and 12
                    // as specific errors. Any other value reads as a general error.
                    int statusTextId;
                    if (info.status == 7) {
                        statusTextId = R.string.download_pause;
                    }
                    else if (info.status == 8) {
                        statusTextId = R.string.download_pedding;
                    }
                    else if (info.status == 2) {
                        statusTextId = R.string.download_space_error;
                    }
                    else if (info.status == 1) {
                        statusTextId = R.string.download_device_error;
                    }
                    else if (info.status == 3) {
                        statusTextId = R.string.download_file_error;
                    }
                    else if (info.status == 10) {
                        statusTextId = R.string.download_pause;
                    }
                    else if (info.status == 11) {
                        statusTextId = R.string.download_pause;
                    }
                    else if (info.status == 12) {
                        statusTextId = R.string.download_parse_error;
                    }
                    else {
                        statusTextId = R.string.download_normal_error;
                    }
                    holder.speed.setVisibility(View.GONE);
                    holder.progressText.setText(statusTextId);
                }
                // Sets the icon to match what a tap on the action does in onClick. 9 and 8 show
                // pause, 7, 10 and 11 show resume, and any other status shows restart. In select
                // mode the checkbox set above is left in place.
                if (info.status == 9) {
                    holder.progressBar.setProgressDrawable(this.context.getResources().getDrawable(R.drawable.run_progressbg));
                    holder.progressText.setTextColor(this.context.getResources().getColor(R.color.run_progress_text));

                    if (isSelectMode() == false) {
                        setLeftDrawable(holder.action, this.context.getResources().getDrawable(R.drawable.button_pause));
                    }
                }
                else if (info.status == 7) {
                    holder.progressBar.setProgressDrawable(this.context.getResources().getDrawable(R.drawable.stop_progressbg));
                    holder.progressText.setTextColor(this.context.getResources().getColor(R.color.stop_progress_text));
                    if (isSelectMode() == false) {
                        setLeftDrawable(holder.action, this.context.getResources().getDrawable(R.drawable.button_resume));
                    }
                }
                else {
                    holder.progressText.setTextColor(this.context.getResources().getColor(R.color.stop_progress_text));
                    if (info.status == 10 || info.status == 11) {
                        if (isSelectMode() == false) {
                            setLeftDrawable(holder.action, this.context.getResources().getDrawable(R.drawable.button_resume));
                        }
                    }
                    else if (info.status == 8) {
                        if (isSelectMode() == false) {
                            setLeftDrawable(holder.action, this.context.getResources().getDrawable(R.drawable.button_pause));
                        }
                    }
                    else {
                        if (isSelectMode() == false) {
                            holder.progressText.setTextColor(this.context.getResources().getColor(R.color.wait_progress_text));
                            setLeftDrawable(holder.action, this.context.getResources().getDrawable(R.drawable.button_restart));
                        }
                    }
                }
            }
            return convertView;
        }

        /**
         * Caches the row's child views so they are not looked up again on reuse. Only
         * getNormalView reads the reusable flag.
         */
        public final class ViewHolder
        {
            public boolean reusable;
            public TextView title;
            public ImageView thumb;
            public TextView size;
            public TextView from;
            public ProgressBar progressBar;
            public TextView progressText;
            public TextView action;
            public View progressLayout;
            public TextView speed;
            public TextView lastTime;
            public View newIndicator;
            public View divider;
        }

        @Override
        public void onClick(final View view) {
            if (view.getId() == R.id.action) {
                final DownloadRecord record = (DownloadRecord)view.getTag();
                // Without a network connection, unfinished records only get a toast. Finished
                // records and select-mode toggles still work offline.
                if (!DeviceInfo.isNetworkAvailable(DownloadFragment.this.getActivity()) && record.status != 0 && !DownloadFragment.this.isSelectMode()) {
                    Toast.makeText(DownloadFragment.this.getActivity(), R.string.toast_network_unavailable_notice, Toast.LENGTH_LONG).show();
                }
                else{
	                // Same segment toggle as the list's item click: the record id decides whether
	                // all of its segments are added or removed.
	                if (DownloadFragment.this.isSelectMode()) {
                    if (DownloadFragment.this.selectedIds.contains(record.id)) {
                        for (Long itemId : (List<Long>)record.segments) {
                            DownloadFragment.this.selectedIds.remove(itemId);
                        }
                    }
                    else {
                        DownloadFragment.this.selectedIds.addAll(record.segments);
                    }
                    if (DownloadFragment.this.adapter != null) {
                        DownloadFragment.this.adapter.notifyDataSetChanged();
                    }
                    if (DownloadFragment.this.selectionListener != null) {
                        DownloadFragment.this.selectionListener.onSelectionChanged();
                    }
                }
                else {
                    final boolean allowMobileCache = PreferenceManager.getDefaultSharedPreferences(DownloadFragment.this.getActivity()).getBoolean("setting_network_cache", false);
                    // Finished records either install (state 1) or play through playVideo. Both
                    // check that the file exists first.
                    if (record.status == 0) {
                        if (record.state == 1) {
                            if (checkFileExists(record.url, DownloadFragment.this.getActivity())) {
                                final File file = FileUtils.getFile(record.url);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                DownloadFragment.this.getActivity().startActivity(intent);
                            }
				}
			   else{
                            DownloadFragment.this.playVideo(record);
                        }
						
                    }
                    else if (record.status == 9 || record.status == 8) {
                        // Records showing the pause icon (status 9 or 8) send command code 1 for
                        // that single id.
                        DownloadService.sendCommand(new DmCommand(1, new long[] { record.id }), DownloadFragment.this.getActivity());
                    }
                    else {
                        // Statuses 10 and 11 only act on a mobile network. There, command 4 is
                        // sent when mobile caching is allowed, and a notice dialog appears
                        // otherwise. On other networks a tap here sends nothing.
                        if (record.status == 10 || record.status == 11) {
                            if (DeviceInfo.isMobileNetwork(DownloadFragment.this.getActivity())) {
                                if (allowMobileCache) {
                                    Toast.makeText(DownloadFragment.this.getActivity(), R.string.toast_mobile_allowcache_notice, Toast.LENGTH_LONG).show();
                                    DownloadService.sendCommand(new DmCommand(4, new long[] { record.id }), DownloadFragment.this.getActivity());
								}
                                else {
                                    // The confirm listener is attached to the button in the
                                    // negative slot, labelled ok. The button in the positive slot,
                                    // labelled cancel, gets the cancel listener.
                                    new AlertDialog.Builder(DownloadFragment.this.getActivity()).setNegativeButton(R.string.ok, new MobileDownloadConfirmListener(this, record)).setPositiveButton(R.string.cancel, new MobileDownloadCancelListener(this)).setCancelable(true).setTitle(R.string.dialog_title_notice).setMessage(R.string.dialog_txt_play_video_3g).create().show();
                                }
                            }
                        }
                        else if (record.status == 7) {
                            if (DeviceInfo.isMobileNetwork(DownloadFragment.this.getActivity()) && allowMobileCache) {
								Toast.makeText(DownloadFragment.this.getActivity(), R.string.toast_mobile_allowcache_notice, Toast.LENGTH_LONG).show();
                            }
                            
                            // Status 7 always sends command 0. The toast is only an added notice
                            // on mobile networks with caching allowed.
                            DownloadService.sendCommand(new DmCommand(0, new long[] { record.id }), DownloadFragment.this.getActivity());
                        }
                        else {
                            // Every remaining status, including the error states, sends command 0,
                            // matching the restart icon shown for them.
                            DownloadService.sendCommand(new DmCommand(0, new long[] { record.id }), DownloadFragment.this.getActivity());
                        }
                    }
                }
                }
            }else if (view.getId() == R.id.from) {
               final DownloadRecord record = (DownloadRecord)view.getTag();
                // Opens the source page from fileName in the in-app web view. Installable records
                // (state 1) and empty names are skipped.
                if(!TextUtils.isEmpty(record.fileName) && record.state != 1){
                com.umeng.a.f.a(DownloadFragment.this.getActivity(), "clickFromInDownload");
	                Intent intent = new Intent(getActivity(), WebViewActivity.class);
				    intent.putExtra("url", record.fileName);
				    intent.putExtra("local", true);
					// SINGLE_TOP reuses a WebViewActivity that is already on top instead of
					// stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
                    startActivity(intent);
                }
            }
        }
    }
}
