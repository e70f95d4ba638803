/*
 * Shows the user's collected items in a list with thumbnails, categories and actors, and lets the
 * user select items and delete them. Loading runs as loadTask on a two-thread scheduler when the
 * screen is created, when it resumes and after each delete. The adapter reads the activity's
 * shared fields collectItems, selectedItems and selectionMode every time a row is drawn. The more
 * button and the bottom bar switch between browsing and selection, and bottomBarShown decides how
 * the more button looks.
 */
package com.rallero.video.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.cache.CacheItem;
import com.rallero.video.cache.MediaCacheDao;
import com.rallero.video.displayingbitmaps.util.ImageCache.ImageCacheParams;
import com.rallero.video.displayingbitmaps.util.ImageFetcher;
import com.rallero.video.parser.soku.SokuActor;
import com.rallero.video.parser.soku.SokuDetailInfo;
import com.rallero.video.settings.ImageLoader;
import com.rallero.video.settings.ValueHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CollectActivity extends FragmentActivity implements View.OnClickListener {

	private TextView back;
	private ListView listView;
	CollectListAdapter adapter;
	List collectItems;
	TextView moreButton;
	/**
	 * Holds the CacheItem objects the user has ticked, with membership decided by the set's
	 * equality test; setSelectionMode empties it on every mode change.
	 */
	HashSet selectedItems = new HashSet();

	RelativeLayout bottomBar;
	private View cancelButton, deleteButton;
	private TextView multiTransferButton;

	/**
	 * When true, a row click toggles that row's selection instead of opening it, and rows show a
	 * checkbox.
	 */
	boolean selectionMode;
	private ScheduledExecutorService scheduler;

	/**
	 * One task instance, built with this activity, is reused for every scheduled load.
	 */
	Runnable loadTask = new CollectLoadTask(this);

	/**
	 * Tracked apart from selectionMode; updateBottomBar uses it to choose between text and an icon
	 * for the more button.
	 */
	private boolean bottomBarShown;
	private int thumbWidth;
	private int thumbHeight;

	private ImageFetcher imageFetcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		collectItems = new ArrayList();
		moreButton = (TextView) findViewById(R.id.more);
		moreButton.setOnClickListener(this);

		bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);

		listView = (ListView) findViewById(R.id.collect_list);
		TextView empty = (TextView) findViewById(R.id.empty);
		empty.setText(R.string.collect_list_no);
		listView.setEmptyView(empty);

		cancelButton = bottomBar.findViewById(R.id.cancel);
		multiTransferButton = (TextView) bottomBar.findViewById(R.id.multi_transfer);
		back = (TextView) findViewById(R.id.back);

		deleteButton = bottomBar.findViewById(R.id.delete);

		cancelButton.setOnClickListener(this);
		back.setOnClickListener(this);
		multiTransferButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);

		adapter = new CollectListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				CacheItem item = (CacheItem) adapter.getItem(position);
				// Toggles membership, then redraws so the row's checkbox and the delete count
				// match the set.
				if (selectionMode) {
					if (selectedItems.contains(item)) {
						selectedItems.remove(item);
					} else {
						selectedItems.add(item);
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateBottomBar();
				} else {
					// Items with no url, or with any albumId, open the detail screen; only a url
					// with no albumId opens the web view. An item with both a url and an albumId
					// goes to the detail screen.
					if(item.getUrl() == null || item.getAlbumId() != null){																								
						Intent i = new Intent(CollectActivity.this,
								MovieDetailActivity.class);
						i.putExtra("albumId", item.getAlbumId());
						i.putExtra("title", item.getTitle());
						i.putExtra("from", "collect");
						i.putExtra("isFilter", false);
						startActivity(i);
					}else if( item.getUrl() != null && item.getAlbumId() == null){
						Intent i = new Intent(CollectActivity.this,
								WebViewActivity.class);
						i.putExtra("url", item.getUrl());
						startActivity(i);
					}
				}
			}
		});

		// These pixel sizes become the target size of the ImageFetcher used for http thumbnails.
		thumbWidth = getResources().getDimensionPixelSize(
				R.dimen.download_thumb_width);
		thumbHeight = getResources().getDimensionPixelSize(
				R.dimen.download_thumb_height);

		ImageCacheParams imageCacheParams = new ImageCacheParams(this,
				"thumbs");
		imageCacheParams.setMemCacheSizePercent(0.25f);

		// Create the ImageFetcher
		imageFetcher = new ImageFetcher(this, thumbWidth, thumbHeight);
		imageFetcher.init();
		imageFetcher.addImageCache(getSupportFragmentManager(), imageCacheParams);

		// Two pool threads. onCreate and the following onResume each call scheduleLoad, so a fresh
		// start queues two loads back to back.
		scheduler = Executors.newScheduledThreadPool(2);
		scheduleLoad();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Redraws the rows with current data when returning to the screen, before the new load
		// finishes.
		adapter.notifyDataSetChanged();
		scheduleLoad();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After shutdown the executor rejects new tasks, and scheduleLoad drops that exception.
		scheduler.shutdown();
	}

	private void scheduleLoad() {
		try {
			// Zero delay, so the task runs as soon as a pool thread is free; any failure to
			// schedule is ignored.
			scheduler.schedule(loadTask, 0, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Outside selection mode this button enters selection mode and shows the bar. Inside it,
		// it toggles select-all. Example: with 5 rows and 3 selected the counts differ, so all 5
		// are selected; a second tap with 5 of 5 clears the set.
		if (v == moreButton) {
			if (selectionMode) {
				if (selectedItems.size() != adapter.getCount()) {
					selectedItems.clear();
					if (collectItems != null) {
						for (Iterator iterator = collectItems.iterator(); iterator
								.hasNext();) {
							CacheItem item = (CacheItem) iterator.next();
							selectedItems.add(item);
						}
					}
				} else {
					selectedItems.clear();
				}

				if (adapter != null)
					adapter.notifyDataSetChanged();
				updateBottomBar();
			} else {
				setSelectionMode(true);
				// Slides the bar in only when it is not already visible, so it never animates
				// twice.
				if (bottomBarShown) {
					updateBottomBar();
				} else {
					bottomBarShown = true;
					Animation anim = AnimationUtils.loadAnimation(this,
							R.anim.slide_in_bottom);
					bottomBar.startAnimation(anim);
					bottomBar.setVisibility(View.VISIBLE);
					updateBottomBar();
				}
			}
		} else if (v == cancelButton) {
			hideBottomBar();
			setSelectionMode(false);
		} else if (v == multiTransferButton) {
			// The tag is the Integer that updateBottomBar writes while the bar is shown; 0 means
			// the button acts as delete.
			if ((Integer) v.getTag() == 0) {
				deleteSelected();
				setSelectionMode(false);
			}
			hideBottomBar();
		} else if (v == deleteButton) {
			// Deleting must come before setSelectionMode, because that call empties selectedItems.
			deleteSelected();
			setSelectionMode(false);
			hideBottomBar();
		} else if (v == back) {
			finish();
		} else {
			v.getId();
		}
	}

	/**
	 * With the bar shown, the more button shows select-all or unselect-all text, and the other
	 * button shows the delete count. Example: 2 of 4 selected shows select-all and a count of 2; 0
	 * selected disables it. With the bar hidden, the more button shows only a delete icon.
	 */
	final void updateBottomBar() {
		if (bottomBarShown) {
			if (adapter.getCount() > selectedItems.size()) {
				moreButton.setText(R.string.download_select_all);
			} else {
				moreButton.setText(R.string.download_unselect_all);
			}
			moreButton.setCompoundDrawables(null, null, null, null);
			moreButton.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.CENTER_HORIZONTAL);

			multiTransferButton
					.setBackgroundResource(R.drawable.delete_btn_selector);
			deleteButton.setVisibility(View.INVISIBLE);
			multiTransferButton.setText(String.format(
					getString(R.string.download_delete), selectedItems.size()));
			multiTransferButton.setTag(0);

			if (selectedItems.size() > 0) {
				multiTransferButton.setEnabled(true);
			} else {
				multiTransferButton.setEnabled(false);
			}
		} else {
			moreButton.setText("");
			Drawable icon = getResources().getDrawable(
					R.drawable.cache_common_title_delete_selector);
			// setCompoundDrawables uses the drawable's existing bounds, so they are set to its
			// intrinsic size first.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(),
					icon.getIntrinsicHeight());
			moreButton.setCompoundDrawables(icon, null, null, null);
		}
	}

	/**
	 * Clears the flag and updates the button before attaching the listener, built with this
	 * activity, to the slide-out animation; it does nothing when the bar is already hidden.
	 */
	private void hideBottomBar() {
		if (bottomBarShown) {
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_bottom);
			bottomBar.startAnimation(anim);
			bottomBarShown = false;
			updateBottomBar();
			anim.setAnimationListener(new BottomBarAnimationListener(this));
		}
	}

	/**
	 * Deletes each selected item by id and thumbnail through the DAO, then schedules a reload so
	 * the list reflects storage; an empty selection only reloads.
	 */
	private void deleteSelected() {
		for (Iterator iterator = selectedItems.iterator(); iterator.hasNext();) {
			CacheItem item = (CacheItem) iterator.next();
			MediaCacheDao.getInstance(CollectActivity.this).deleteById(
					item.getId(), item.getThumbnail());
		}
		scheduleLoad();
	}

	/**
	 * The set is cleared right after the redraw request. The rows are drawn later on the UI
	 * thread, so they see the empty selection.
	 */
	private void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		if (adapter != null)
			adapter.notifyDataSetChanged();
		selectedItems.clear();
	}

	/**
	 * Reads the activity's collectItems directly. getCount treats null as 0 rows, while getItem
	 * and getItemId index the list as is.
	 */
	class CollectListAdapter extends BaseAdapter {
		private Context context;

		public CollectListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return collectItems != null ? collectItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return collectItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return ((CacheItem) collectItems.get(position)).getId();
		}

		private void setCompoundDrawable(TextView view, Drawable icon) {
			icon.setBounds(0, 0, icon.getIntrinsicWidth(),
					icon.getIntrinsicHeight());
			view.setCompoundDrawables(icon, null, null, null);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			ValueHolder positionHolder;
			// A new row builds its holder once and stores it in the row's tag. The thumbnail's tag
			// holds a ValueHolder that each bind updates, so a reused row carries its current
			// position.
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.collect_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.thumb = (ImageView) convertView
						.findViewById(R.id.thumb_img);
				holder.action = (TextView) convertView
						.findViewById(R.id.action);
				holder.category = (TextView) convertView.findViewById(R.id.category);
				holder.actor = (TextView) convertView.findViewById(R.id.actor);
				convertView.setTag(holder);
				positionHolder = new ValueHolder();
				holder.thumb.setTag(positionHolder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				positionHolder = (ValueHolder) holder.thumb.getTag();
			}

			// Hidden first because a reused row keeps the visibility from its last item, and items
			// without detail info stay hidden.
			holder.actor.setVisibility(View.INVISIBLE);
			holder.category.setVisibility(View.INVISIBLE);
			positionHolder.value = position;
			CacheItem item = (CacheItem) collectItems.get(position);
			holder.title.setText(item.getTitle());
			SokuDetailInfo detail = item.getDetailInfo();
			if(detail != null){
				// Rewrites categories on the item's own detail object, so the change persists.
				// "Drama,Comedy" becomes "Drama | Comedy", and the literal text "null" becomes
				// empty.
				if(detail.categories.contains(",")){
					detail.categories = detail.categories.replaceAll(",", " | ");
				}			
				if(TextUtils.equals("null", detail.categories)){
					detail.categories = "";
				}
				if(!TextUtils.isEmpty(detail.categories.trim())){
					holder.category.setVisibility(View.VISIBLE);
				}else{
					holder.category.setVisibility(View.INVISIBLE);
				}
				holder.category.setText(getResources().getString(R.string.search_video_categories, detail.categories));
				StringBuffer actorNames = new StringBuffer();
				// Counts every actor but appends only the first three, each followed by a space.
				// With five actors the text is the first three names, trimmed.
				if ( detail.actors != null && detail.actors.size() > 0) {
					int count = 0;
					for (Iterator iterator = detail.actors.iterator(); iterator.hasNext();) {
						count += 1;
						SokuActor actor = (SokuActor) iterator.next();
						if (count <= 3) {
							actorNames.append(actor.name).append(" ");	
						}
					}
				}			
				if(!TextUtils.isEmpty(actorNames.toString().trim())){
					holder.actor.setVisibility(View.VISIBLE);
				}else{
					holder.actor.setVisibility(View.INVISIBLE);
				}				
				holder.actor.setText(getResources().getString(R.string.search_video_actor, actorNames.toString().trim()));
			}
			
			
			if (!TextUtils.isEmpty(item.getThumbnail())) {
				if (item.getThumbnail().startsWith("http://")) {
					imageFetcher.loadImage(item.getThumbnail(), holder.thumb);
				} else {
					Drawable drawable = getResources().getDrawable(
							R.drawable.cache_common_favorite_loading);
					ImageLoader.getInstance().loadImage(item.getThumbnail(), holder.thumb, drawable);
				}
			} else {
				ImageLoader.getInstance().loadVideoThumbnail(item.getThumbnail(), item.getId(), holder.thumb, position);
			}

			// The action view acts as the checkbox and is visible only in selection mode.
			if (selectionMode) {
				holder.action
						.setBackgroundResource(R.drawable.cache_download_button_empty_normal);
				if (selectedItems.contains(item)) {
					setCompoundDrawable(holder.action, getResources()
							.getDrawable(
									R.drawable.cache_common_checkbox_pressed));
				} else {
					setCompoundDrawable(holder.action, getResources()
							.getDrawable(
									R.drawable.cache_common_checkbox_normal));
				}
				holder.action.setVisibility(View.VISIBLE);
			} else {
				holder.action.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Caches each row's child views so getView looks them up only when a row is first inflated.
	 */
	private final class ViewHolder {
		public TextView title;
		public ImageView thumb;
		public TextView action;
		public TextView category;
		public TextView actor;
	}

}
