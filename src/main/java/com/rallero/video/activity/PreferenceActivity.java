/*
 * Describes each list row through four arrays read at the same index, so a row's key, entries,
 * values and default must sit at one position in all of them. onCreate sets each summary to the
 * entry whose value matches the stored one. onPreferenceTreeClick sends a row's arrays to
 * ListPreferenceActivity, and onActivityResult shows the summary it returns.
 */
package com.rallero.video.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.rallero.video.R;
import com.rallero.video.storage.StorageConfig;

/**
 * The settings screen. The check boxes are saved by the preference framework; a list row opens
 * ListPreferenceActivity, which saves the pick itself and hands back the summary to show.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

	// the list rows: key, entries, entry values and the value used while none is stored
	private static final String[] LIST_KEYS = { "download_limit", "dm_default_disk",
			"setting_download_lang", "setting_lang_zh_ca", "setting_lang_en_zh" };
	private static final int[] LIST_ENTRIES = { R.array.download_limit, R.array.storagesname,
			R.array.lang_list, R.array.lang_zh_ca, R.array.lang_en_zh };
	private static final int[] LIST_VALUES = { R.array.download_limit_values,
			R.array.storagevalues, R.array.lang_values, R.array.lang_zh_ca_values,
			R.array.lang_en_zh_values };
	/**
	 * The null default belongs to index 1, the disk row, which is never matched against its values
	 * because that row shows the download path instead.
	 */
	private static final String[] LIST_DEFAULTS = { "2", null, "1", "0", "1" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting_preferences);
		Resources res = getResources();
		for (int i = 0; i < LIST_KEYS.length; i++) {
			Preference pref = findPreference(LIST_KEYS[i]);
			// Row 1 is the download disk: its summary is the current download path rather than an
			// entry label.
			if (i == 1) {
				pref.setSummary(StorageConfig.getInstance().getDownloadPath());
				continue;
			}
			String value = PreferenceManager.getDefaultSharedPreferences(this).getString(
					LIST_KEYS[i], LIST_DEFAULTS[i]);
			CharSequence[] values = res.getTextArray(LIST_VALUES[i]);
			// No summary is set when the stored value matches no entry; if values repeat, the last
			// match wins.
			for (int j = 0; j < values.length; j++) {
				if (values[j].toString().equals(value)) {
					pref.setSummary(res.getTextArray(LIST_ENTRIES[i])[j]);
				}
			}
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference pref) {
		for (int i = 0; i < LIST_KEYS.length; i++) {
			if (LIST_KEYS[i].equals(pref.getKey())) {
				Intent intent = new Intent(this, ListPreferenceActivity.class);
				intent.putExtra("key", LIST_KEYS[i]);
				intent.putExtra("entries", getResources().getTextArray(LIST_ENTRIES[i]));
				intent.putExtra("entryValues", getResources().getTextArray(LIST_VALUES[i]));
				intent.putExtra("defaultValue", LIST_DEFAULTS[i]);
				intent.putExtra("title", pref.getTitle());
				// The request code is the row's index, but onActivityResult finds the row by the
				// returned key instead.
				startActivityForResult(intent, i);
				return true;
			}
		}
		return super.onPreferenceTreeClick(screen, pref);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ListPreferenceActivity answers RESULT_CANCELED even after a pick; a changed pick
		// carries "summary".
		if (data != null && data.hasExtra("summary")) {
			findPreference(data.getStringExtra("key")).setSummary(
					data.getCharSequenceExtra("summary"));
		}
	}
}
