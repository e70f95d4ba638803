/*
 * Shows a single-choice list of options passed in the launching Intent, saves the tapped option to
 * the default SharedPreferences and finishes with the key as the result, plus the new value and
 * label when they changed. onCreate builds entries and entryValues, the inner adapter draws a
 * radio image per row and records the row matching currentValue in selectedIndex, and onItemClick
 * moves the mark, writes the value and runs per-key side effects. On Android 5 and later, picking
 * a storage path known to SdCardHelper opens an SD card dialog instead, and onActivityResult
 * completes that pick once a tree URI for the card's root is granted.
 */
package com.rallero.video.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.download.DmCommand;
import com.rallero.video.sdcard.SdCardHelper;
import com.rallero.video.service.DownloadService;
import com.rallero.video.storage.ScanConfig;
import com.rallero.video.storage.StorageConfig;
import com.rallero.video.storage.StorageInfo.ScanEntry;
import com.umeng.a.f;

import java.util.ArrayList;
import java.util.List;

public class ListPreferenceActivity extends Activity implements
		OnClickListener, OnItemClickListener {

	private CharSequence title;

	LayoutInflater inflater;

	final int unselectedRes = R.drawable.zapya_common_radiobutton_unselected;
	final int selectedRes = R.drawable.zapya_common_radiobutton_selected;
	SharedPreferences preferences = null;
	String preferenceKey = "";
	CharSequence[] entries = null;
	CharSequence[] entryValues = null;
	/**
	 * Value the screen opened with; clicks never update it, so returnResult can compare the chosen
	 * value against it.
	 */
	String currentValue = "";
	/**
	 * Stays -1 until getView draws a row whose value equals currentValue; onItemClick and
	 * onActivityResult then set it to the chosen position.
	 */
	int selectedIndex = -1;

	/**
	 * Hold the previously selected row, the clicked row and its position while the SD card grant
	 * dialog is open; onActivityResult applies them. Only the position outlives a recreation of
	 * the screen; the rows are then null.
	 */
	private View pendingSdCardView;
	private View pendingClickedView;
	private int pendingPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the position saved in onSaveInstanceState so a grant result arriving after
			// recreation still knows which row was chosen.
			pendingPosition = savedInstanceState.getInt("pendingPosition");
		}
		preferenceKey = getIntent().getStringExtra("key");

		entries = getIntent().getCharSequenceArrayExtra("entries");

		// Without labels there is nothing to list, so the screen closes with no result set.
		if (null == entries) {
			finish();
			return;
		}

		entryValues = getIntent().getCharSequenceArrayExtra("entryValues");
		currentValue = getIntent().getStringExtra("defaultValue");
		title = getIntent().getCharSequenceExtra("title");

		preferences = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		// A stored value wins; the defaultValue extra is used only while the key has never been
		// saved.
		currentValue = preferences.getString(preferenceKey, currentValue);

		setContentView(R.layout.dm_set_title);

		listView = (ListView) findViewById(android.R.id.list);

		listView.setOnItemClickListener(this);

		inflater = LayoutInflater.from(this);

		TextView tv = (TextView) findViewById(R.id.title);

		// For the storage key the Intent's entries are replaced: each value is a scanned storage
		// path and each label is the card name plus its size summary.
		if (preferenceKey.equals("dm_default_disk")) {
			tv.setText(R.string.dm_storage_title);
			List<ScanEntry> list = ScanConfig.getInstance().getStorageList();
			entries = new CharSequence[list.size()];
			entryValues = new CharSequence[list.size()];

			int i = 0;
			for (ScanEntry info : list) {
				entryValues[i] = info.path;
				if (!info.external) {
					entries[i] = getString(R.string.dm_storage_sdcard)
							+ getStorageSummary(info.path);
				} else {
					entries[i] = getString(R.string.dm_storage_ext_card)
							+ getStorageSummary(info.path);
				}
				i++;
			}

			// The current storage comes from StorageConfig rather than from preferences, so the
			// row matching the active download path gets the mark.
			currentValue = StorageConfig.getInstance().getDownloadPath();
		} else if (preferenceKey.equals("hardware_acceleration")) {
			tv.setText(R.string.hardware_acceleration);
		} else {
			tv.setText(title);
		}

		findViewById(R.id.cancle).setOnClickListener(this);

		// The adapter list only sizes the rows; getView reads entries and entryValues by position,
		// so both arrays must be at least as long as this list.
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < entries.length; i++) {
			list.add(entries[i].toString());
		}

		adapter = new ListPreferenceAdapter(this, list);

		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pendingPosition", pendingPosition);
	}

	ListView listView;
	ListPreferenceAdapter adapter;

	class ListPreferenceAdapter extends ArrayAdapter<String> {

		public ListPreferenceAdapter(Context context, List<String> list) {
			super(context, 0, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Reuses a recycled row when given one, so both radio images must be reset on every
			// call.
			if (convertView == null) {
				view = inflater.inflate(R.layout.dm_preference_list_item, null);
			} else {
				view = convertView;
			}

			TextView tv = (TextView) view.findViewById(android.R.id.title);
			tv.setText(entries[position]);

			ImageView iv = (ImageView) view
					.findViewById(R.id.dm_preference_widget);
			iv.setVisibility(View.VISIBLE);

			// Selection is found while drawing, so selectedIndex stays -1 if the matching row is
			// never drawn.
			if (entryValues[position].toString().equals(currentValue)) {
				selectedIndex = position;
				iv.setBackgroundResource(selectedRes);
			} else {
				iv.setBackgroundResource(unselectedRes);
			}
			return view;
		}
	}

	/**
	 * Builds the total and free-space text from StatFs; for example, 1,000,000 blocks of 4096
	 * bytes gives 4,096,000,000 bytes before formatting. Any exception, such as an unreadable
	 * path, yields an empty summary.
	 */
	private String getStorageSummary(String path) {
		String result = "";
		try {
			StatFs stat = new StatFs(path);

			long blockSize = stat.getBlockSize();
			long blocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			result = getString(R.string.drawer_statistics,
					Formatter.formatFileSize(this, blocks * blockSize),
					Formatter.formatFileSize(this, availableBlocks * blockSize));
		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Because currentValue keeps the opening value, picking the row already marked adds no value
	 * or summary and the caller gets only the key.
	 */
	private void returnResult() {
		Intent data = new Intent();
		data.putExtra("key", preferenceKey);
		if (selectedIndex != -1
				&& !entryValues[selectedIndex].equals(currentValue)) {
			data.putExtra("value", entryValues[selectedIndex]);
			data.putExtra("summary", entries[selectedIndex]);
		}
		// The code is always 0, equal to Activity.RESULT_CANCELED, so the extras alone tell
		// whether anything changed.
		setResult(0, data);
	}

	public static boolean isAndroid5() {
		return isAtLeastVersion(Build.VERSION_CODES.LOLLIPOP);
	}

	public static boolean isAtLeastVersion(int version) {
		return Build.VERSION.SDK_INT >= version;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Only this path defers the choice: the pending fields keep the old row, the clicked row
		// and the position until the grant result returns.
		if (isAndroid5()) {
			if (preferenceKey.equals("dm_default_disk")) {
				if (SdCardHelper.findStorageByPath(entryValues[position].toString()) != null) {
					// getChildAt takes an index among visible children, so this is null when the
					// old row is scrolled off or selectedIndex is -1.
					pendingSdCardView = parent.getChildAt(selectedIndex - parent.getFirstVisiblePosition());
					pendingClickedView = view;
					pendingPosition = position;
					SelectSDCardDialog dialog = new SelectSDCardDialog(this);
					dialog.setListener(new SelectSdCardListener(this, dialog));
					dialog.show();
					return;
				}
			}
		}

		View oldRow = parent.getChildAt(selectedIndex - parent.getFirstVisiblePosition());
		if (oldRow != null) {
			ImageView oldImageView = (ImageView) oldRow
					.findViewById(R.id.dm_preference_widget);
			oldImageView.setBackgroundResource(unselectedRes);
		}

		selectedIndex = position;
		ImageView iv = (ImageView) view.findViewById(R.id.dm_preference_widget);
		iv.setBackgroundResource(selectedRes);

		// Falls back to an empty string so each change check below compares against what was
		// actually stored.
		String oldValue = preferences.getString(preferenceKey, "");

		Editor editor = preferences.edit();
		editor.putString(preferenceKey, entryValues[selectedIndex].toString());
		// Each per-key call to f.a runs only when the new value differs from the stored one.
		if ("download_definition".equals(preferenceKey)
				&& null != entryValues
				&& selectedIndex < entryValues.length
				&& !oldValue.equals(entryValues[selectedIndex].toString())) {
			f.a(getApplicationContext(),
					"default_definition",
					"" + entryValues[selectedIndex]);
		}
		if ("setting_download_lang".equals(preferenceKey)
				&& null != entryValues
				&& selectedIndex < entryValues.length
				&& !oldValue.equals(entryValues[selectedIndex].toString())) {
			f.a(getApplicationContext(), "default_lang",
					"" + entryValues[selectedIndex]);
		}
		if ("play_definition".equals(preferenceKey)
				&& null != entryValues
				&& selectedIndex < entryValues.length
				&& !oldValue.equals(entryValues[selectedIndex].toString())) {
			f.a(getApplicationContext(),
					"play_definition", "" + entryValues[selectedIndex]);
		}
		if ("download_limit".equals(preferenceKey)
				&& null != entryValues
				&& selectedIndex < entryValues.length
				&& !oldValue.equals(entryValues[selectedIndex].toString())) {
			f.a(getApplicationContext(),
					"default_limit",
					"" + entryValues[selectedIndex]);
			// command 9 passes the new download limit to the service
			DmCommand cmd = new DmCommand(9);
			
			// Values offered for this key must be integer strings; anything else makes parseInt
			// throw NumberFormatException.
			cmd.arg = Integer
					.parseInt("" + entryValues[selectedIndex]);
			DownloadService.sendCommand(cmd, getApplicationContext());
		}
		
		if("setting_lang_zh_ca".equals(preferenceKey) || "setting_lang_en_zh".equals(preferenceKey) ){
			if (null != entryValues
					&& selectedIndex < entryValues.length
					&& !oldValue.equals(entryValues[selectedIndex].toString())) {
				f.a(getApplicationContext(),
						preferenceKey,
						"" + entries[selectedIndex]);
				// Starts from 17 when nothing is stored; with that value the en_zh branch masks
				// 0x11 & 0x100 to 0 and the other branch keeps 0x11, before the chosen value is
				// ORed in.
				int languageValue = preferences.getInt("default_lang", 17);
				// keep the bits of the other language option, then set the chosen one
				if("setting_lang_en_zh".equals(preferenceKey)){
					languageValue =languageValue&0x100;
				}else{
					languageValue =languageValue&0x11;
				}
				languageValue |= Integer.parseInt("" + entryValues[selectedIndex]);
				editor.putInt("default_lang", languageValue);
				Log.e("ListPreference","default_lang:"+languageValue);
			}
		}
		
		// apply exists only from API 9, so older devices write synchronously with commit.
		if (Build.VERSION.SDK_INT > 8) {
			editor.apply();
		} else {
			editor.commit();
		}

		// The preference is already queued for writing before the result is set and the screen
		// closes.
		returnResult();

		finish();
	}

	@Override
	public void onClick(View v) {
		returnResult();
		finish();
	}

	@Override
	public void onBackPressed() {
		returnResult();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code leaves the selection untouched and keeps the screen open.
		if (resultCode == Activity.RESULT_OK) {
			Uri treeUri = data.getData();
			String docId = DocumentsContract.getTreeDocumentId(treeUri);
			// The tree document id has the form volume:path; for a card root such as "VOL:" split
			// drops the trailing empty string and yields one part, while "VOL:Movies" yields two
			// and is refused below.
			String[] split = docId.split(":");
			if (split.length != 0) {
				if (split.length > 0) {
					if (SdCardHelper.findStorageByVolumeId(split[0]) == null) {
						Toast.makeText(this,
								getString(R.string.select_sdcard_fail),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// only the root of the card is accepted
				if (split.length >= 2) {
					if (!TextUtils.isEmpty(split[1])) {
						Toast.makeText(this,
								getString(R.string.select_sdcard_fail),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// Keeps read and write access to the tree after the app restarts, not only for
				// this session.
				getContentResolver().takePersistableUriPermission(
						treeUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				// After a recreation both pending rows are null, so only selectedIndex, the stored
				// value and the result are updated.
				if (pendingSdCardView != null) {
					ImageView oldImageView = (ImageView) pendingSdCardView
							.findViewById(R.id.dm_preference_widget);
					oldImageView.setBackgroundResource(unselectedRes);
				}

				selectedIndex = pendingPosition;
				if (pendingClickedView != null) {
					ImageView iv = (ImageView) pendingClickedView
							.findViewById(R.id.dm_preference_widget);
					iv.setBackgroundResource(selectedRes);
				}

				Editor editor = preferences.edit();
				editor.putString(preferenceKey,
						entryValues[selectedIndex].toString());
				// Written synchronously because finish follows straight after.
				editor.commit();

				returnResult();
				finish();
			} else {
				Toast.makeText(this,
						getString(R.string.select_sdcard_fail),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
