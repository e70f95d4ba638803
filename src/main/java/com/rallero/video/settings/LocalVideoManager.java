/*
 * Manages locally stored videos through the app's content providers. It plays a media item or
 * download record by sending ACTION_VIEW to VideoPlayerActivity once the file is found to exist,
 * and it deletes or hides items directly or on AsyncTasks. It also scans the configured storage
 * roots for video files and inserts those not already recorded into the local media table. One
 * lazily created instance holds the application context, and the package's tasks reach it through
 * the context field.
 */
package com.rallero.video.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.rallero.video.R;
import com.rallero.video.file.FileUtils;
import com.rallero.video.download.DownloadContract;
import com.rallero.video.download.DownloadUtils;
import com.rallero.video.download.MediaProvider;
import com.rallero.video.media.DownloadListItem;
import com.rallero.video.media.DownloadRecord;
import com.rallero.video.media.MediaItem;
import com.rallero.video.storage.ScanConfig;
import com.rallero.video.storage.StorageInfo;
import com.rallero.video.player.video.VideoPlayerActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.videolan.libvlc.Media;

public final class LocalVideoManager {

	/**
	 * Accepts visible directories whose lowercased path is outside the folder blacklist, and
	 * visible files whose lowercased extension, dot included, is in the video extension set. Under
	 * one fixed video folder path a second extension set is also accepted.
	 */
	private static final class MediaFileFilter implements FileFilter {
		@Override
		public final boolean accept(File file) {
			String name = file.getName();
			if (!file.isHidden()) {
				boolean preResult;
				// A blacklisted directory falls through to the extension test, so it is rejected
				// unless its own name ends in a video extension.
				if (file.isDirectory()
						&& !Media.FOLDER_BLACKLIST.contains(file.getPath()
								.toLowerCase(Locale.ENGLISH))) {
					preResult = true;
				} else {
					String fileName = name.toLowerCase(Locale.ENGLISH);
					int dotPosition = fileName.lastIndexOf(".");
					if (dotPosition != -1) {
						// The extension keeps its dot and starts at the last one, so
						// "Clip.Part.MP4" yields ".mp4"; a name with no dot is rejected.
						String extension = fileName.substring(dotPosition);
						preResult = Media.VIDEO_EXTENSIONS
								.contains(extension);
					} else {
						preResult = false;
					}
				}
				// Inside that folder the second set only widens the match, because preResult is
				// kept and ORed in.
				if (file.getPath().contains("/wandoujia/video")) {
					String fileName = file.getName()
							.toLowerCase(Locale.ENGLISH);
					int dotPosition = fileName.lastIndexOf(".");
					if (dotPosition != -1) {
						String extension = fileName.substring(dotPosition);
						return preResult
								|| Media.VIDEO_EXTENSIONS_OTHER
										.contains(extension);
					}
				}
				return preResult;
			}
			// Hidden files and folders are never accepted, so hidden subtrees are never scanned.
			return false;
		}
	}

	/**
	 * Created by the first getInstance call; contexts passed on later calls are ignored.
	 */
	private static LocalVideoManager instance;
	/**
	 * Application context, so the singleton never holds an activity; the package's async tasks
	 * read it directly.
	 */
	Context context;

	private LocalVideoManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized LocalVideoManager getInstance(Context context) {
		if (instance == null)
			instance = new LocalVideoManager(context);

		return instance;
	}

	/**
	 * Resolves the file from either a media item or a download record, and returns after a toast
	 * when it is missing. "from" is set to "personal" only for playable media items and completed
	 * records.
	 */
	public final void playVideo(DownloadListItem downloadItem) {
		File file;

		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required because the activity is started from the application context rather
		// than from an activity.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (downloadItem.isMediaType()) {
			MediaItem item = downloadItem.getMediaItem();
			if (item.isPlayable()) {
				newIntent.putExtra("from", "personal");
				// A personal file carries the ".omni" suffix that its row's url leaves out.
				MediaItem omni = new MediaItem();
				omni.setUrl(item.getUrl() + ".omni");
				// Only the url is carried into the new item, which is enough for the existence
				// check and the file lookup below.
				item = omni;
			}
			if (!checkFileExists(item, true))
				return;

			file = FileUtils.getFile(item.getUrl());
		} else {
			DownloadRecord record = downloadItem.getRecord();
			if (record.isCompleted()) {
				newIntent.putExtra("from", "personal");
			}
			if (!checkItemExists(record, true))
				return;

			file = FileUtils.getFile(record.url);
		}
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.setDataAndType(Uri.fromFile(file), "video/*");
		newIntent.setClass(context, VideoPlayerActivity.class);
		context.startActivity(newIntent);
	}

	/**
	 * Plays a record with a caller-chosen "from" extra; when the file is missing it only shows a
	 * toast.
	 */
	public final void playItem(DownloadRecord record, String from) {
		if (checkItemExists(record, true)) {
			File file = FileUtils.getFile(record.url);
			Intent newIntent = new Intent(Intent.ACTION_VIEW);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.putExtra("from", from);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.setDataAndType(Uri.fromFile(file), "video/*");
			newIntent.setClass(context, VideoPlayerActivity.class);
			context.startActivity(newIntent);
		}
	}

	/**
	 * True only when the item has a url and a file exists there; otherwise false, with a long
	 * toast if shouldToast is set.
	 */
	public final boolean checkFileExists(MediaItem item, boolean shouldToast) {
		if (item.getUrl() == null) {
			if (shouldToast) {
				Toast.makeText(context, R.string.file_nonexist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			if (FileUtils.getFile(item.getUrl()).exists())
				return true;

			if (shouldToast) {
				Toast.makeText(context, R.string.file_nonexist,
						Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	/**
	 * Same check for a record, except that an empty url also counts as missing.
	 */
	public final boolean checkItemExists(DownloadRecord record,
			boolean shouldToast) {
		if (TextUtils.isEmpty(record.url)) {
			if (shouldToast) {
				Toast.makeText(context, R.string.file_nonexist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			if (FileUtils.getFile(record.url).exists())
				return true;

			if (shouldToast) {
				Toast.makeText(context, R.string.file_nonexist,
						Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	/**
	 * For playable items ".omni" is appended to the caller's own item before the lookup. The file
	 * is removed only when it exists and deleteFile is set, but the local row with the item's id
	 * is deleted for every non-null item.
	 */
	public final void deleteVideo(MediaItem mediaItem, boolean deleteFile) {
		if (mediaItem != null) {
			if (mediaItem.isPlayable()) {
				mediaItem.setUrl(mediaItem.getUrl() + ".omni");
			}
			File file = FileUtils.getFile(mediaItem.getUrl());
			if (file.exists() && deleteFile) {
				file.delete();
				// If the parent dir is empty, delete the dir.
				File parentFile = file.getParentFile();
				// Checked right after the delete, so a folder left empty by this video is removed
				// as well.
				if (parentFile.list().length == 0) {
					DownloadUtils.deleteRecursively(file.getParentFile());
				}
			}
			ContentResolver contentResolver = context.getContentResolver();
			// The id goes in as a string argument, for example 42 becomes "42" for "_id=?".
			String[] params = { mediaItem.getId() + "" };
			contentResolver.delete(MediaProvider.mediaLocalUri, "_id=?", params);
		}
	}

	public final void deleteVideoAsync(MediaItem mediaItem, boolean deleteFile) {
		new DeleteVideoTask(this, mediaItem, deleteFile).execute(new Void[0]);
	}

	/**
	 * Sets fileflag to 2 on the local row with this id and leaves the file on disk.
	 */
	public final void markAsHidden(long id) {
		ContentValues cv = new ContentValues();
		cv.put("fileflag", 2);
		ContentResolver cr = context.getContentResolver();
		cr.update(MediaProvider.mediaLocalUri, cv, "_id=?",
				new String[] { String.valueOf(id) });
	}

	public final void hideVideos(HashSet ids) {
		new HideVideosTask(this, ids).execute(new Void[0]);
	}

	/**
	 * Walks the scan roots depth-first to collect video files, then inserts each file that is not
	 * already in the download table into the local media table. Returns the number of insert calls
	 * made.
	 */
	public final int scanLocalVideos() {
		int insertedCount = 0;
		Stack dirsToScan = new Stack();
		// Canonical paths already listed, so a folder reached twice through a link or through
		// overlapping roots is listed only once.
		HashSet addedDirs = new HashSet();
		List rootList = new ArrayList();
		Iterator iterator = ScanConfig.getInstance().getScanDirs().iterator();
		while (iterator.hasNext()) {
			StorageInfo.ScanEntry entry = (StorageInfo.ScanEntry) iterator
					.next();
			File file = FileUtils.getFile(entry.path);
			if (file.exists()) {
				rootList.add(file);
			}
		}
		// Roots are pushed in order, so the last root is popped and walked first.
		dirsToScan.addAll(rootList);
		MediaFileFilter mediaFileFilter = new MediaFileFilter();
		ArrayList fileEntries = new ArrayList();
		try {
			while (!dirsToScan.isEmpty()) {
				File dir = (File) dirsToScan.pop();
				String dirPath = dir.getAbsolutePath();
				// Path filters skip system pseudo-filesystems, app data, and many app folders that
				// hold images, logs, caches or news data. A cache path still passes when it
				// mentions video, and a few app folders pass only below a named subfolder.
				if (!dirPath.startsWith("/proc/") && !dirPath.startsWith("/sys/") && !dirPath.contains("image")
						&& !dirPath.toLowerCase(Locale.ENGLISH).contains("/android/data") // Ignore the "/Android/data" folder
						&& !dirPath.contains("gameloft") && !dirPath.contains("img") && !dirPath.contains("org.vv.menu.fish") && !dirPath.contains("error")
						&& !dirPath.endsWith("log") // Ignore log folders
						// Ignore QQ photo and avatar folders.
						&& !dirPath.endsWith("avatar") && !dirPath.contains("avater")
						&& !dirPath.contains("sina/weibo")
						&& !dirPath.contains("/tencent/micromsg")
						&& !dirPath.contains("/tencent/com/tencent")
						&& !dirPath.contains("/tencent/mobileqq")
						&& !dirPath.contains("/tencentnews/data")
						&& !dirPath.contains("/sina/news") // Sina news
						&& !dirPath.contains("/baidu_music/lyric")
						&& !dirPath.contains("/meilishuo")
						&& !dirPath.contains("/cctvnews")
						&& !(dirPath.contains("tmp") && dirPath
								.contains("pic"))
						&& !dirPath.contains("/tuniu/tuniupic") // For tuniu
						&& (!dirPath.contains("/baiduwenku/download/") || dirPath
								.contains("original"))
						&& (!dirPath.contains("/Tencent/") || dirPath
								.contains("QQfile_recv"))
						&& !dirPath.contains("com.sohu.sohuvideo/home")
						&& !dirPath.contains("com.sohu.sohuvideo/firstpage")
						&& !dirPath.contains("youku/offlinedata")
						&& (!dirPath.contains("cache") || dirPath.contains("video"))) {

					boolean allowAdd = true;

					// Skip folders nested below the app's own download folder.
					boolean notVideoFolder = !TextUtils.isEmpty(dirPath)
							&& dirPath.contains("/RalleRo/Download")
							&& !dirPath.endsWith("/RalleRo/Download")
							&& !dirPath.substring(0,
									dirPath.lastIndexOf("/")).endsWith(
									"/RalleRo/Download");

					// Only a "/RalleRo/Download" folder and its direct children pass.
					// "/sdcard/RalleRo/Download" and "/sdcard/RalleRo/Download/a" are scanned,
					// while ".../Download/a/b" is not.
					if (notVideoFolder) {
						allowAdd = false;
					}
					// Device nodes under /dev/ are never listed.
					if (dirPath.startsWith("/dev/")) {
						allowAdd = false;
					}
					if (allowAdd) {
						try {
							// Dedup uses the canonical path when it resolves; on IOException the
							// absolute path is kept.
							dirPath = dir.getCanonicalPath();
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (!addedDirs.contains(dirPath)) {
							addedDirs.add(dirPath);
							try {
								// listFiles returns null for a folder it cannot read, and any
								// exception while listing skips just that folder.
								File entryFiles[] = dir
										.listFiles(mediaFileFilter);
								if (entryFiles != null) {
									for (File entryFile : entryFiles) {
										if (entryFile.isFile())
											fileEntries.add(entryFile);
										else if (entryFile.isDirectory()) {
											dirsToScan.push(entryFile);
										}
									}
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
			// Second pass: each file has its own try block, so a failing file does not stop the
			// rest.
			iterator = fileEntries.iterator();
			while (iterator.hasNext()) {
				File entryFile = (File) iterator.next();
				// Avoid scanning a reduplicate file.
				if (!existsInDatabase(entryFile.getPath())) {
					ContentResolver contentResolver = context
							.getContentResolver();
					try {
						ContentValues contentValues = new ContentValues();
						String fileName = entryFile.getName();
						contentValues.put("filesize",
								String.valueOf(entryFile.length()));
						String fileUrl = entryFile.getPath();
						long duration;
						try {
							// Any Throwable from the duration helper leaves 0, which the check
							// below treats as a short video.
							duration = ImageCacheHelper.getDuration(entryFile
									.getPath());
						} catch (Throwable throwable) {
							duration = 0L;
						}
						contentValues.put("filelength", Long.valueOf(duration));
						// A ".omni" file is stored without its 5-character suffix and with
						// fileflag "1". For example "/x/a.mp4.omni" gives url "/x/a.mp4" and title
						// "a.mp4", the url to which playVideo and deleteVideo append ".omni"
						// again.
						if (isOmniFile(entryFile)) {
							fileUrl = fileUrl.substring(0, fileUrl.length() - 5);
							contentValues.put("title", fileName.substring(0,fileName.length() - 5));
							contentValues.put("fileflag", "1");
						} else {
							contentValues.put("title", fileName);
							contentValues.put("fileflag", "0");
						}
						contentValues.put("url", fileUrl);
						// Read again for every file, so a change to the setting takes effect
						// during a scan.
						boolean shouldScanShortVideo = PreferenceManager
								.getDefaultSharedPreferences(context)
								.getBoolean("setting_scan_short_video", false);
						// Videos shorter than half a minute are only kept when short videos are scanned.
						if (duration < 30000L) {
							// Rows with this url are removed first, so a short video that the
							// setting excludes also loses any earlier entry.
							contentResolver.delete(MediaProvider.mediaLocalUri, "url=?", new String[] { fileUrl });
							if (shouldScanShortVideo) {
								contentValues.put("dir",entryFile.getParentFile().getPath());
								contentResolver.insert(MediaProvider.mediaLocalUri, contentValues);
								insertedCount++;
							}
						} else { // Else save to the database.
							contentValues.put("dir", entryFile.getParentFile()
									.getPath());
							contentResolver.insert(MediaProvider.mediaLocalUri,
									contentValues);
							insertedCount++;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Files already in the download table and excluded short videos are not counted.
		return insertedCount;
	}

	/**
	 * Looks in the download table, not the local media table, for a row whose url equals the path.
	 * Returns false for an empty path or when the query throws.
	 */
	private synchronized boolean existsInDatabase(String path) {
		Cursor cursor = null;
		ContentResolver contentResolver = context.getContentResolver();
		if (!TextUtils.isEmpty(path)) {
			try {
				cursor = contentResolver.query(DownloadContract.contentUri,
						null, "url=?", new String[] { path }, null);
				return cursor.moveToFirst();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return false;
	}

	/**
	 * Starts a RenameVideoTask for the item with the given fileflag.
	 */
	public static void runRenameTaskAsync(Context context, MediaItem item,
			String fileflag) {
		new RenameVideoTask(fileflag, context, item).execute(new Void[0]);
	}

	/**
	 * Starts an UpdateVideoTask for the record with the given fileflag.
	 */
	public static void runUpdateTaskAsync(Context context,
			DownloadRecord record, int fileflag) {
		new UpdateVideoTask(fileflag, context, record).execute(new Void[0]);
	}

	public static boolean isOmniFile(File file) {
		// Uses the default locale for lowercasing, so "A.OMNI" matches as well.
		return file.getName().toLowerCase().endsWith(".omni");
	}
}
