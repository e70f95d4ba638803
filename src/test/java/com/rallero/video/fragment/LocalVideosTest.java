/*
 * Tests scanning of local video files, the downloads screen's local-videos page, and the
 * password-guarded personal videos. setUp points external storage at a fresh temp folder and
 * clears the LocalVideoManager singleton. video() writes a small file and registers a 60 s
 * duration for it with the metadata shadow, so the scan accepts it. Each test then builds
 * DownloadActivity and turns its pager to page 1. It polls fragment.items while pumping the main
 * looper, and checks rows in the local-media table through rows().
 */
package com.rallero.video.fragment;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.activity.DownloadActivity;
import com.rallero.video.activity.PersonalVideoActivity;
import com.rallero.video.download.MediaProvider;
import com.rallero.video.media.DownloadListItem;
import com.rallero.video.media.MediaItem;
import com.rallero.video.player.video.VideoPlayerActivity;
import com.rallero.video.settings.LocalVideoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private File root;

	@Before
	public void setUp() throws Exception {
		// Robolectric's own storage folder is named ".../external-cache", which the scan skips
		ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
		root = Environment.getExternalStorageDirectory();
		// the manager is a process-wide singleton: let it take this test's application
		Field instance = LocalVideoManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Passing null as the target works because the field is static; the next getInstance(app)
		// call then builds a fresh manager.
		instance.set(null, null);
	}

	/** A one-minute video file (the scan keeps only videos of 30 s and more). */
	private File video(String path) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file only has to exist with some content. Its duration comes from the metadata
			// registered below: 60000 ms, which is over the 30 s limit.
			out.write(new byte[1024]);
		}
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
		return file;
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		// Allows 20 seconds from now. Each pass asserts that the deadline has not passed, sleeps
		// 20 ms and idles the main looper, so results posted from background work are delivered.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The downloads screen turned to its local-videos page, once that page has loaded. */
	private MediaLocalFragment openLocalPage(DownloadActivity activity) throws Exception {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// Idling lets the pager create page 1 before its fragment is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		final MediaLocalFragment fragment = (MediaLocalFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		// items stays null or empty until the page has loaded its first content.
		waitFor(() -> fragment.items != null && fragment.items.size() > 0);
		return fragment;
	}

	private int rows(String url) {
		// Counts the rows of the local-media table whose url column equals the given path;
		// try-with-resources closes the cursor.
		try (Cursor c = app.getContentResolver().query(MediaProvider.mediaLocalUri, null, "url=?", new String[] { url }, null)) {
			return c.getCount();
		}
	}

	@Test
	public void scannedVideosListByFolderAndDelete() throws Exception {
		File a = video("Movies/a.mp4");
		final File b = video("Movies/b.mp4");
		final File c = video("Clips/c.mp4");
		// The scan returns the number of videos it found: three files in two folders.
		assertEquals(3, LocalVideoManager.getInstance(app).scanLocalVideos());

		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		final MediaLocalFragment fragment = openLocalPage(activity);
		// Clips holds only c, so c is listed on its own, while Movies, with two videos, becomes a
		// single folder entry.
		waitFor(() -> fragment.items.size() == 3);
		// the header, the folder Movies (a and b), then c
		assertTrue(((MediaItem) fragment.items.get(0)).isHeader());
		MediaItem folder = (MediaItem) fragment.items.get(1);
		assertTrue(folder.isFolder());
		assertEquals(2, folder.ids.size());
		assertEquals("Movies", MediaItem.getStorageLabel(folder.getDir()));
		assertEquals("c.mp4", ((MediaItem) fragment.items.get(2)).getTitle());

		// the folder opens with its two videos
		fragment.listView.performItemClick(null, 1, folder.getId());
		// Inside the folder the list has no header, only a and then b.
		waitFor(() -> fragment.items.size() == 2 && !((MediaItem) fragment.items.get(0)).isHeader());
		assertEquals("b.mp4", ((MediaItem) fragment.items.get(1)).getTitle());

		// b's file goes: back at the top, b is left out and its row removed
		assertTrue(b.delete());
		activity.onBackPressed();
		waitFor(() -> fragment.items.size() == 3 && rows(b.getPath()) == 0);
		// With b gone, Movies holds one video, so a is listed at index 1 as a plain item, not as a
		// folder.
		assertEquals("a.mp4", ((MediaItem) fragment.items.get(1)).getTitle());
		assertFalse(((MediaItem) fragment.items.get(1)).isFolder());

		// select c, delete it with its file through the confirm dialog
		activity.findViewById(R.id.edit_ok).performClick();
		// edit_ok puts the page into edit mode first, so this click on position 2 selects c.
		fragment.listView.performItemClick(null, 2, 0);
		activity.findViewById(R.id.delete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((CheckBox) dialog.findViewById(R.id.cb_confirm)).setChecked(true);
		dialog.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> !c.exists() && rows(c.getPath()) == 0 && fragment.items.size() == 2);
		// a is untouched: its file and its single row remain.
		assertTrue(a.exists());
		assertEquals(1, rows(a.getPath()));
	}

	/** Types into the password dialog and presses its OK button. */
	private Dialog enter(MediaLocalFragment fragment, String password, String newPassword, String confirm) {
		// Position 0 opens the personal videos through a password dialog. The first time, the
		// dialog offers new and confirm fields; once a password is set, it offers a single
		// password field.
		fragment.listView.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		if (password != null) {
			((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		} else {
			((EditText) dialog.findViewById(R.id.et_new_password)).setText(newPassword);
			((EditText) dialog.findViewById(R.id.et_confirm_password)).setText(confirm);
		}
		String ok = app.getString(R.string.common_ok);
		TextView button = (TextView) dialog.findViewById(R.id.btn_ok);
		// If btn_ok does not carry the OK label, btn_cancel is taken instead, so the button
		// pressed is the one reading common_ok.
		if (!ok.contentEquals(button.getText())) {
			button = (TextView) dialog.findViewById(R.id.btn_cancel);
		}
		button.performClick();
		// Idling runs the click handling. The returned dialog lets callers check whether it stayed
		// open after a refusal.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void personalVideosBehindPassword() throws Exception {
		final File file = video("Movies/secret.mp4");
		LocalVideoManager.getInstance(app).scanLocalVideos();
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		final MediaLocalFragment fragment = openLocalPage(activity);
		// One video gives two items: the header and secret.mp4.
		waitFor(() -> fragment.items.size() == 2);

		// the app moves the video into the personal videos (the row popup's action)
		new DownloadListItem(fragment.items.get(1), 1).open(activity);
		// Moving the video appends .omni to its file name, and the page drops the item, leaving
		// only the header.
		waitFor(() -> new File(file.getPath() + ".omni").exists() && fragment.items.size() == 1);

		// a new password left empty, or not confirmed, is refused
		String refused = app.getString(R.string.pass_compare_error);
		// An empty new password and a mismatch ("1234" against "123") both keep the dialog open
		// and show the same pass_compare_error toast. No activity is started.
		assertTrue(enter(fragment, null, "", "").isShowing());
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertTrue(enter(fragment, null, "1234", "123").isShowing());
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// the first password set opens the personal videos
		assertFalse(enter(fragment, null, "1234", "1234").isShowing());
		assertEquals(app.getString(R.string.pass_setting_success), ShadowToast.getTextOfLatestToast());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PersonalVideoActivity.class.getName(), intent.getComponent().getClassName());
		// The activity is built from the captured intent and lists the one moved video under its
		// name without the suffix.
		PersonalVideoActivity personal = Robolectric.buildActivity(PersonalVideoActivity.class, intent).setup().get();
		ListView list = (ListView) personal.findViewById(R.id.list_personal_video);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("secret.mp4", list.getAdapter().getItem(0));
		// its popup opens the renamed file in the player
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ViewGroup popup = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		for (int i = 0; i < popup.getChildCount(); i++) {
			View action = popup.getChildAt(i);
			if (action instanceof TextView && app.getString(R.string.list_item_popup_open).contentEquals(((TextView) action).getText())) {
				action.performClick();
			}
		}
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		// The player is given the renamed path, and from is set to personal.
		assertEquals(file.getPath() + ".omni", play.getData().getPath());
		assertEquals("personal", play.getStringExtra("from"));

		// then a wrong password is refused, and the same one opens them again
		assertTrue(enter(fragment, "4321", null, null).isShowing());
		assertEquals(app.getString(R.string.pass_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Once a password exists the dialog checks it against the stored "1234". "4321" gets
		// pass_error and starts nothing, while "1234" closes the dialog and opens
		// PersonalVideoActivity again.
		assertFalse(enter(fragment, "1234", null, null).isShowing());
		assertEquals(PersonalVideoActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
