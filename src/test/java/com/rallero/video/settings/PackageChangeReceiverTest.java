/*
 * Robolectric tests for two behaviours: an installed game whose download row is linked by "did"
 * ends with that row deleted once the receiver's service command runs, and a thumbnail task given
 * a video path that exists only with ".dm" appended tries that file and records it as failed. The
 * shared waitFor helper polls while idling the main looper, so posted work gets to run.
 */
package com.rallero.video.settings;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.rallero.video.download.DownloadContract;
import com.rallero.video.download.PluginProvider;
import com.rallero.video.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeReceiverTest {
	/**
	 * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each pass. The final
	 * assertion fails the test if the condition never became true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Queries with no projection or selection and returns the row count. On a single-row URI, 0
	 * means the row is gone.
	 */
	private static int count(Application app, Uri uri) {
		Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@Test
	public void installedGameLosesItsFinishedDownload() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentValues download = new ContentValues();
		download.put("title", "chess");
		download.put("status", 0);
		download.put("path", app.getFilesDir() + "/chess.apk");
		// The new row's id becomes the game's "did", tying the plugin entry to this finished
		// download.
		Uri row = app.getContentResolver().insert(DownloadContract.CONTENT_URI, download);
		ContentValues game = new ContentValues();
		game.put("url", "http://127.0.0.1/chess.apk");
		game.put("title", "chess");
		game.put("pkg", "com.example.chess");
		game.put("type", 1);
		game.put("did", ContentUris.parseId(row));
		app.getContentResolver().insert(PluginProvider.pluginUri, game);

		// Robolectric hands manifest receivers only data-less broadcasts, so the receiver the
		// manifest names for this broadcast is called directly.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess"));
		// Only the first resolved receiver is checked, confirming the manifest routes a
		// package-data ACTION_PACKAGE_ADDED to PackageChangeReceiver.
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(added, 0);
		assertEquals(PackageChangeReceiver.class.getName(), receivers.get(0).activityInfo.name);
		new PackageChangeReceiver().onReceive(app, added);
		ShadowApplication shadow = shadowOf(app);
		// Polled rather than read at once, so a service start made later or off the main thread is
		// still caught.
		waitFor(() -> shadow.peekNextStartedService() != null);
		Intent command = shadow.getNextStartedService();
		assertEquals(DownloadService.class.getName(), command.getComponent().getClassName());
		// Robolectric does not run started services, so the captured intent is delivered by hand
		// with startId 1.
		Robolectric.buildService(DownloadService.class, command).create().startCommand(0, 1);
		waitFor(() -> count(app, row) == 0);
	}

	@Test
	public void aVideoFoundOnlyUnderItsDmPathIsTriedForAThumbnail() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dm = new File(app.getFilesDir(), "clip.mp4.dm");
		try (RandomAccessFile file = new RandomAccessFile(dm, "rw")) {
			// Gives the .dm file 600000 bytes but no decodable video.
			file.setLength(600000);
		}
		// clip.mp4 itself does not exist, so an entry for the .dm path in failedPaths shows the
		// task fell back to it. run() executes synchronously on the test thread.
		new ThumbnailTask(app.getFilesDir() + "/clip.mp4", 0, new ImageView(app), 0, new Handler(Looper.getMainLooper())).run();
		// Robolectric decodes no frame, so the .dm file it was tried on is recorded as failed
		assertTrue(((List) ReflectionHelpers.getStaticField(ThumbnailTask.class, "failedPaths")).contains(dm.getPath()));
	}
}
