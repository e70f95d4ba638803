package com.rallero.video.activity;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.download.DownloadContract;
import com.rallero.video.fragment.BaseFragment;
import com.rallero.video.fragment.DownloadFragment;
import com.rallero.video.fragment.MediaLocalFragment;
import com.rallero.video.media.DownloadRecord;
import com.rallero.video.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads screen: one page lists the rows of the downloads table (an album's rows share one
 * folder row), the other the local videos. A bar at the bottom selects rows and deletes them.
 */
public class DownloadActivity extends FragmentActivity implements BaseFragment.SelectListener, View.OnClickListener {
	private ViewPager pager;
	private DownloadFragment downloadFragment;
	private MediaLocalFragment localFragment;
	private View bottomBar;
	private TextView editButton;
	private TextView checkButton;

	/** folderid and folder (title) of the opened folder; the title is null while the whole list shows. */
	private String folderId;
	private String folderTitle;

	private final ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			load();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are made anew with their mode and listener, not restored.
		super.onCreate(null);
		setContentView(R.layout.activity_download);

		downloadFragment = new DownloadFragment();
		downloadFragment.setMode(BaseFragment.MODE_DOWNLOAD).setSelectListener(this);
		localFragment = new MediaLocalFragment();
		localFragment.setMode(BaseFragment.MODE_LOCAL).setSelectListener(this);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position == 0 ? downloadFragment : localFragment;
			}

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.download_main_title : R.string.download_local_title);
			}
		});
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(pager);
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selection belongs to one page: the page left behind drops it.
				(position == 0 ? localFragment : downloadFragment).setSelectMode(false);
				onSelectionChanged();
			}
		});

		bottomBar = findViewById(R.id.bottom_bar);
		editButton = (TextView) findViewById(R.id.edit_ok);
		checkButton = (TextView) findViewById(R.id.check);
		findViewById(R.id.back).setOnClickListener(this);
		editButton.setOnClickListener(this);
		checkButton.setOnClickListener(this);
		findViewById(R.id.delete).setOnClickListener(this);

		getContentResolver().registerContentObserver(DownloadContract.CONTENT_URI, true, observer);
		load();
		onSelectionChanged();
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	private BaseFragment currentFragment() {
		return pager.getCurrentItem() == 0 ? downloadFragment : localFragment;
	}

	/**
	 * Shows the rows of one folder (its folderid and its title, the folder column) in the downloads page.
	 */
	public void openFolder(String folderId, String folderTitle) {
		this.folderId = folderId;
		this.folderTitle = folderTitle;
		load();
	}

	/**
	 * Reads the listed rows (hide 0 video, 1 game) into DownloadRecords and hands them to the
	 * downloads page. Outside a folder, rows with the same folder join one folder row once a
	 * second one turns up; the first keeps its fields and gathers the ids of all. Inside a folder
	 * a row shows its episode (the name column) when it has one.
	 */
	void load() {
		List<DownloadRecord> records = new ArrayList<DownloadRecord>();
		String where = "hide<?";
		String[] args = new String[] { "2" };
		if (folderTitle != null) {
			where += " AND folder=?";
			args = new String[] { "2", folderTitle };
		}
		Cursor cursor = getContentResolver().query(DownloadContract.CONTENT_URI, null, where, args, "_id ASC");
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					DownloadRecord record = new DownloadRecord(cursor, getResources());
					record.index = record.fileLength > 0 ? (int) (record.fileSize * 100 / record.fileLength) : 0;
					record.position = record.state == 1 ? 2 : 0;
					record.segments.add(record.id);
					String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
					if (folderTitle != null && !TextUtils.isEmpty(name)) {
						record.displayTitle = name;
					}
					DownloadRecord folder = null;
					if (folderTitle == null && !TextUtils.isEmpty(record.dir)) {
						for (DownloadRecord r : records) {
							if (record.dir.equals(r.dir)) {
								folder = r;
								break;
							}
						}
					}
					if (folder == null) {
						records.add(record);
					} else {
						folder.position = 1;
						folder.segments.add(record.id);
						folder.unread |= record.unread;
					}
				}
			} finally {
				cursor.close();
			}
		}
		if (folderTitle == null) {
			downloadFragment.setItems(records);
		} else {
			downloadFragment.setData(records, folderId, folderTitle);
		}
	}

	@Override
	public void onSelectionChanged() {
		BaseFragment fragment = currentFragment();
		boolean selecting = fragment.isSelectMode();
		bottomBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
		editButton.setText(selecting ? R.string.cancel : R.string.delete);
		checkButton.setText(selecting && fragment.getSelectedCount() > 0 && fragment.getSelectedCount() == fragment.getEpisodeCount()
				? R.string.download_unselect_all : R.string.download_select_all);
	}

	@Override
	public void onClick(View v) {
		BaseFragment fragment = currentFragment();
		int id = v.getId();
		if (id == R.id.back) {
			onBackPressed();
		} else if (id == R.id.edit_ok) {
			fragment.setSelectMode(!fragment.isSelectMode());
			onSelectionChanged();
		} else if (id == R.id.check) {
			fragment.toggleSelectAll();
		} else if (id == R.id.delete) {
			if (fragment.getSelectedCount() > 0) {
				fragment.onFooterAction();
			}
		}
	}

	/**
	 * Steps back one level: out of the selection mode, out of a local-videos folder, out of a
	 * download folder, then off the screen.
	 */
	@Override
	public void onBackPressed() {
		BaseFragment fragment = currentFragment();
		if (fragment.isSelectMode()) {
			fragment.setSelectMode(false);
			onSelectionChanged();
		} else if (fragment == localFragment && localFragment.clearDirFilter()) {
			return;
		} else if (fragment == downloadFragment && folderTitle != null) {
			folderId = null;
			folderTitle = null;
			load();
		} else {
			super.onBackPressed();
		}
	}
}
