/*
 * Lists local videos from MediaProvider.mediaLocalUri, grouping rows by directory at the top level
 * and showing one directory's rows when the static currentDir filter is set. loadItems queries and
 * groups the rows, scheduleRefresh runs refreshTask on a two-thread scheduler, and a content
 * observer on the same URI stays registered until onDestroy. Selection lives in selectedIds as row
 * ids, and a folder entry selects and counts all of its member ids at once. onActivityCreated must
 * run before any refresh or selection work, because it creates context, items, scheduler and
 * adapter.
 */
package com.rallero.video.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.activity.CoverActivity;
import com.rallero.video.download.MediaProvider;
import com.rallero.video.file.FileUtils;
import com.rallero.video.media.MediaItem;
import com.rallero.video.player.video.VideoPlayerActivity;
import com.rallero.video.settings.ConfirmDialog;
import com.rallero.video.settings.ImageLoader;
import com.rallero.video.settings.ValueHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class MediaLocalFragment extends BaseFragment {
	/**
	 * Static, so CoverActivity.init runs once per loaded class rather than once per fragment
	 * instance.
	 */
	private static boolean firstLaunch = true;

    private ScheduledExecutorService scheduler;

	Context context;

	private SimpleDateFormat timeFormat;

	private ImageLoader imageLoader;

	/**
	 * Entries shown by the adapter: at the top level a header comes first, then folders and single
	 * rows. Each entry's ids holds the row ids it stands for.
	 */
	List items;


    ContentObserver mediaObserver = new LocalMediaObserver(this, new Handler());

	/**
	 * Directory filter shared by every instance and by ItemClickListener. Null or empty means the
	 * grouped top level, and onDestroy resets it to null.
	 */
	static String currentDir;

    Runnable refreshTask = new RefreshRunnable(this);


	private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the local file layout
		return inflater.inflate(R.layout.fragment_medialocal, container, false);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timeFormat = new SimpleDateFormat("HH:mm:ss");
		if (firstLaunch) {
			firstLaunch = false;
			CoverActivity.init(getActivity().getApplicationContext());
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		imageLoader = ImageLoader.getInstance();
		items = new ArrayList();
	    scheduler = Executors.newScheduledThreadPool(2);
        // scheduleRefresh swallows failures, so it has to come after the scheduler is created;
        // otherwise the first refresh is silently lost.
        scheduleRefresh();
		adapter = new TransferListAdapter();
		listView.setAdapter(adapter);
		getLayoutInflater(savedInstanceState).inflate(R.layout.media_local_lit_header,null);
		listView.setOnItemClickListener(itemClickListener);
	    // Registered with notifyForDescendants true, so changes to any URI under mediaLocalUri
	    // reach mediaObserver.
	    context.getContentResolver().registerContentObserver(
	    		MediaProvider.mediaLocalUri, true, mediaObserver);

	}

	/**
	 * Selects all ids of the item, or deselects them when the item is already selected.
	 */
	void toggleSelection(MediaItem item) {
		// Every non-header entry holds its own id in ids, and for a folder that is the first
		// merged row's id. Selection is therefore all-or-nothing: for a folder with ids [5, 9], a
		// tap removes both when 5 is selected and adds both otherwise.
		if (selectedIds.contains(item.getId())) {
			for (Object id : item.ids) {
				selectedIds.remove(id);
			}
		} else {
			selectedIds.addAll(item.ids);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (selectionListener != null) {
			selectionListener.onSelectionChanged();
		}
	}

	@Override
	public final void toggleSelectAll() {
		// Compares the selected ids with the sum of all ids in items. For example, 3 of 4 selected
		// selects all 4, while 4 of 4 clears them; header entries hold no ids and add nothing.
		if (getSelectedCount() != getEpisodeCount()) {
			selectedIds.clear();
			if(items!=null){
				for (Object element : items) {
					MediaItem item = (MediaItem) element;
					selectedIds.addAll(item.ids);
				}
			}

		} else {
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
	public final void onResume() {
		super.onResume();
		refresh();

	}

	/**
	 * Queries rows whose fileflag equals the argument, sorted by title, and adds "AND dir = ?"
	 * when currentDir is set; the header entry is added only at the top level. Rows whose file no
	 * longer exists go to startDelete instead of the list. An exception in the loop is printed and
	 * the rows gathered so far are returned, and the cursor is closed either way.
	 */
	public final List loadItems(String fileFlag) {
		String where = "fileflag=?";
		String[] whereArgs = new String[] { fileFlag };

		if (!TextUtils.isEmpty(currentDir)) {
			where += " AND dir = ?";
			whereArgs = new String[] { fileFlag, currentDir };
		}

		Cursor cursor = context.getContentResolver().query(
				MediaProvider.mediaLocalUri, null, where,
				whereArgs,
				"title ASC");
		List itemList = new ArrayList();

		try {
			if (TextUtils.isEmpty(currentDir)) {
				MediaItem header = new MediaItem((byte) 0);
				itemList.add(header);
			}
            if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
                    MediaItem playable = new MediaItem(cursor);
					// Type 0 is none of the named MediaItem types, so these rows get the adapter's
					// normal view. It stays below getViewTypeCount of 4, like TYPE_CATEGORY_TITLE
					// 1 and TYPE_FOLDER 3.
					playable.setType(0);
					if(fileExists(playable, false)){
						groupItem(itemList,playable);
					}else{
						startDelete(playable);
					}
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		 if(cursor !=null){
		cursor.close();
		}
		}

		return itemList;
	}

	/**
	 * In the top-level list, an item whose directory is already listed is merged into that
	 * entry, which then becomes a folder.
	 */
	private static void groupItem(List itemList, MediaItem playable) {
		boolean merged = false;
		if (TextUtils.isEmpty(currentDir)) {
			// Example at the top level with rows A (dir /x), B (dir /x) and C (dir /y). A is added
			// with ids [A]; B matches A's dir, so A gains B's id and becomes a folder with ids [A,
			// B]; C is added alone. The header never matches because a null playable dir skips the
			// check, and inside a folder every row is added on its own.
			for (Iterator iterator = itemList.iterator(); iterator.hasNext();) {
					MediaItem entry = (MediaItem) iterator.next();
					if (playable.getDir() != null && playable.getDir().equals(entry.getDir())) {
							entry.ids.add(Long.valueOf(playable.getId()));
							entry.setType(MediaItem.TYPE_FOLDER);
							merged = true;
							break;
					}
			}
		}
		if (!merged) {
			playable.ids.add(Long.valueOf(playable.getId()));
			itemList.add(playable);
		}
	}


    final void scheduleRefresh() {
        try {
            // Zero delay, so refreshTask runs as soon as a scheduler thread is free. Exceptions
            // are ignored, including the RejectedExecutionException that schedule throws once
            // onDestroy has shut the scheduler down, so calls after that do nothing.
            scheduler.schedule(refreshTask, 0, TimeUnit.MILLISECONDS);
        } catch (Exception e) {}
    }


	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Resetting the static filter makes the next instance start at the top level.
		currentDir = null;
		// context is set only in onActivityCreated, alongside scheduler, so this check skips
		// teardown when the fragment never got that far.
		if (context != null) {
		    scheduler.shutdown();
		    try {
			context.getContentResolver().unregisterContentObserver(
					mediaObserver);
		} catch (Exception e) {}
	}
	}


	/**
	 * verbose only controls the Toast; the existence check itself is MediaItem.fileExists.
	 */
	private boolean fileExists(MediaItem item, boolean verbose) {
		boolean exist = item.fileExists();
		if (!exist && verbose) {
			Toast.makeText(getActivity(), R.string.file_nonexist,
					Toast.LENGTH_LONG).show();
		}
		return exist;
	}

	public class TransferListAdapter extends BaseAdapter implements View.OnClickListener{

		@Override
		public int getCount() {
			// items is null before onActivityCreated, so the count falls back to 0.
			return items != null ? items.size() : 0;
		}

		@Override
		public MediaItem getItem(int pos) {
			return (MediaItem) items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return getItem(pos).getId();
		}
		
		private void setDrawableLeft(TextView tv, Drawable d) {
		    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		    tv.setCompoundDrawables(d, null, null, null);
		}

        @Override
        public int getViewTypeCount() {
            // Covers type values 0 to 3. getItemViewType returns the item's type, which loadItems
            // and groupItem keep at 0, 1 or 3.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getType();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);
			if(type == MediaItem.TYPE_CATEGORY_TITLE){
				// Header views are inflated fresh on each call and never reuse the convert view.
				view = getHeaderView();
			} else if (type == MediaItem.TYPE_FOLDER) {
                 view = getFolderView(position, view, parent);
            } else {
                view = getNormalView(position, view, parent);
			}
			return view;
		}

        public View getHeaderView() {
             View view = View.inflate(context, R.layout.media_local_lit_header, null);
			return view;
        }

        public View getFolderView(int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            ValueHolder valueHolder;
            // ListView hands back convert views of the same view type, so a recycled folder view
            // already carries the ViewHolder tag set below.
            if (view == null) {
                view = View.inflate(context, R.layout.download_list_folder_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.thumbView = (ImageView) view.findViewById(R.id.thumb_img);
                holder.sizeView = (TextView) view.findViewById(R.id.size);
                holder.actionView = (TextView) view.findViewById(R.id.action);
                view.setTag(holder);
                valueHolder = new ValueHolder();
                holder.thumbView.setTag(valueHolder);
            } else {
                holder = (ViewHolder) view.getTag();
                valueHolder = (ValueHolder)holder.thumbView.getTag();
            }
            valueHolder.value = position;

            MediaItem item = (MediaItem) items.get(position);

            holder.titleView.setText(MediaItem.getStorageLabel(item.getDir()));
            imageLoader.loadThumbnail(item.getUrl(), item.getId(), holder.thumbView,position);

            // For a folder the count is the number of merged row ids, e.g. 2 for ids [A, B].
            String number = getString(R.string.episode_local, item.ids.size());
            holder.sizeView.setText(number);

     
            if (isSelectMode()) {
                holder.actionView.setBackgroundResource(R.drawable.cache_download_button_empty_normal);
                holder.actionView.setText("");
                // Folders are checked by their own id, which toggleSelection adds or removes
                // together with all member ids.
                if (selectedIds.contains(item.getId())) {
                    setDrawableLeft(holder.actionView, getResources().getDrawable(R.drawable.cache_common_checkbox_pressed));
                } else {
                    setDrawableLeft(holder.actionView, getResources().getDrawable(R.drawable.cache_common_checkbox_normal));
                }
                holder.actionView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the row layout keeps the action's space.
                holder.actionView.setVisibility(View.INVISIBLE);
            }
            return view;
        }
         
        public View getNormalView(int position, View view, ViewGroup parent) {
            final ViewHolder holder;
            ValueHolder valueHolder;
            // A convert view is reused unless its holder's valid flag is set; otherwise a fresh
            // row is inflated.
            if(view != null && !(((ViewHolder) view.getTag()).valid)) {
            	holder = (ViewHolder) view.getTag();
            	   valueHolder = (ValueHolder)holder.thumbView.getTag();
            }
            else {
                view = View.inflate(context, R.layout.local_media_list_item, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.title);
                holder.thumbView = (ImageView) view.findViewById(R.id.thumb_img);
                holder.sizeView = (TextView) view.findViewById(R.id.size);
                holder.lengthView = (TextView) view.findViewById(R.id.length);
                holder.actionView = (TextView) view.findViewById(R.id.action);
                view.setTag(holder);
                valueHolder = new ValueHolder();
                holder.thumbView.setTag(valueHolder);
            }
            valueHolder.value = position;

            MediaItem item = (MediaItem) items.get(position);
            // The position tag lets onClick find the item, and only these action views use this
            // adapter as their click listener.
            holder.actionView.setTag(Integer.valueOf(position));
            holder.actionView.setOnClickListener(this);
            holder.titleView.setText(item.getTitle());
            imageLoader.loadThumbnail(item.getUrl(), item.getId(), holder.thumbView,position);
            holder.sizeView.setText(Formatter.formatFileSize(context, item.getFileSize()));
            // Pinned to GMT so that a length in milliseconds prints as a duration: 3725000 gives
            // "01:02:05". HH wraps at 24 hours, so 90000000 (25 hours) prints "01:00:00".
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
            holder.lengthView.setText(timeFormat.format(Long.valueOf(item.getLength())));

			if (isSelectMode()) {
				holder.actionView.setBackgroundResource(R.drawable.cache_download_button_empty_normal);
				holder.actionView.setText("");
				if (selectedIds.contains(item.getId())) {
                    setDrawableLeft(holder.actionView, getResources().getDrawable(R.drawable.cache_common_checkbox_pressed));
				} else {
                    setDrawableLeft(holder.actionView, getResources().getDrawable(R.drawable.cache_common_checkbox_normal));
				}
			} else {
			    // Outside select mode the action plays the file if it exists and otherwise shows
			    // the unlink text; onClick deletes the row in that case.
			    if (fileExists(item, false)) {
                    holder.actionView.setBackgroundResource(R.drawable.cache_download_button_empty_normal);
                    setDrawableLeft(holder.actionView, getResources().getDrawable(R.drawable.button_round_bg));
			        holder.actionView.setText(null);
			    } else {
	                holder.actionView.setBackgroundResource(R.drawable.cache_download_button_empty_normal);
	                setDrawableLeft(holder.actionView, getResources().getDrawable(R.drawable.cache_download_button_empty_normal));
                    holder.actionView.setText(context.getString(R.string.local_unlink));
			    }
			}
            return view;
        }

		public final class ViewHolder {
			public TextView titleView;
			public ImageView thumbView;
			public TextView sizeView;
			public TextView lengthView;
			public TextView actionView;
			public  boolean valid;
		}

		@Override
		public void onClick(View view) {
			 // Only the action views bound in getNormalView carry an Integer tag and this
			 // listener, so the cast holds here.
			 int position = (Integer) view.getTag();
		     final MediaItem playableItem = getItem(position);
		     if (view.getId() == R.id.action) {
               if (isSelectMode()) {
                   toggleSelection(playableItem);
               } else {
                   if(fileExists(playableItem,false)){
					   playItem(playableItem);
				   }else{
					  startDelete(playableItem);
				   }
               }
    		}

        }
	}


	public final void playItem(MediaItem playableItem) {
		// verbose true shows the missing-file Toast, so a tap on a vanished file gives feedback.
		if (fileExists(playableItem,true)) {
			File srcFile = FileUtils.toFile(playableItem.getUrl());
			 Intent intent = new Intent(Intent.ACTION_VIEW);
    	        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	        intent.setDataAndType(Uri.fromFile(srcFile),"video/*");
    	        intent.setClass(getActivity(),VideoPlayerActivity.class);
    	        intent.putExtra("loadScanLocal",true);
    	        intent.putExtra("fromDown",true);
    	        // isFolder is true while the list is narrowed to a directory; dir is the item's
    	        // own directory.
    	        intent.putExtra("isFolder", !TextUtils.isEmpty(currentDir));
    	        intent.putExtra("dir",playableItem.getDir());
    	        startActivity(intent);
			}
	}


	@Override
	public final void onFooterAction() {
		ConfirmDialog dialog = new ConfirmDialog(context);
		dialog.setTitleText(context.getString(R.string.list_item_popup_delete));
		dialog.setMessage(context.getString(R.string.delete_warning));
		dialog.setCheckboxText(context.getString(R.string.delete_file));
		// Copies selectedIds when the dialog opens, so selection changes made while it is showing
		// don't alter the ids handed to the confirm listener.
		final HashSet ids = new HashSet(selectedIds);
		dialog.setNegativeButton(context.getString(R.string.common_cancel),
				new DeleteCancelListener(this, dialog));
		dialog.setPositiveButton(context.getString(R.string.common_ok),
				new DeleteConfirmListener(this, dialog, ids));
		dialog.setOnDismissListener(new DeleteDismissListener(this));
		dialog.show();
	}

	MediaItem findItemById(long id) {
		// Matches only each entry's own id. A row merged into a folder is not found by its id, and
		// the result is null then, as it is for ids not in items.
		for (Iterator iterator = items.iterator(); iterator.hasNext();) {
			MediaItem item = (MediaItem) iterator.next();
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public final int getEpisodeCount() {
		int count = 0;
		if(items!=null){
			for (Object element : items) {
				MediaItem item = (MediaItem) element;
				// A folder counts all of its merged rows and the header counts 0.
				count += item.ids.size();
			}
		}
		return count;
	}

    private void startDelete(final MediaItem mediaItem) {
		new RemoveMediaTask(this, mediaItem)
				.execute(new Void[0]);
	}

	@Override
	public final boolean clearDirFilter() {
        super.clearDirFilter();
        // True when currentDir was non-null before the reset; the refresh then reloads the top
        // level.
        boolean wasFiltered = currentDir != null;
        currentDir = null;
        scheduleRefresh();
        return  wasFiltered;
	}
}
