package com.rallero.video.download;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the queued tasks and runs at most limit of them at once, each on a DownloadThread. A
 * task that ends leaves through remove(), which starts the next queued one.
 */
final class TaskScheduler {
	private final DownloadCallback callback;
	private int limit;
	private final LinkedList<DownloadInfo> pending = new LinkedList<DownloadInfo>();
	private final List<DownloadInfo> active = new ArrayList<DownloadInfo>();

	TaskScheduler(DownloadCallback callback, int limit) {
		this.callback = callback;
		this.limit = limit;
	}

	/** A new parallel-download limit; more tasks start at once when it grew. */
	synchronized void setLimit(int limit) {
		this.limit = limit;
		schedule();
	}

	/** Queues the task (status 8) unless a task with its id is already held. */
	synchronized void enqueue(DownloadInfo info) {
		if (findById(info.id) != null)
			return;
		info.control = 0;
		info.status = 8;
		pending.add(info);
		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(8));
		callback.update(info, values);
		schedule();
	}

	synchronized DownloadInfo findById(long id) {
		for (DownloadInfo info : pending)
			if (info.id == id)
				return info;
		for (DownloadInfo info : active)
			if (info.id == id)
				return info;
		return null;
	}

	synchronized boolean isQueued(long id) {
		return findById(id) != null;
	}

	/** Takes the task out and pauses it; null when no task with this id is held. */
	synchronized DownloadInfo takeById(long id) {
		DownloadInfo info = findById(id);
		if (info != null) {
			pending.remove(info);
			active.remove(info);
			info.pause();
			schedule();
		}
		return info;
	}

	/** Moves a queued task to the front, so it is the next to start. */
	synchronized void retry(long id) {
		for (Iterator<DownloadInfo> it = pending.iterator(); it.hasNext();) {
			DownloadInfo info = it.next();
			if (info.id == id) {
				it.remove();
				pending.addFirst(info);
				schedule();
				return;
			}
		}
	}

	/** Ids of the queued tasks that have not started yet. */
	synchronized List<Long> pendingIds() {
		List<Long> ids = new ArrayList<Long>();
		for (DownloadInfo info : pending)
			ids.add(Long.valueOf(info.id));
		return ids;
	}

	/** Lets go of this very task (a newer task of the same id stays) and starts the next. */
	synchronized void remove(DownloadInfo info) {
		pending.remove(info);
		active.remove(info);
		schedule();
	}

	/** Drops the queue and stops the running threads; their rows keep status 9. */
	synchronized void stop() {
		pending.clear();
		for (DownloadInfo info : active)
			info.stop();
		active.clear();
		limit = 0;
	}

	private void schedule() {
		while (active.size() < limit && !pending.isEmpty()) {
			DownloadInfo info = pending.removeFirst();
			active.add(info);
			info.running = true;
			info.status = 9;
			ContentValues values = new ContentValues();
			values.put("status", Integer.valueOf(9));
			values.put("running", Integer.valueOf(1));
			callback.update(info, values);
			new DownloadThread(info.context, info, callback);
		}
	}
}
