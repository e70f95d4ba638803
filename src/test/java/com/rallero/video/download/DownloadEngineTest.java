package com.rallero.video.download;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.rallero.video.service.DownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download engine as the app runs it: commands go through DownloadService.sendCommand, files
 * come from an HTTP server on 127.0.0.1 into "<storage>/Download", state is read from the
 * downloads table.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
	private static final byte[] DATA = new byte[400000];
	static {
		new Random(7).nextBytes(DATA);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger current = new AtomicInteger();
	private final AtomicInteger maxParallel = new AtomicInteger();
	private final CountDownLatch cutGate = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private File downloadDir;
	private ServiceController<DownloadService> service;
	/** The counts of the download-change broadcasts, as MainActivity receives them. */
	private final List<Integer> counts = new ArrayList<Integer>();

	@Before
	public void setUp() throws IOException {
		File root = new File(app.getFilesDir(), "disk");
		downloadDir = new File(root, "RalleRo/Download");
		downloadDir.mkdirs();
		ShadowStatFs.registerStats(downloadDir, 100000, 100000, 100000);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dm_default_disk", root.getPath())
				.putBoolean("setting_network_cache", true).commit();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				counts.add(intent.getIntExtra("count", -1));
			}
		}, new IntentFilter("com.rallero.video.action.download_change_action"));
	}

	@After
	public void tearDown() {
		cutGate.countDown();
		if (service != null)
			service.destroy();
		server.stop(0);
	}

	/**
	 * Serves DATA (from the Range offset, with Content-Range). err*: 500. slow*: 400 ms before
	 * answering, counting requests waiting at once. cut*: the first answer breaks off after
	 * 300000 bytes once cutGate opens.
	 */
	private void serve(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath();
		String range = ex.getRequestHeaders().getFirst("Range");
		ranges.add(name + " " + range);
		if (name.startsWith("/err")) {
			ex.sendResponseHeaders(500, -1);
			ex.close();
			return;
		}
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		if (range != null)
			ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
		ex.getResponseHeaders().add("Content-Type", "video/mp4");
		try {
			if (name.startsWith("/slow")) {
				maxParallel.accumulateAndGet(current.incrementAndGet(), Math::max);
				Thread.sleep(400);
				current.decrementAndGet();
			}
			ex.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
			OutputStream out = ex.getResponseBody();
			if (name.startsWith("/cut") && range == null) {
				out.write(DATA, 0, 300000);
				out.flush();
				cutGate.await(20, TimeUnit.SECONDS);
			} else {
				out.write(DATA, from, DATA.length - from);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			ex.close();
		}
	}

	private void send(DmCommand cmd) {
		DownloadService.sendCommand(cmd, app);
		Intent intent = shadowOf(app).getNextStartedService();
		if (service == null)
			service = Robolectric.buildService(DownloadService.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
	}

	private void add(String name) {
		add(name, base + name + ".mp4");
	}

	private void add(String title, String url) {
		DownloadTask task = new DownloadTask();
		task.title = title;
		task.url = url;
		task.definition = "mp4";
		DmCommand cmd = new DmCommand(6, null);
		cmd.task = task;
		send(cmd);
	}

	/** The row of the task whose url ends with name + "." and an extension, or null. */
	private ContentValues row(String name) {
		Cursor c = resolver.query(DownloadContract.CONTENT_URI, null, "url LIKE ?", new String[] { "%/" + name + ".%" }, null);
		try {
			if (!c.moveToFirst())
				return null;
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, values);
			return values;
		} finally {
			c.close();
		}
	}

	private long insertRow(ContentValues values) {
		return Long.parseLong(resolver.insert(DownloadContract.CONTENT_URI, values).getLastPathSegment());
	}

	private void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Cursor c = resolver.query(DownloadContract.CONTENT_URI, null, null, null, null);
		assertTrue("timed out waiting for " + what + "; rows " + DatabaseUtils.dumpCursorToString(c) + "; requests "
				+ ranges, condition.getAsBoolean());
		c.close();
	}

	private boolean statusIs(String name, int status) {
		ContentValues row = row(name);
		return row != null && row.getAsInteger("status") == status;
	}

	/** Finished, down to its md5 report and the end of its thread. */
	private boolean done(String name) {
		ContentValues row = row(name);
		return row != null && row.getAsInteger("status") == 0 && row.getAsString("md5") != null
				&& !row.getAsBoolean("running");
	}

	private static String md5(byte[] data, int length) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(data, 0, length);
		return String.format("%032x", new BigInteger(1, md.digest()));
	}

	private static void write(File file, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	/** J8: command 6 stores the task, fetches it into the download folder and ends the row at 0; the badge count follows. */
	@Test
	public void addedDownloadEndsAsTheServedFile() throws Exception {
		add("movie");
		await("done and reported", () -> counts.size() == 2 && done("movie"));
		ContentValues row = row("movie");
		assertEquals(0, (int) row.getAsInteger("status"));
		File file = new File(row.getAsString("path"));
		assertEquals(new File(downloadDir, "movie.mp4"), file);
		assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
		assertEquals(DATA.length, (long) row.getAsLong("currentbytes"));
		assertEquals(2, (int) row.getAsInteger("mergestatus"));
		assertEquals(0, FileDownloadManager.countActive(app));
		assertEquals(Arrays.asList(1, 0), counts);
	}

	/** J8: a server that keeps answering 500 leaves the row at status 5 (bad HTTP status), after 7 tries. */
	@Test
	public void serverErrorLeavesErrorStatus() throws Exception {
		add("err");
		await("status 5", () -> statusIs("err", 5) && !row("err").getAsBoolean("running"));
		assertEquals(7, ranges.size());
		assertFalse(new File(downloadDir, "err.mp4").exists());
	}

	/** J9: pause (1) keeps the part; start (0) asks for the rest with a Range request. */
	@Test
	public void pauseAndStartResumeWithRange() throws Exception {
		add("cut");
		File part = new File(downloadDir, "cut.mp4.dm");
		await("first part", () -> part.length() >= 262144);
		long id = row("cut").getAsLong("_id");
		send(new DmCommand(1, new long[] { id }));
		Thread.sleep(300);
		cutGate.countDown();
		await("paused", () -> statusIs("cut", 7) && !row("cut").getAsBoolean("running"));
		long done = part.length();
		assertEquals(done, (long) row("cut").getAsLong("currentclipbytes"));
		send(new DmCommand(0, new long[] { id }));
		await("done", () -> done("cut"));
		assertEquals(Arrays.asList("/cut.mp4 null", "/cut.mp4 bytes=" + done + "-"), ranges);
		assertArrayEquals(DATA, Files.readAllBytes(new File(downloadDir, "cut.mp4").toPath()));
	}

	/** J9: delete (3) removes the row and the downloaded file. */
	@Test
	public void deleteRemovesRowAndFile() throws Exception {
		add("gone");
		await("done", () -> done("gone"));
		File file = new File(row("gone").getAsString("path"));
		assertTrue(file.exists());
		send(new DmCommand(3, new long[] { row("gone").getAsLong("_id") }));
		await("deleted", () -> counts.size() == 3);
		assertNull(row("gone"));
		assertFalse(file.exists());
		assertEquals(Arrays.asList(1, 0, 0), counts);
	}

	/** J9: deleting a download while it runs ends its thread as removed, asking no more, leaving no file behind. */
	@Test
	public void deleteWhileRunningLeavesNoFile() throws Exception {
		add("cut");
		File part = new File(downloadDir, "cut.mp4.dm");
		await("first part", () -> part.length() >= 262144);
		send(new DmCommand(3, new long[] { row("cut").getAsLong("_id") }));
		await("deleted", () -> counts.size() == 2);
		assertNull(row("cut"));
		cutGate.countDown();
		await("thread removed", () -> ShadowLog.getLogsForTag("ServerClient").stream().anyMatch(i -> i.msg.contains("\"st\":4")));
		Thread.sleep(1000);
		assertEquals(Arrays.asList("/cut.mp4 null"), ranges);
		assertFalse(part.exists());
		assertFalse(new File(downloadDir, "cut.mp4").exists());
	}

	/** J9: deleting a download queued behind the limit takes it out of the queue; it is never fetched. */
	@Test
	public void deleteQueuedDownloadNeverFetchesIt() throws Exception {
		DmCommand limit = new DmCommand(9);
		limit.arg = 1;
		send(limit);
		add("slow1");
		add("slow2");
		await("queued", () -> row("slow2") != null);
		send(new DmCommand(3, new long[] { row("slow2").getAsLong("_id") }));
		await("first done", () -> done("slow1"));
		Thread.sleep(1000);
		assertEquals(Arrays.asList("/slow1.mp4 null"), ranges);
	}

	/** J10: a task left waiting for a network starts when the network comes back. */
	@Test
	public void waitingTaskResumesOnNetworkChange() throws Exception {
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		ContentValues values = new ContentValues();
		values.put("url", base + "later.mp4");
		values.put("title", "later");
		values.put("path", new File(downloadDir, "later").getPath());
		values.put("status", 10);
		values.put("net", 1);
		insertRow(values);
		send(new DmCommand(8, null));
		Thread.sleep(500);
		assertTrue(ranges.isEmpty());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		await("done", () -> done("later"));
		assertArrayEquals(DATA, Files.readAllBytes(new File(downloadDir, "later.mp4").toPath()));
	}

	/**
	 * J11: the merge scan (7) joins a finished download's clips into "<path>.mp4" and drops the clip
	 * folder; a download of several clips is joined once they are in.
	 */
	@Test
	public void mergeJoinsClipsIntoOneFile() throws Exception {
		File clips = new File(downloadDir, "show");
		clips.mkdirs();
		byte[] second = "second clip".getBytes();
		write(new File(clips, "01.mp4"), DATA);
		write(new File(clips, "02.mp4"), second);
		write(new File(clips, ".notmerge"), new byte[0]);
		ContentValues values = new ContentValues();
		values.put("url", base + "show.mp4");
		values.put("path", clips.getPath());
		values.put("status", 0);
		values.put("clips", "[\"a\",\"b\"]");
		insertRow(values);
		send(new DmCommand(7, null));
		await("merged", () -> row("show").getAsInteger("mergestatus") == 2);
		File merged = new File(downloadDir, "show.mp4");
		assertEquals(merged.getPath(), row("show").getAsString("path"));
		byte[] expected = Arrays.copyOf(DATA, DATA.length + second.length);
		System.arraycopy(second, 0, expected, DATA.length, second.length);
		assertArrayEquals(expected, Files.readAllBytes(merged.toPath()));
		assertFalse(clips.exists());

		// a download (6) of a playlist of three clips ends as the clips joined
		server.createContext("/clips", ex -> {
			String name = ex.getRequestURI().getPath();
			byte[] body = (name.endsWith(".m3u") ? "#EXTM3U\n" + base + "clips/1.mp4\n" + base + "clips/2.mp4\n" + base
					+ "clips/3.mp4\n" : name).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		add("list", base + "clips/list.m3u");
		await("playlist merged", () -> done("list"));
		assertEquals(2, (int) row("list").getAsInteger("mergestatus"));
		assertEquals("/clips/1.mp4/clips/2.mp4/clips/3.mp4",
				new String(Files.readAllBytes(new File(row("list").getAsString("path")).toPath())));
	}

	/** J12: a finished file without md5 gets its full and partial md5 stored and reported. */
	@Test
	public void pendingMd5IsStoredAndReported() throws Exception {
		File file = new File(downloadDir, "done.mp4");
		write(file, DATA);
		ContentValues values = new ContentValues();
		values.put("url", base + "done.mp4");
		values.put("path", file.getPath());
		values.put("status", 0);
		values.put("mergestatus", 2);
		values.put("qlty", "mp4");
		insertRow(values);
		send(new DmCommand(12, null));
		await("md5", () -> row("done").getAsString("md5") != null);
		assertEquals(md5(DATA, DATA.length), row("done").getAsString("md5"));
		assertEquals(md5(DATA, 262144), row("done").getAsString("h_md5"));
		boolean reported = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServerClient"))
			reported |= item.msg.startsWith("POST /v1/movie/md5") && item.msg.contains(md5(DATA, DATA.length));
		assertTrue(reported);
	}

	/** J13: with the limit set to 1 by command 9, two queued downloads run one after the other. */
	@Test
	public void limitOneRunsDownloadsOneAfterTheOther() throws Exception {
		DmCommand limit = new DmCommand(9);
		limit.arg = 1;
		send(limit);
		add("slow1");
		add("slow2");
		await("both done", () -> done("slow1") && done("slow2"));
		assertEquals(1, maxParallel.get());
		assertArrayEquals(DATA, Files.readAllBytes(new File(downloadDir, "slow2.mp4").toPath()));
	}

	/**
	 * J9: a broken download from the special-cased host resumes with one start= after a 403, and
	 * the 13 bytes before an answer without Content-Range are dropped.
	 */
	@Test
	public void mgtvResumeAsksStartOnceAndSkipsLeadingBytes() throws Exception {
		List<String> queries = Collections.synchronizedList(new ArrayList<String>());
		// the first answer breaks off after 300000 bytes, the first resume gets 403, the next 13 bytes and the rest
		server.createContext("/v.mgtv.com", ex -> {
			String query = ex.getRequestURI().getQuery();
			queries.add(query);
			if (queries.size() == 2) {
				ex.sendResponseHeaders(403, -1);
				ex.close();
				return;
			}
			int from = query == null ? 0 : Integer.parseInt(query.split("&")[0].substring(6));
			byte[] skip = new byte[from > 0 ? 13 : 0];
			ex.sendResponseHeaders(200, skip.length + DATA.length - from);
			ex.getResponseBody().write(skip);
			ex.getResponseBody().write(DATA, from, query == null ? 300000 : DATA.length - from);
			ex.close();
		});
		add("mg", base + "v.mgtv.com/mg.mp4");
		await("done", () -> done("mg"));
		assertEquals(3, queries.size());
		assertEquals(queries.get(1), queries.get(2));
		assertArrayEquals(DATA, Files.readAllBytes(new File(row("mg").getAsString("path")).toPath()));
	}

	/** A taken path is counted up in its own name, not in a dotted folder above it. */
	@Test
	public void uniquePathKeepsDottedFolder() {
		File show = new File(downloadDir, "a.b/show");
		show.mkdirs();
		assertEquals(show.getPath() + "-1", DownloadUtils.makeUniquePath(show.getPath()));
	}
}
