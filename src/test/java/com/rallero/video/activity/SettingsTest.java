/*
 * Tests the settings screen and the ListPreferenceActivity picker it opens for list preferences,
 * with their effects: the download limit reaching DownloadService, the chosen volume feeding
 * DownloadTask paths, language bits in default_lang, radio marks in a scrolled list, and a
 * removable card needing a tree grant for its root. addVolume registers an extra mounted volume
 * with the shadow StorageManager; pick clicks a preference row and builds the picker from the
 * intent started for a result; choose taps a value and hands the picker's result back to the
 * settings screen, standing in for the framework's return trip.
 */
package com.rallero.video.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.widget.ImageView;
import android.widget.ListView;

import com.rallero.video.R;
import com.rallero.video.download.DmCommand;
import com.rallero.video.download.DownloadTask;
import com.rallero.video.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A mounted second volume, removable (a card, with volume id 1234-5678) or not. */
	private String addVolume(String name, boolean removable) {
		// Kept under the cache dir so the volume's path exists as a real directory.
		File dir = new File(app.getCacheDir(), name);
		dir.mkdirs();
		// Every volume added this way gets fsUuid 1234-5678, which the tree URIs in the card test
		// refer to.
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder(name, dir, name, Process.myUserHandle(), "mounted")
						.setIsPrimary(false).setIsRemovable(removable).setFsUuid("1234-5678").build());
		return dir.getAbsolutePath();
	}

	/** Clicks the settings row of key and opens the picker it starts. */
	private ListPreferenceActivity pick(PreferenceActivity settings, String key) {
		ListView rows = settings.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Matched by identity against the adapter's items to find the row's position, then
			// clicked with no view.
			if (settings.findPreference(key) == rows.getAdapter().getItem(i)) {
				rows.performItemClick(null, i, i);
			}
		}
		// The picker is started for a result; its intent is taken from the settings screen's
		// shadow and used to build it.
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		ListPreferenceActivity picker = Robolectric.buildActivity(ListPreferenceActivity.class, intent).setup().get();
		idle();
		return picker;
	}

	/** Taps the row showing value and passes the picker's answer back to the settings screen. */
	private void choose(PreferenceActivity settings, ListPreferenceActivity picker, String value) {
		ListView list = picker.findViewById(android.R.id.list);
		for (int i = 0; i < picker.entryValues.length; i++) {
			if (picker.entryValues[i].toString().equals(value)) {
				// ListView children exist only for visible rows, so the child index is the
				// position minus the first visible one.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
			}
		}
		ShadowActivity shadow = shadowOf(picker);
		// The picker's own launch intent stands as the request, so the settings screen handles the
		// answer as if the picker had returned.
		shadowOf(settings).receiveResult(picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test
	public void settingsScreenPicksLimitStorageAndLanguages() {
		String usb = addVolume("usb", false);
		// The service is created directly so its manager exists before the command arrives; the
		// manager is read by reflection.
		ServiceController<DownloadService> engine = Robolectric.buildService(DownloadService.class).create();
		Object manager = ReflectionHelpers.getField(engine.get(), "manager");
		PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		idle();
		for (String key : new String[] { "setting_push", "setting_network_cache", "setting_merge_delete",
				"setting_scan_short_video", "download_limit", "dm_default_disk", "setting_download_lang",
				"setting_lang_zh_ca", "setting_lang_en_zh" }) {
			assertNotNull(key, settings.findPreference(key));
		}
		assertTrue(((CheckBoxPreference) settings.findPreference("setting_push")).isChecked());
		assertEquals("2", settings.findPreference("download_limit").getSummary());

		// download limit: saved, shown, and sent to the download service as command 9
		choose(settings, pick(settings, "download_limit"), "3");
		assertEquals("3", prefs.getString("download_limit", null));
		assertEquals("3", settings.findPreference("download_limit").getSummary());
		Intent sent = shadowOf(app).getNextStartedService();
		DmCommand cmd = (DmCommand) sent.getSerializableExtra("command");
		assertEquals(9, cmd.type);
		engine.withIntent(sent).startCommand(0, 1);
		// The manager handles commands on its worker handler's looper, which must be idled before
		// the scheduler's limit changes.
		shadowOf(((Handler) ReflectionHelpers.getField(manager, "workerHandler")).getLooper()).idle();
		assertEquals(3, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "scheduler"), "limit"));
		engine.destroy();

		// storage: the second volume is listed, picked and becomes the download storage
		ListPreferenceActivity disks = pick(settings, "dm_default_disk");
		assertEquals(2, disks.entryValues.length);
		choose(settings, disks, usb);
		assertEquals(usb, prefs.getString("dm_default_disk", null));
		DownloadTask task = new DownloadTask();
		task.title = "show";
		assertTrue(task.toContentValues().getAsString("path").startsWith(usb + "/"));
		// The summary starts with the SD card label even though this volume was added as not
		// removable.
		assertTrue(settings.findPreference("dm_default_disk").getSummary().toString().startsWith(
				app.getString(R.string.dm_storage_sdcard)));

		// languages: zh_ca owns bit 0x100, en_zh bits 0x11 of default_lang (17 while unset)
		choose(settings, pick(settings, "setting_lang_zh_ca"), "256");
		// The unset default 17 ORed with 256 gives 273.
		assertEquals(273, prefs.getInt("default_lang", 0));
		choose(settings, pick(settings, "setting_lang_en_zh"), "16");
		// Choosing 16 clears bits 0x11 from 273, leaving 256, then adds 16 for 272.
		assertEquals(272, prefs.getInt("default_lang", 0));
		assertEquals(app.getString(R.string.lang_en), settings.findPreference("setting_lang_en_zh").getSummary());
	}

	@Test
	public void scrolledListUnmarksTheOldRow() {
		CharSequence[] values = new CharSequence[40];
		for (int i = 0; i < values.length; i++) {
			values[i] = String.valueOf(i);
		}
		prefs.edit().putString("k", "20").commit();
		Intent intent = new Intent(app, ListPreferenceActivity.class).putExtra("key", "k")
				.putExtra("entries", values).putExtra("entryValues", values);
		ListPreferenceActivity picker = Robolectric.buildActivity(ListPreferenceActivity.class, intent).setup().get();
		ListView list = picker.findViewById(android.R.id.list);
		// Scrolling to 18 moves the first visible row past 0 while row 20, marked by the stored
		// "20", stays on screen.
		list.setSelection(18);
		idle();
		int first = list.getFirstVisiblePosition();
		assertTrue(first > 0);
		ImageView old = list.getChildAt(20 - first).findViewById(R.id.dm_preference_widget);
		// Drawables are compared by constant state because each getDrawable call returns a new
		// object.
		assertEquals(picker.getDrawable(R.drawable.zapya_common_radiobutton_selected).getConstantState(),
				old.getBackground().getConstantState());

		// Clicking row 21 must switch the still-visible row 20 to unselected in place and store
		// "21".
		list.performItemClick(list.getChildAt(21 - first), 21, 21);
		assertEquals(picker.getDrawable(R.drawable.zapya_common_radiobutton_unselected).getConstantState(),
				old.getBackground().getConstantState());
		assertEquals("21", prefs.getString("k", null));
	}

	@Test
	public void sdCardIsTakenOnlyWithAGrantForItsRoot() {
		String card = addVolume("card", true);
		// Entries are empty, yet row 1 exists and ends as the card's path, so with this key the
		// picker builds its rows from the storage volumes.
		Intent intent = new Intent(app, ListPreferenceActivity.class).putExtra("key", "dm_default_disk")
				.putExtra("entries", new CharSequence[0]);
		ActivityController<ListPreferenceActivity> controller = Robolectric.buildActivity(ListPreferenceActivity.class, intent).setup();
		ListPreferenceActivity picker = controller.get();
		idle();
		ListView list = picker.findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Tapping the card stores nothing yet; a dialog comes first.
		assertNull(prefs.getString("dm_default_disk", null));
		// the dialog's OK opens the system folder picker
		shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOn(R.id.ok);
		Intent tree = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());

		Uri folder = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:Movies");
		shadowOf(picker).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(folder));
		// A grant for the card's Movies folder rather than its root is not taken.
		assertNull(prefs.getString("dm_default_disk", null));
		// The screen is rebuilt (e.g. rotated) before the grant comes back.
		picker = controller.recreate().get();
		Uri root = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:");
		// The answer reaches the recreated instance and is still accepted, so the pending card
		// choice survives recreation.
		shadowOf(picker).receiveResult(tree, Activity.RESULT_OK, new Intent().setData(root));
		// A grant for the root, matching the volume's fsUuid, stores the card's path and closes
		// the picker.
		assertEquals(card, prefs.getString("dm_default_disk", null));
		assertTrue(picker.isFinishing());
	}
}
