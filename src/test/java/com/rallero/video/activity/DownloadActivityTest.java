/*
 * Runs the download screen against a local HTTP server and a DownloadService controller. Tasks are
 * queued through DownloadService.sendCommand, each started-service intent is handed to the
 * controller by hand, and the test polls the download content provider until rows reach the
 * expected statuses. The test then drives the list adapter, row buttons, popup menu, folder
 * grouping, selection delete and network confirmation dialogs. After each step it checks the
 * provider, the files on disk and the play history. Server threads run alongside main-looper
 * polling, so waits poll rather than assume timing.
 */
package com.rallero.video.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.settings.LocalVideoManager;
import com.rallero.video.download.DmCommand;
import com.rallero.video.download.DownloadContract;
import com.rallero.video.download.DownloadTask;
import com.rallero.video.download.MediaProvider;
import com.rallero.video.media.DownloadRecord;
import com.rallero.video.player.video.VideoPlayerActivity;
import com.rallero.video.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The latch is counted down in tearDown. The slow handler checks it between chunks, so its
	 * thread stops soon after the test instead of running the full 200 × 500 ms = 100 s.
	 */
	private final CountDownLatch slowDone = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<DownloadService> service;

	@Before
	public void setUp() throws Exception {
		// the popup plays through a process-wide singleton: let it take this test's application
		Field instance = LocalVideoManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// 2 KB files; "slow" trickles 1 KB of its 200 KB every 500 ms until the test ends.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Any path containing "slow" gets the 200 KB body and every other path gets 2 KB, so the
		// name passed to url() chooses the size.
		server.createContext("/", exchange -> {
			boolean slow = exchange.getRequestURI().getPath().contains("slow");
			exchange.getResponseHeaders().add("Content-Type", "video/mp4");
			// A positive length fixes Content-Length at 204800 or 2048 bytes, so the client knows
			// the total before the body arrives.
			exchange.sendResponseHeaders(200, slow ? 200 * 1024 : 2048);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < (slow ? 200 : 2); i++) {
					out.write(new byte[1024]);
					out.flush();
					// await returns true once the latch is released, which ends the loop early.
					// Otherwise each chunk waits 500 ms, so "slow" is still transferring for the
					// whole test.
					if (slow && slowDone.await(500, TimeUnit.MILLISECONDS))
						break;
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		// A cached pool gives each exchange its own thread, so the trickling slow response does
		// not hold up the 2 KB ones.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		File root = new File(app.getFilesDir(), "disk");
		new File(root, "RalleRo/Download").mkdirs();
		// The arguments are block count, free blocks and available blocks for the download folder,
		// so disk-space checks on that path see room.
		ShadowStatFs.registerStats(new File(root, "RalleRo/Download"), 100000, 100000, 100000);
		// dm_default_disk points the service at this root. setting_network_cache starts as true,
		// and the end of the test sets it to false to get the network prompt.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dm_default_disk", root.getPath())
				.putBoolean("setting_network_cache", true).commit();
		// The service is created once, and commands reach it only through deliver.
		service = Robolectric.buildService(DownloadService.class).create();
	}

	@After
	public void tearDown() {
		// The latch is released before the server stops, so the slow handler leaves its wait
		// instead of writing into a closed exchange.
		slowDone.countDown();
		service.destroy();
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + ".mp4";
	}

	private void add(String name, String title, String alias) {
		DownloadTask task = new DownloadTask();
		task.url = url(name);
		task.title = title;
		task.alias = alias;
		// Each added task goes out as a DmCommand of type 6 and is delivered at once, so tasks
		// reach the service in call order.
		DmCommand command = new DmCommand(6);
		command.task = task;
		DownloadService.sendCommand(command, app);
		deliver();
	}

	/** Hands the next command the app sent to the running service and returns it. */
	private DmCommand deliver() {
		// Robolectric records startService calls instead of running them, and this takes the
		// oldest one. The assertion fails when the app sent nothing.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		// Every command is delivered with flags 0 and startId 1.
		service.withIntent(intent).startCommand(0, 1);
		return (DmCommand) intent.getSerializableExtra("command");
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20 s. On timeout, the message lists the status of the three rows, with
		// -1 for a row that does not exist.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out: Clip " + status("Clip") + " Show " + status("Show第2集") + " Slow " + status("Slow"), System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Idling between polls lets main-thread work such as adapter refreshes run. The last
			// idle after success lets the UI catch up before the next assertion.
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a column of the row with this title or name (episode), -1 when there is none */
	private long value(String title, String column) {
		// Both placeholders get the same string, and the first matching row wins. Because the
		// episodes share the title "Show", they are looked up by their name column instead.
		try (Cursor c = app.getContentResolver().query(DownloadContract.CONTENT_URI, null, "title=? OR name=?", new String[] { title, title }, null)) {
			return c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow(column)) : -1;
		}
	}

	/** the did of the history row of the played video, 0 when it points at no download */
	private long historyDid(Intent play) {
		// The history row is matched by the play intent's data string. The assertion fails if
		// playing created no row.
		try (Cursor c = app.getContentResolver().query(MediaProvider.historyUri, new String[] { "did" }, "url=?", new String[] { play.getDataString() }, null)) {
			assertTrue(c.moveToFirst());
			return c.getLong(0);
		}
	}

	private long status(String title) {
		return value(title, "status");
	}

	private int row(ListAdapter adapter, String title) {
		for (int i = 0; i < adapter.getCount(); i++) {
			DownloadRecord record = (DownloadRecord) adapter.getItem(i);
			// Folder rows match on dir, so "Show" finds the folder. -1 means the row is not there,
			// which keeps the Wifi wait polling until the adapter shows it.
			if (title.equals(record.displayTitle) || title.equals(record.dir))
				return i;
		}
		return -1;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsDownloadsRunsTheirButtonsOpensFoldersAndDeletes() throws Exception {
		add("clip", "Clip", null);
		add("ep1", "Show", "Show第1集");
		add("ep2", "Show", "Show第2集");
		add("slow", "Slow", null);
		// "Slow" must also report a total size, so that its progress text can be checked against
		// "/200 KB".
		waitFor(() -> status("Clip") == 0 && status("Show第1集") == 0 && status("Show第2集") == 0
				&& status("Slow") == 9 && value("Slow", "totalbytes") > 0);

		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
				.getView().findViewById(R.id.transfer);
		ListAdapter adapter = list.getAdapter();
		// Three rows: Clip, Slow, and one folder that holds both Show episodes.
		assertEquals(3, adapter.getCount());

		// a finished row: title, size; its button plays the file
		View clip = adapter.getView(row(adapter, "Clip"), null, list);
		assertEquals("Clip", text(clip, R.id.title));
		// 2048 bytes is shown as "2.0 KB".
		assertEquals("2.0 KB", text(clip, R.id.size));
		clip.findViewById(R.id.action).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.rallero.video.player.video.VideoPlayerActivity", play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra("fromDown", false));
		assertEquals("downMgr", play.getStringExtra("from"));
		// playing it records a history row that points at the download (J18)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getData().getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
		assertEquals(value("Clip", "_id"), historyDid(play));
		// a tap on the row opens its actions; "Open" plays it too
		list.performItemClick(list, row(adapter, "Clip"), 0);
		// The popup built by the item tap has four children, and the one at index 1 is "Open".
		ViewGroup menu = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(4, menu.getChildCount());
		assertEquals("Open", ((TextView) menu.getChildAt(1)).getText().toString());
		menu.getChildAt(1).performClick();
		assertEquals(play.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());

		// a running row: progress; its button pauses it and the row shows paused
		View slow = adapter.getView(row(adapter, "Slow"), null, list);
		// The actual text is the failure message, so a mismatch shows what was displayed.
		assertTrue(text(slow, R.id.size), text(slow, R.id.size).endsWith("/200 KB"));
		slow.findViewById(R.id.action).performClick();
		// The pause click sends one command, whose type is 1.
		assertEquals(1, deliver().type);
		waitFor(() -> status("Slow") == 7
				&& "Paused".equals(text(adapter.getView(row(adapter, "Slow"), null, list), R.id.progress_text)));

		// the two episodes share one folder row, which opens into them; the top row leads back
		int folder = row(adapter, "Show");
		assertEquals("2 downloaded", text(adapter.getView(folder, null, list), R.id.size));
		// Opening the folder replaces the list with a leading row plus the two episodes, which is
		// why the count stays 3.
		list.performItemClick(null, folder, adapter.getItemId(folder));
		assertEquals(3, adapter.getCount());
		assertEquals("Show第1集", text(adapter.getView(1, null, list), R.id.title));
		assertEquals("Show第2集", text(adapter.getView(2, null, list), R.id.title));
		// Clicking the leading row returns to the top level: Clip, Slow and the folder.
		adapter.getView(0, null, list).performClick();
		assertEquals(3, adapter.getCount());
		assertEquals(1, ((DownloadRecord) adapter.getItem(row(adapter, "Show"))).position);

		// select the clip and delete it: cancel keeps it, ok deletes row and file
		File file = new File(((DownloadRecord) adapter.getItem(row(adapter, "Clip"))).url);
		assertTrue(file.exists());
		// After edit_ok, the next row tap selects the clip instead of opening the popup, and
		// delete opens the confirmation dialog.
		activity.findViewById(R.id.edit_ok).performClick();
		list.performItemClick(null, row(adapter, "Clip"), 0);
		activity.findViewById(R.id.delete).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancel sends no command, and the clip's row keeps status 0.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, status("Clip"));

		activity.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// OK sends a command of type 2. The test then expects the provider row, the file and the
		// history link to be gone.
		assertEquals(2, deliver().type);
		waitFor(() -> status("Clip") == -1);
		assertFalse(file.exists());
		assertEquals(0, historyDid(play));
		// Two rows remain: Slow and the Show folder. The bottom bar is hidden once the delete
		// finishes.
		assertEquals(2, adapter.getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());

		// on the mobile network without caching over mobile a new download waits for Wi-Fi; its
		// button asks first: cancel ("Cancel" is the positive button) leaves it waiting, ok runs it
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_network_cache", false).commit();
		add("wifi", "Wifi", null);
		// The new row may appear only after an adapter refresh, so its presence is checked before
		// its status is read.
		waitFor(() -> row(adapter, "Wifi") >= 0 && ((DownloadRecord) adapter.getItem(row(adapter, "Wifi"))).status == 11);
		adapter.getView(row(adapter, "Wifi"), null, list).findViewById(R.id.action).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the dialog's click handling. The positive button starts no service, and the
		// row stays at status 11.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(11, status("Wifi"));
		adapter.getView(row(adapter, "Wifi"), null, list).findViewById(R.id.action).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// deliver fails if the negative button did not send a command to the service.
		deliver();
		waitFor(() -> status("Wifi") == 0);
		// The server wrote zero bytes, so the finished file must be exactly 2048 zero bytes.
		assertArrayEquals(new byte[2048], Files.readAllBytes(new File(((DownloadRecord) adapter.getItem(row(adapter, "Wifi"))).url).toPath()));
	}
}
