/*
 * Keeps a queue of file downloads whose rows live behind DownloadContract.CONTENT_URI. Public
 * calls enter through dispatch, which turns command types into messages handled one at a time on a
 * worker HandlerThread; there rows are read into DownloadInfo objects and handed to a
 * TaskScheduler whose limit comes from preferences. onTaskStateChanged re-queues, removes or
 * reports tasks, and posts a merge to a second concat thread when a finished task has several
 * clips. concat writes a list file and runs ConcatProcessChecker, and finishMerge renames the
 * output, updates the row and sends checksums. Network-check messages run resumeByNetwork, which
 * re-enqueues rows allowed on the current network type.
 */
package com.rallero.video.download;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.meldevik.log.DmLog;
import com.rallero.video.concat.ConcatProcessChecker;
import com.rallero.video.file.FileUtils;
import com.rallero.video.checksum.FileMd5;
import com.rallero.video.misc.TaskEvents;
import com.rallero.video.parser.common.DeviceInfo;
import com.rallero.video.parser.common.Logger;
import com.rallero.video.settings.SettingsManager;
import com.server.ServerClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileDownloadManager {
	/**
	 * Every message runs on the single worker looper, so commands, rescans and network checks
	 * never overlap, and the state they share (the scheduler and lastNetCheck) is only changed
	 * from this thread. Message codes and the CMD_ values in arg1 are the constants at the end of
	 * the class.
	 */
	final class WorkerHandler extends Handler {

		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message message) {
			switch (message.what) {
			case MSG_COMMAND:
				handleCommand(message.arg1, message.obj);
				break;
			case MSG_RESCAN_RUNNING:
				rescanRunning(FileDownloadManager.this);
				break;
			case MSG_CHECK_NETWORK:
				resumeByNetwork(FileDownloadManager.this);
				break;
			case MSG_RESET_STATUS:
				resetQueuedStatus(FileDownloadManager.this);
				break;
			case MSG_SET_LIMIT:
				// The limit travels in arg1, which dispatch fills from DmCommand.arg for type 9.
				if (scheduler != null)
					scheduler.setLimit(message.arg1);
				break;
			case MSG_RESUME_ALL:
				resumeOrPauseAll(FileDownloadManager.this, true);
				break;
			case MSG_PAUSE_ALL:
				resumeOrPauseAll(FileDownloadManager.this, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Matches an optional opening bracket or underscore followed by an episode marker with digits;
	 * addTask cuts the title at the first match.
	 */
	static Pattern EPISODE_PATTERN = Pattern.compile("(\\(?（?_?第\\d+集)");

	/**
	 * Application context set in the constructor and cleared to null by release, after which any
	 * method that reads it fails.
	 */
	Context context;
	ContentResolver resolver;
	DownloadDbHelper dbHelper;
	private HandlerThread workerThread;
	WorkerHandler workerHandler;

	TaskScheduler scheduler;
	private DownloadCallback taskListener;
	/**
	 * The initial 5 is always replaced in the constructor by the "download_limit" preference,
	 * which defaults to 2.
	 */
	private int downloadLimit = 5;
	ConnectivityManager connectivity;
	private BroadcastReceiver networkReceiver;

	private HandlerThread concatThread;
	/**
	 * Single-threaded, so merges and the pending and merging scans posted here run one after
	 * another, never at the same time.
	 */
	private Handler concatHandler;

	private SharedPreferences prefs;
	/**
	 * Time in ms of the last network rescan that went through; starts at 0, so the first check
	 * after startup always runs.
	 */
	private long lastNetCheck;

	/**
	 * Set by release; sendMessage and scheduleNetworkCheck check it, so nothing new reaches the
	 * worker once it is true.
	 */
	boolean stopped = false;

	public FileDownloadManager(Context context) {
		lastNetCheck = 0;
		// The listener is given to the scheduler.
		taskListener = new DefaultTaskListener(this);
		this.context = context.getApplicationContext();
		resolver = this.context.getContentResolver();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string, so a value such as "3" gives a limit of 3; a
		// non-numeric value makes Integer.parseInt throw NumberFormatException and the constructor
		// fails.
		downloadLimit = Integer.parseInt(prefs.getString(
				"download_limit", "2"));
		scheduler = new TaskScheduler(taskListener, downloadLimit);
		dbHelper = new DownloadDbHelper();
		// The database helper is opened before any worker message can run.
		dbHelper.open(this.context);

		workerThread = new HandlerThread(
				"FileDownload_workerThread");
		workerThread.start();
		workerHandler = new WorkerHandler(workerThread.getLooper());

		concatThread = new HandlerThread("concatThread");
		concatThread.start();
		concatHandler = new Handler(concatThread.getLooper());

		connectivity = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The reset message is queued before the network check, and the worker handles messages in
		// order, so stale status-9 rows are rewritten before any rescan reads them.
		sendMessage(MSG_RESET_STATUS, 0, null, false);
		networkReceiver = new NetworkChangeReceiver(this);
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.context.registerReceiver(networkReceiver, intentfilter);
		// With no active network the initial check is skipped.
		if (connectivity.getActiveNetworkInfo() != null)
			sendMessage(MSG_CHECK_NETWORK, 0, null, false);
		// Posts the startup merge scan to the concat thread, so it runs apart from the worker.
		scanPending();
		new StartupThread(this).start();
	}

	/**
	 * Once stopped is set, sendMessage and scheduleNetworkCheck send nothing, and quitting the
	 * loopers drops messages still queued. The context is cleared, so the instance cannot be used
	 * again.
	 */
	public final void release() {
		stopped = true;
		scheduler.stop();
		workerThread.quit();
		concatThread.quit();
		try {
			// unregisterReceiver throws when the receiver is not registered, for example on a
			// second call to release; the exception is swallowed.
			context.unregisterReceiver(networkReceiver);
		} catch (Exception exception) {
		}
		dbHelper.close();
		context = null;
	}

	/**
	 * Runs on the worker thread. Every row with non-zero status is read; with resume true each one
	 * is handed to scheduler.enqueue, otherwise the ids are collected and all marked with status 7
	 * in one update.
	 */
	static void resumeOrPauseAll(FileDownloadManager manager, boolean resume) {
		Cursor cursor = manager.resolver.query(
				DownloadContract.CONTENT_URI, null,
				"status!=0", null, null);
		Set<Long> set = new HashSet<Long>();
		if (cursor != null) {
			try {
				for (cursor.moveToFirst(); !cursor.isAfterLast();) {
					DownloadInfo task = new DownloadInfo.RecordReader(cursor)
							.build(manager.context);
					if (resume) {
						// queue every unfinished task again
						manager.scheduler.enqueue(task);
					} else {
						// collect the ids to be marked as paused
						set.add(task.id);
					}
					cursor.moveToNext();
				}
			} finally {
				cursor.close();
			}
		}

		StringBuffer sb;
		// An empty id set skips the update, so no "_id in ()" clause is ever built.
		if (!resume && set.size() > 0) {
			sb = new StringBuffer("");
			for (Long id : set) {
				manager.scheduler.takeById(id.longValue());
				sb.append(id).append(",");
			}

			// The trailing comma is cut off: ids 4 and 9 give "4,9," and then the selection "_id
			// in (4,9)".
			String selection = "_id in ("
					+ sb.toString().substring(0,
							sb.toString().length() - 1) + ")";
			ContentValues contentvalues = new ContentValues();
			contentvalues.put("status", Integer.valueOf(7));
			manager.resolver
					.update(DownloadContract.CONTENT_URI,
							contentvalues, selection, null);
		}
	}

	/**
	 * Returns null when the cursor is null, holds no row, or building the DownloadInfo throws
	 * IllegalArgumentException; callers check for null before using the result.
	 */
	private DownloadInfo queryTask(Uri uri) {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		DownloadInfo task = null;
		if (cursor != null)
			try {
				if (cursor.moveToFirst())
					task = new DownloadInfo.RecordReader(cursor).build(context);
			} catch (IllegalArgumentException illegalargumentexception) {
			} finally {
				cursor.close();
			}
		return task;
	}

	/**
	 * Counts rows with non-zero status through a COUNT(*) projection; returns 0 if the query gives
	 * no cursor or no row.
	 */
	public static int countActive(Context context) {
		Cursor cursor = context.getContentResolver().query(
				DownloadContract.CONTENT_URI, new String[] { "COUNT(*)" },
				"status!=0", null, null);
		int count = 0;
		if (cursor != null)
			try {
				if (cursor.moveToFirst())
					count = cursor.getInt(0);
			} finally {
				cursor.close();
			}
		return count;
	}

	/**
	 * Broadcasts the current count of rows with non-zero status so listeners can refresh; it is
	 * called after rows are inserted or deleted.
	 */
	final void broadcastChange() {
		Intent intent = new Intent("com.rallero.video.action.download_change_action");
		intent.putExtra("count", countActive(context));
		context.sendBroadcast(intent);
	}

	/**
	 * Runs only on the worker thread. obj is a DmCommand for most commands, a DownloadInfo for
	 * CMD_ENQUEUE and a DownloadTask for CMD_ADD_TASK; a wrong type throws ClassCastException.
	 */
	private void handleCommand(int cmd, Object obj) {
		switch (cmd) {
		case CMD_DELETE_ACTIVE:
		case CMD_DELETE_TASKS:
			DmCommand dmCommand = (DmCommand) obj;
			if (dmCommand.ids != null) {
				long[] ids = dmCommand.ids;
				int length = ids.length;
				// Tasks the scheduler holds are taken out and cancelled, so a running thread ends as
				// removed, and are skipped in the record pass below. Only tasks it does not hold are
				// cancelled or paused from their stored row.
				Set<Long> set = new HashSet<Long>();
				for (int i = 0; i < length; i++) {
					DownloadInfo held = scheduler.takeById(ids[i]);
					if (held == null)
						set.add(Long.valueOf(ids[i]));
					else
						held.cancel();
				}

				// Ids are queried in chunks made by DownloadUtils.buildInClauses.
				// CMD_DELETE_ACTIVE only reads rows with non-zero status and cancels them, while
				// CMD_DELETE_TASKS pauses whatever rows match.
				if (set.size() > 0) {
					String[] clauses = DownloadUtils.buildInClauses(set);
					int clauseLen = clauses.length;
					for (int i = 0; i < clauseLen; i++) {
						String clause = clauses[i];
						String selection;
						if (cmd == CMD_DELETE_ACTIVE)
							selection = "status!=0 AND _id IN(" + clause + ")";
						else
							selection = "_id IN(" + clause + ")";
						Cursor cursor = resolver.query(
								DownloadContract.CONTENT_URI, null, selection, null,
								null);
						if (cursor != null) {
							try {
								cursor.moveToFirst();
								while (!cursor.isAfterLast()) {
									DownloadInfo stored = new DownloadInfo.RecordReader(
											cursor).build(context);
									if (cmd == CMD_DELETE_ACTIVE)
										stored.cancel();
									else
										stored.pause();
									cursor.moveToNext();
								}
							} finally {
								cursor.close();
							}
						}
					}
				}

				// After the cancel or pause pass every requested id is deleted, whatever its
				// status, including ids the scheduler held. The set is reused, so it is cleared
				// and refilled with all ids.
				if (ids.length > 0) {
					set.clear();
					for (int i = 0; i < ids.length; i++)
						set.add(Long.valueOf(ids[i]));

					String[] clauses = DownloadUtils.buildInClauses(set);
					int len = clauses.length;
					for (int i = 0; i < len; i++) {
						String clause = clauses[i];
						resolver.delete(DownloadContract.CONTENT_URI,
								"_id IN(" + clause + ")", null);
					}
					broadcastChange();
				}
			}
			break;

		case CMD_START_TASK:
			dmCommand = (DmCommand) obj;
			if (dmCommand.ids != null) {
				// Only the first id is used; a row with status 0 is not enqueued again.
				DownloadInfo task = queryTask(ContentUris.withAppendedId(
						DownloadContract.CONTENT_URI, dmCommand.ids[0]));
				if (task != null && task.status != 0) {
					scheduler.enqueue(task);
				}
			}
			break;

		case CMD_PAUSE_TASK:
			dmCommand = (DmCommand) obj;
			if (dmCommand.ids != null) {
				long id = dmCommand.ids[0];
				// When the scheduler held the task, taking it out is all that happens here.
				// Otherwise the stored row, if it exists and has non-zero status, gets status 7.
				if (scheduler.takeById(id) == null) {
					Uri uri = ContentUris.withAppendedId(
							DownloadContract.CONTENT_URI, id);
					DownloadInfo task = queryTask(uri);
					if (task != null && task.status != 0) {
						ContentValues values = new ContentValues();
						values.put("status", Integer.valueOf(7));
						resolver.update(uri, values, null, null);
					}
				}
			}
			break;
		case CMD_ENQUEUE:
			DownloadInfo task = (DownloadInfo) obj;
			scheduler.enqueue(task);
			break;

		case CMD_ADD_TASK:
			ContentValues taskValues = ((DownloadTask) obj).toContentValues();
			// A null insert result skips queryTask, so nothing is enqueued, but the change
			// broadcast has already been sent.
			Uri inserted = resolver.insert(DownloadContract.CONTENT_URI, taskValues);
			broadcastChange();
			DownloadInfo added = null;
			if (inserted != null)
				added = queryTask(inserted);
			if (added != null)
				scheduler.enqueue(added);
			break;

		case CMD_ALLOW_MOBILE:
			dmCommand = (DmCommand) obj;
			long id = dmCommand.ids[0];
			Uri uri = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, id);
			ContentValues values = new ContentValues();
			// The "net" column is written first, so the row read back below already allows any
			// network.
			values.put("net", Integer.valueOf(NET_ANY));
			resolver.update(uri, values, null, null);
			// The task is enqueued only with an active network and when the scheduler does not
			// already have it queued, so it is not added twice.
			if (connectivity.getActiveNetworkInfo() != null
					&& !scheduler.isQueued(id)) {
				DownloadInfo stored = queryTask(uri);
				if (stored != null && stored.status != 0)
					scheduler.enqueue(stored);
			}
			break;

		case CMD_WIFI_ONLY:
			dmCommand = (DmCommand) obj;
			long taskId = dmCommand.ids[0];
			Uri taskUri = ContentUris.withAppendedId(DownloadContract.CONTENT_URI, taskId);
			ContentValues netValues = new ContentValues();
			netValues.put("net", Integer.valueOf(NET_WIFI_ONLY));
			resolver.update(taskUri, netValues, null, null);
			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
			// Only on mobile is the task retried, so it can react to its new Wi-Fi-only setting;
			// on Wi-Fi it keeps running.
			if (activeNetwork != null
					&& activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				scheduler.retry(taskId);
			}
			break;
		case CMD_WIFI_ONLY_ALL:
			// Pending ids are read before the update. Every row with non-zero status gets net
			// 0 (Wi-Fi only), but only these ids are retried, and only while the active network is mobile.
			List<Long> pendingIds = scheduler.pendingIds();
			ContentValues allValues = new ContentValues();
			allValues.put("net", Integer.valueOf(NET_WIFI_ONLY));
			resolver.update(DownloadContract.CONTENT_URI, allValues, "status!=?", new String[] { "0" });
			for (Long pendingId : pendingIds) {
				NetworkInfo network = connectivity.getActiveNetworkInfo();
				if (network != null
						&& network.getType() == ConnectivityManager.TYPE_MOBILE)
					scheduler.retry(pendingId);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs first on the worker thread at startup. An IOException from CacheCleaner is ignored so
	 * the reset still happens, then every row with status 9 is given status 8.
	 */
	static void resetQueuedStatus(FileDownloadManager manager) {
		try {
			new CacheCleaner().clean();
		} catch (IOException exception1) {
		}
		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(8));
		String as5[] = new String[1];
		as5[0] = Integer.toString(9);
		manager.resolver.update(DownloadContract.CONTENT_URI, values, "status=?",
				as5);
	}

	/**
	 * Reacts to a task reaching a state. Counters in the "event" preferences are bumped by reading
	 * the old value and writing value + 1 through the same editor.
	 */
	static void onTaskStateChanged(FileDownloadManager manager, int state, DownloadInfo info) {
		SharedPreferences sp = manager.context.getSharedPreferences("event", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		switch (state) {
		case 0: {
			// finished
			editor.putInt("downloadSuccess", sp.getInt("downloadSuccess", 0) + 1);
			applyEditor(editor);
			// A task with at most one clip needs no merge, so it counts as merged at once.
			if (info.clips.length <= 1) {
				editor.putInt("mergeSuccess", sp.getInt("mergeSuccess", 0) + 1);
				applyEditor(editor);
			}
			String fileName = info.fileName;
			// Adds whole megabytes: 5,242,880 bytes gives 5, and anything under 1,048,576 bytes
			// adds 0.
			editor.putInt("fileSize", sp.getInt("fileSize", 0) + (int) (info.totalBytes / 1048576));
			applyEditor(editor);
			manager.scheduler.remove(info);
			manager.broadcastChange();
			JSONObject json = new JSONObject();
			try {
				json.put("now", System.currentTimeMillis());
				JSONObject entry = new JSONObject();
				entry.put("st", 1);
				entry.put("url", info.url);
				entry.put("ts", System.currentTimeMillis());
				entry.put("t", info.type);
				entry.put("src", DeviceInfo.getSource(info.url));
				entry.put("nt", DownloadUtils.getActiveNetworkType(manager.context));
				entry.put("s", info.totalBytes / 1024L);
				entry.put("x", DeviceInfo.getExtra(manager.context));
				JSONArray jsonarray = new JSONArray();
				jsonarray.put(entry);
				json.put("dl", jsonarray);
				ServerClient.getInstance().post("/v1/download", json.toString());
			} catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
			}
			DmLog.w("Bertram", "task done:" + info.mergeStatus);
			// clips still have to be merged into one file
			if (info.clips.length > 1 && info.mergeStatus != 1) {
				manager.startConcat(info);
				break;
			}
			ContentValues values = new ContentValues();
			// The md5 pair is stored on the row only when sendMd5 got both hashes.
			String ms[] = manager.sendMd5(info);
			if (ms != null) {
				values.put("md5", ms[0]);
				values.put("h_md5", ms[1]);
				manager.context.getContentResolver().update(
						Uri.withAppendedPath(DownloadContract.CONTENT_URI, String.valueOf(info.id)),
						values, null, null);
			}
			break;
		}
		case 1:
			manager.scheduler.remove(info);
			// The task is re-queued only if its target path can be written to; otherwise it just
			// stays out of the scheduler.
			if (DownloadUtils.canWrite(info.path)) {
				manager.scheduler.enqueue(info);
			}
			break;
		case 9:
			break;
		case 10:
		case 11: {
			manager.scheduler.remove(info);
			NetworkInfo networkInfo = manager.connectivity.getActiveNetworkInfo();
			if (networkInfo != null) {
				// State 11 resumes only on Wi-Fi, while state 10 resumes on any active network;
				// with no network neither is re-queued.
				if (state == 11) {
					if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						manager.scheduler.enqueue(info);
					}
					break;
				}
				if (state == 10) {
					manager.scheduler.enqueue(info);
				}
			}
			break;
		}
		case 20:
			// removed
			manager.scheduler.remove(info);
			// removeReason 0 is reported to the server and counted as a cancel; removeReason 1
			// only reports a TaskEvents event; any other reason just leaves the scheduler.
			if (info.removeReason == 0) {
				JSONObject json = new JSONObject();
				try {
					json.put("now", System.currentTimeMillis());
					JSONObject entry = new JSONObject();
					entry.put("st", 4);
					entry.put("url", info.url);
					entry.put("ts", System.currentTimeMillis());
					entry.put("t", info.type);
					entry.put("src", DeviceInfo.getSource(info.url));
					entry.put("nt", DownloadUtils.getActiveNetworkType(manager.context));
					entry.put("s", info.totalBytes / 1024L);
					entry.put("x", DeviceInfo.getExtra(manager.context));
					JSONArray jsonarray = new JSONArray();
					jsonarray.put(entry);
					json.put("dl", jsonarray);
					ServerClient.getInstance().post("/v1/download", json.toString());
				} catch (JSONException jsonexception) {
					jsonexception.printStackTrace();
				}
				editor.putInt("downloadCancel", sp.getInt("downloadCancel", 0) + 1);
				applyEditor(editor);
				break;
			}
			if (info.removeReason == 1) {
				TaskEvents.report(info.name, "", 5);
			}
			break;
		default:
			manager.scheduler.remove(info);
			break;
		}
	}

	/**
	 * Finds finished rows with mergestatus 2, a quality set and no md5 yet, and fills in their md5
	 * and h_md5. Rows are walked from last to first; the first exception is logged and stops the
	 * walk, and the cursor is still closed.
	 */
	static void sendPendingMd5(FileDownloadManager manager) {
		Cursor cursor = manager.resolver.query(DownloadContract.CONTENT_URI, null,
				"status = 0 AND mergestatus=2 AND md5 is null AND qlty is not null", null, null);
		if (cursor != null) {
			try {
				cursor.moveToLast();
				while (!cursor.isBeforeFirst()) {
					DownloadInfo info = new DownloadInfo.RecordReader(cursor).build(manager.context);
					ContentValues values = new ContentValues();
					String ms[] = manager.sendMd5(info);
					if (ms != null) {
						values.put("md5", ms[0]);
						values.put("h_md5", ms[1]);
						manager.context.getContentResolver().update(
								Uri.withAppendedPath(DownloadContract.CONTENT_URI, String.valueOf(info.id)),
								values, null, null);
					}
					cursor.moveToPrevious();
				}
				return;
			} catch (Exception exception) {
				Logger.error("Bertram", "send md5 failed ", exception);
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Posts ScanPendingTask to the concat thread.
	 */
	private void scanPending() {
		concatHandler.post(new ScanPendingTask(this));
	}

	/**
	 * Posts ScanMergingTask to the concat thread; finishMerge calls this after a merge succeeds.
	 */
	private void scanMerging() {
		concatHandler.post(new ScanMergingTask(this));
	}

	/**
	 * Walks finished rows not yet merged (mergestatus neither 2 nor 3) from last to first and
	 * starts a merge for each. It stops at the first row for which startConcat returns false, that
	 * is, once another concat process is found.
	 */
	static void concatPending(FileDownloadManager manager) {
		Cursor cursor = manager.resolver.query(DownloadContract.CONTENT_URI, null,
				"mergestatus!=2 AND mergestatus!=3 AND status=0", null, null);
		if (cursor != null) {
			try {
				cursor.moveToLast();
				while (!cursor.isBeforeFirst()
						&& manager.startConcat(new DownloadInfo.RecordReader(cursor).build(manager.context))) {
					cursor.moveToPrevious();
				}
				return;
			} catch (Exception exception) {
				Logger.error("Bertram", "concat query ", exception);
			} finally {
				cursor.close();
			}
		}
	}

	/**
	 * Returns false without posting when ConcatProcessChecker finds a running process. If the
	 * check itself throws, the merge is still posted and true is returned.
	 */
	private boolean startConcat(DownloadInfo task) {
		int process = 0;
		try {
			process = new ConcatProcessChecker(context).countProcesses();
			if (process > 0) {
				Log.w("Bertram", "find concat process " + process);
				return false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		ConcatTask concatTask = new ConcatTask(this, task);
		concatHandler.post(concatTask);
		return true;
	}

	/**
	 * Runs on the concat thread. The output goes next to the clip directory: for path
	 * /sd/Download/show the parent is named "Download", so the output is /sd/Download/merge.mp4;
	 * for /sd/Video/x/show the parent is x, so the output is /sd/Video/merge.mp4.
	 */
	final boolean concat(DownloadInfo info) {
		String dir = info.path;
		Logger.info("Bertram", "concat:" + dir);
		File file = FileUtils.fromPath(dir);
		File parentDir = file.getParentFile();
		File outDir;
		if (parentDir != null && !parentDir.getName().equals("Download"))
			outDir = parentDir.getParentFile();
		else
			outDir = parentDir;
		String outPath = outDir.getAbsolutePath() + "/merge.mp4";
		Log.e("Bertram", "outPath:" + outPath);
		long l = 0L;
		ConcatProcessChecker concatProcessChecker = null;
		try {
			// mark the task as merging
			if (!file.isDirectory()) {
				ContentValues values = new ContentValues();
				values.put("mergestatus", Integer.valueOf(2));
				context.getContentResolver().update(
						Uri.withAppendedPath(DownloadContract.CONTENT_URI,
								String.valueOf(info.id)), values, null, null);
			}
			// test whether there is other workers
			concatProcessChecker = new ConcatProcessChecker(context);
			int num = concatProcessChecker.countProcesses();
			if (num > 0) {
				Log.w("Bertram", "find concat process " + num);
				// This early return leaves the row as written above and makes no finishMerge call.
				return false;
			}

			// remove outputs of earlier merges
			File oldMp4 = FileUtils.fromPath(outPath);
			if (oldMp4.exists())
				oldMp4.delete();
			// The old flv is looked for in the clip directory's parent, which differs from the mp4
			// output folder when that parent is not named "Download".
			File oldFlv = FileUtils.fromPath(file.getParent() + "/merge.flv");
			if (oldFlv.exists())
				oldFlv.delete();
			// prepare root dir and list files
			File root = FileUtils.fromPath(dir);
			String listFileName = root.getAbsolutePath() + "/list.txt";

			String list[];
			final FileWriter fileWriter;

			// A null list, which File.list returns when the path is not a readable directory, ends
			// the merge without touching the row.
			list = root.list(new MergeFileFilter(this));
			if (list == null) {
				Log.e("Bertram", "null list");
				return false;
			}
			List sortedList = Arrays.asList(list);
			Collections.sort(sortedList, new FileNameComparator(this));
			Logger.debug("Bertram", "start mrege " + dir);

			// save merge task in list.txt
			fileWriter = new FileWriter(listFileName);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			try {
				for (int i = 0; i < sortedList.size(); i++) {
					l += FileUtils.childOf(root, (String) sortedList.get(i)).length();
					bufferedWriter.write("file '" + (String) sortedList.get(i) + "'\n");

				}
				bufferedWriter.flush();
			} finally {
				bufferedWriter.close();
				fileWriter.close();
			}
			long availableSpace = DownloadUtils.getAvailableSpace(outPath);
			if (availableSpace < l) {
				Logger.warn("Bertram",
						"not enough space to merge, available space " + availableSpace + ", needs " + l);
				// Code 333 makes finishMerge delete the output but leave mergestatus as it was.
				finishMerge(333, outPath, info, false);
				return false;
			}
			// From here l is in kilobytes: three 800 MB clips are 2,516,582,400 bytes, which gives
			// 2,457,600 KB, above the limit, so the output becomes merge.flv.
			if (l != 0)
				l = l / 1024L;
			// outputs above about 2 GB are written as flv
			if (l > 2000000L) {
				File outFile = FileUtils.fromPath(outPath);
				outPath = outFile.getParent() + "/merge.flv";
				Logger.debug("Bertram", "new output path: " + outPath);
			}
		} catch (Exception exception1) {
			// a failed step fails the merge, so no incomplete list is joined
			finishMerge(1, outPath, info, false);
			return false;
		}
		boolean setting = false;
		SettingsManager settingsManager = SettingsManager.getInstance();
		// The "setting_merge_delete" setting goes both to the merge run and to MergeCallback, and
		// finishMerge uses it to reset the row's progress when a merge fails.
		setting = settingsManager.getBoolean("setting_merge_delete", false);
		try {
			String dirWithSep = dir + File.separator;
			concatProcessChecker.run(
					dirWithSep, outPath, setting,
					new MergeCallback(this, outPath, info, setting),
					l);
		} catch (Exception exception2) {
			Logger.error("Bertram", "merge error ", exception2);
			finishMerge(1, outPath, info, setting);
		}
		// info.finish() runs after the merge runs or fails, and true is returned either way.
		info.finish();
		return true;
	}

	/**
	 * Entry point for a successful merge; passes state 0 with the output path to finishMerge.
	 */
	static void onMergeSuccess(FileDownloadManager manager, String path, DownloadInfo info, boolean delete) {
		manager.finishMerge(0, path, info, delete);
	}

	/**
	 * state 0 means success; any other value is a failure code, where 6 sets mergestatus 3, 333
	 * leaves it alone and the rest set it to 1.
	 */
	private void finishMerge(int state, String path, DownloadInfo info,
			boolean delete) {
		ContentValues values = new ContentValues();
		if (state == 0) {
			String dir = info.path;
			File file = FileUtils.fromPath(path);
			String newdir = info.path + ".mp4";
			int i = 1;
			boolean renamed = false;
			// find a free name, trying at most 49 candidates
			while (i < 50) {
				File newDirFile = FileUtils.fromPath(newdir);
				int j = i + 1;
				if (!newDirFile.exists()) {
					renamed = file.renameTo(FileUtils.fromPath(newdir));
					if (renamed)
						break;
				}
				newdir = info.path + "_" + j + ".mp4";
				i = j;
			}
			if (renamed) {
				info.path = newdir;
				info.mergeStatus = 2;
				values.put("mergestatus",
						Integer.valueOf(info.mergeStatus));
				values.put("path", newdir);
				context.getContentResolver().update(
						Uri.withAppendedPath(DownloadContract.CONTENT_URI,
								String.valueOf(info.id)), values, null, null);
				File clipDir = FileUtils.fromPath(dir);
				// A ".donotdelete" file keeps the clip directory, which then only gets a ".delete"
				// marker; otherwise the whole directory is removed.
				if (FileUtils.childOf(clipDir, ".donotdelete").exists()) {
					File deleteMarker = FileUtils.childOf(clipDir, ".delete");
					try {
						deleteMarker.createNewFile();
					} catch (IOException ioexception) {
						ioexception.printStackTrace();
					}
				} else {
					DownloadUtils.deleteRecursively(clipDir);
				}
				SharedPreferences sp = context.getSharedPreferences(
						"event", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("mergeSuccess", sp.getInt("mergeSuccess", 0) + 1);
				applyEditor(editor);
				String ms[] = sendMd5(info);
				// The hashes are added to values, which still hold path and mergestatus, and are
				// written by the final update below.
				if (ms != null) {
					values.put("md5", ms[0]);
					values.put("h_md5", ms[1]);
				}
			}
		} else {
			File output = FileUtils.fromPath(path);
			output.delete();
			if (state == 6)
				values.put("mergestatus", Integer.valueOf(3));
			else if (state != 333)
				values.put("mergestatus", Integer.valueOf(1));
			// With the delete setting a failed merge resets the row to status 8 with zeroed clip
			// and byte counters, so the download starts over.
			if (delete) {
				values.put("currentclip", Integer.valueOf(0));
				values.put("status", Integer.valueOf(8));
				values.put("mergestatus", Integer.valueOf(1));
				values.put("currentbytes", Integer.valueOf(0));
				values.put("clipbytes", Integer.valueOf(0));
				values.put("currentclipbytes", Integer.valueOf(0));
			}
			Log.w("Bertram", "merge " + FileUtils.fromPath(info.path).getName()
					+ " failed! code:" + state + "," + delete);
		}
		context.getContentResolver().update(
				Uri.withAppendedPath(DownloadContract.CONTENT_URI, String.valueOf(info.id)), 
				values, null, null);
		// After a success the merging scan runs again, so the next finished row waiting to be
		// merged is picked up.
		if (state == 0)
			scanMerging();
	}

	/**
	 * Computes a partial and a full MD5 of the file at info.path. When both are non-null it posts
	 * them with task details and returns {md5, partialMd5}; otherwise, or on a JSONException, it
	 * returns null and nothing is posted.
	 */
	final String[] sendMd5(DownloadInfo info) {
		String[] hash = null;
		try {
			JSONObject jsonobject = new JSONObject();
			jsonobject.put("st", 0);
			jsonobject.put("url", info.url);
			jsonobject.put("t", info.type);
			jsonobject.put("n", info.name);
			jsonobject.put("x", DeviceInfo.getExtra(context));
			jsonobject.put("def", info.definition);
			jsonobject.put("now", System.currentTimeMillis());
			jsonobject.put("s", FileUtils.fromPath(info.path).length());
			System.currentTimeMillis();
			String partialMd5 = FileMd5.getPartialMd5(info.path);
			String md5 = FileMd5.getMd5(info.path);
			if (md5 != null && partialMd5 != null) {
				System.currentTimeMillis();
				jsonobject.put("m", md5);
				jsonobject.put("hm", partialMd5);
				hash = new String[] { md5, partialMd5 };
				jsonobject.put("src", DeviceInfo.getSource(info.url));
				if (!TextUtils.isEmpty(info.oid))
					jsonobject.put("oid", info.oid);
				jsonobject.put("nt", DownloadUtils.getActiveNetworkType(context));
				ServerClient.getInstance().post("/v1/movie/md5",
						jsonobject.toString());
			} else {
				Logger.info("Bertram", "failed to get md5");
				hash = null;
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			hash = null;
		}
		return hash;
	}

	/**
	 * Blocking HTTP probe. The first page counts only if its body contains a fixed text; the
	 * second page is tried only when the first fails and counts only if its body equals a fixed
	 * page exactly. Returns false if both fail or throw.
	 */
	public static boolean checkNetwork() {
		boolean flag = false;
		HttpClient httpclient = DeviceInfo.newHttpClient();
		HttpGet httpget = new HttpGet("http://wap.baidu.com/");
		HttpResponse response = null;
		String responseBody = null;
		try {
			response = httpclient.execute(httpget);
			responseBody = EntityUtils.toString(response.getEntity());
			if (responseBody != null && responseBody.contains("百度")) {
				flag = true;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		if (!flag) {
			httpget = new HttpGet("http://www.apple.com/library/test/success.html");
			response = null;
			responseBody = null;
			try {
				response = httpclient.execute(httpget);
				responseBody = EntityUtils.toString(response.getEntity());
				if (responseBody != null && "<HTML><HEAD><TITLE>Success</TITLE></HEAD><BODY>Success</BODY></HTML>"
						.equals(responseBody)) {
					flag = true;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}

		}
		return flag;
	}

	/**
	 * Runs on the worker thread. It returns at once with no active network or when the last rescan
	 * was under ten seconds ago: with lastNetCheck at 100000 a call at 105000 is skipped and one
	 * at 110000 runs.
	 */
	static void resumeByNetwork(FileDownloadManager manager) {
		NetworkInfo networkInfo;
		try {
			networkInfo = manager.connectivity.getActiveNetworkInfo();
			if (networkInfo == null)
				return;
		} catch (Exception exception) {
			return;
		}
		long currentMs = System.currentTimeMillis();
		// rescan at most once every ten seconds
		if (currentMs - manager.lastNetCheck >= 10000) {
			manager.lastNetCheck = currentMs;
			int networkType = networkInfo.getType();
			// On Wi-Fi rows with net 1 or 0 match; on any other network only rows with net 1,
			// which allow any network.
			String selection = "( "
					+ (networkType == ConnectivityManager.TYPE_WIFI ? "net=1 OR net=0"
							: "net=1")
					+ ") "
					+ "AND running=1 AND "
					+ "(status=8 OR status=10 OR status=11 OR "
					+ "status=1 OR status=2 OR status=5 OR "
					+ "status=4 OR status=3 OR status=6 OR status=9 )";
			// Rows marked running are enqueued in a first pass, the rest in a second, so running
			// rows reach the scheduler first; each pass goes from last row to first.
			Cursor cursor2 = manager.resolver.query(DownloadContract.CONTENT_URI, null,
					selection, null, null);
			if (cursor2 != null) {
				cursor2.getCount();
				try {
					cursor2.moveToLast();
					while (!cursor2.isBeforeFirst()) {
						DownloadInfo task = new DownloadInfo.RecordReader(cursor2).build(manager.context);
						manager.handleCommand(CMD_ENQUEUE, task);
						cursor2.moveToPrevious();
					}
				} finally {
					cursor2.close();
				}
			}

			selection = "( "
					+ (networkType == ConnectivityManager.TYPE_WIFI ? "net=1 OR net=0"
							: "net=1")
					+ ") "
					+ "AND running != 1 AND "
					+ "(status=8 OR status=10 OR status=11 OR "
					+ "status=1 OR status=2 OR status=5 OR "
					+ "status=4 OR status=3 OR status=6 OR status=9 )";
			cursor2 = manager.resolver.query(DownloadContract.CONTENT_URI,
					null, selection, null, null);
			if (cursor2 != null) {
				cursor2.getCount();
				try {
					for (cursor2.moveToLast(); !cursor2.isBeforeFirst(); cursor2
							.moveToPrevious()) {
						DownloadInfo task = (new DownloadInfo.RecordReader(cursor2))
								.build(manager.context);
						manager.handleCommand(CMD_ENQUEUE, task);
					}
				} finally {
					cursor2.close();
				}
			}
		}
	}

	/**
	 * Enqueues every row with status 1 or 2, from last to first, through the same CMD_ENQUEUE path
	 * as the network rescan.
	 */
	static void rescanRunning(FileDownloadManager manager) {
		Cursor cursor = manager.resolver.query(
				DownloadContract.CONTENT_URI, null,
				"status=1 OR status=2", null, null);
		if (cursor != null)
			try {
				for (cursor.moveToLast(); !cursor.isBeforeFirst(); cursor
						.moveToPrevious())
					manager.handleCommand(CMD_ENQUEUE, new DownloadInfo.RecordReader(
							cursor).build(manager.context));

			} finally {
				cursor.close();
			}
	}

	/**
	 * Queues a rescan of status-1 and status-2 rows on the worker, for callers outside the class.
	 */
	static void requestRescan(FileDownloadManager manager) {
		manager.sendMessage(MSG_RESCAN_RUNNING, 0, null, false);
	}

	/**
	 * back true puts the message at the front of the queue, ahead of pending work; once stopped,
	 * the message is built but never sent.
	 */
	private void sendMessage(int messageid, int arg1, Object msgobj,
			boolean back) {
		Message msg = workerHandler.obtainMessage();
		msg.what = messageid;
		msg.obj = msgobj;
		msg.arg1 = arg1;
		msg.arg2 = 0;
		if (!stopped) {
			if (back)
				workerHandler.sendMessageAtFrontOfQueue(msg);
			else
				workerHandler.sendMessage(msg);
		}
	}

	/**
	 * Asks for a network rescan three seconds later; resumeByNetwork may still skip it if the last
	 * rescan was under ten seconds ago.
	 */
	static void scheduleNetworkCheck(FileDownloadManager manager) {
		Message msg = new Message();
		msg.what = MSG_CHECK_NETWORK;
		msg.obj = null;
		msg.arg1 = 0;
		msg.arg2 = 0;
		if (!manager.stopped) {
			manager.workerHandler.sendMessageDelayed(msg, 3000L);
		}
	}

	/**
	 * Runs on the caller's thread. A null or invalid task returns false and nothing is queued or
	 * counted; otherwise the alias, if set, replaces the title, and the task is queued as
	 * CMD_ADD_TASK, counted and reported.
	 */
	private boolean addTask(DownloadTask downloadtask) {
		boolean flag = true;
		if (downloadtask == null || !downloadtask.isValid()) {
			flag = false;
		} else {
			String title = downloadtask.title;
			if (downloadtask.alias != null)
				title = downloadtask.alias;
			// strip the episode suffix from the title
			Matcher matched = EPISODE_PATTERN.matcher(title);
			// The title is cut at the first place the matched text appears and trimmed, so
			// everything from the episode marker on is dropped.
			if (matched.find()) {
				String episode = matched.group(1);
				if (episode != null)
					title = title.substring(0, title.indexOf(episode)).trim();
			}
			downloadtask.setTitle(title);
			sendMessage(MSG_COMMAND, CMD_ADD_TASK, downloadtask, false);
			SharedPreferences sp = context
					.getSharedPreferences("event", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp
					.edit();
			editor.putInt("newTask", sp.getInt("newTask", 0) + 1);
			applyEditor(editor);
			JSONObject json = new JSONObject();
			try {
				json.put("now", System.currentTimeMillis());
				JSONObject entry = new JSONObject();
				entry.put("st", 0);
				entry.put("url", downloadtask.url);
				entry.put("ts", System.currentTimeMillis());
				entry.put("t", downloadtask.title);
				entry.put("n", downloadtask.alias);
				entry.put("def", downloadtask.definition);
				entry.put("src", DeviceInfo.getSource(downloadtask.url));
				entry.put("f", downloadtask.format);
				if (!TextUtils.isEmpty(downloadtask.oid))
					entry.put("oid", downloadtask.oid);
				entry.put("nt", DownloadUtils.getActiveNetworkType(context));
				entry.put("x", DeviceInfo.getExtra(context));
				JSONArray jsonarray = new JSONArray();
				jsonarray.put(entry);
				json.put("dl", jsonarray);
				ServerClient.getInstance().post("/v1/download",
						json.toString());
			} catch (JSONException jsonexception) {
				jsonexception.printStackTrace();
			}

		}
		return flag;
	}

	/**
	 * urgent non-zero sends the message to the front of the worker queue. Types 6, 7 and 12 do not
	 * use the worker, types 8 and 9 ignore urgent, and an unknown type does nothing.
	 */
	public final void dispatch(DmCommand dmcommand) {
		boolean flag;
		if (dmcommand.urgent == 0)
			flag = false;
		else
			flag = true;
		if (1 == dmcommand.type)
			sendMessage(MSG_COMMAND, CMD_PAUSE_TASK, dmcommand, flag);
		else if (dmcommand.type == 0)
			sendMessage(MSG_COMMAND, CMD_START_TASK, dmcommand,
					flag);
		else if (2 == dmcommand.type)
			sendMessage(MSG_COMMAND, CMD_DELETE_ACTIVE, dmcommand, flag);
		else if (3 == dmcommand.type)
			sendMessage(MSG_COMMAND, CMD_DELETE_TASKS, dmcommand,
					flag);
		else if (4 == dmcommand.type)
			sendMessage(MSG_COMMAND, CMD_ALLOW_MOBILE,
					dmcommand, flag);
		else if (5 == dmcommand.type)
			sendMessage(MSG_COMMAND, CMD_WIFI_ONLY,
					dmcommand, flag);
		else if (6 == dmcommand.type)
			addTask(dmcommand.task);
		else if (7 == dmcommand.type)
			scanMerging();
		else if (12 == dmcommand.type)
			scanPending();
		else if (8 == dmcommand.type)
			sendMessage(MSG_CHECK_NETWORK, 0, null,
					false);
		else if (9 == dmcommand.type)
			sendMessage(MSG_SET_LIMIT, dmcommand.arg, null, false);
		else if (10 == dmcommand.type)
			sendMessage(MSG_RESUME_ALL, dmcommand.arg, null, flag);
		else if (11 == dmcommand.type)
			sendMessage(MSG_PAUSE_ALL, dmcommand.arg, null, flag);
		else if (13 == dmcommand.type)
			sendMessage(MSG_COMMAND, CMD_WIFI_ONLY_ALL, dmcommand, flag);
	}

	/**
	 * Above API level 8 the changes are written with apply(), which does not wait; older versions
	 * fall back to commit(), which writes before returning.
	 */
	public static void applyEditor(SharedPreferences.Editor editor) {
		if (android.os.Build.VERSION.SDK_INT > 8) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	// values of the "net" column
	private static final int NET_WIFI_ONLY = 0;
	private static final int NET_ANY = 1;

	// worker message codes
	private static final int MSG_COMMAND = 1;
	private static final int MSG_RESCAN_RUNNING = 2;
	private static final int MSG_CHECK_NETWORK = 3;
	private static final int MSG_RESET_STATUS = 4;
	private static final int MSG_SET_LIMIT = 9;
	private static final int MSG_RESUME_ALL = 10;
	private static final int MSG_PAUSE_ALL = 11;

	// commands carried in arg1 of MSG_COMMAND
	private static final int CMD_ADD_TASK = 0;
	private static final int CMD_PAUSE_TASK = 1;
	private static final int CMD_START_TASK = 2;
	private static final int CMD_DELETE_ACTIVE = 3;
	private static final int CMD_DELETE_TASKS = 4;
	private static final int CMD_ENQUEUE = 5;
	private static final int CMD_ALLOW_MOBILE = 9;
	private static final int CMD_WIFI_ONLY = 10;
	private static final int CMD_WIFI_ONLY_ALL = 11;
}
