/*
 * Exercises VideoPlayerActivity under Robolectric, with TrackPlayer shadowing MediaPlayer.
 * player() builds a VIEW intent for a URI and registers a 60 s MediaInfo for the matching data
 * source, so playback can start. The tests then read fields of the activity and press its overlay
 * buttons. The long test covers a local file from the download list, a parsed web video that is
 * liked and downloaded, and an .m3u playlist served locally. The other tests cover an unreadable
 * address and quality names.
 */
package com.rallero.video.player.video;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.rallero.video.R;
import com.rallero.video.cache.MediaCacheDao;
import com.rallero.video.download.DmCommand;
import com.rallero.video.parser.soku.SokuDetailInfo;
import com.rallero.video.settings.LocaleNames;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video player (J21) started as the lists and the web page start it. The platform player
 * gets one video, one audio pair and one subtitle track, and records the tracks selected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerTest.TrackPlayer.class)
public class VideoPlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Implements(MediaPlayer.class)
	public static class TrackPlayer extends ShadowMediaPlayer {
		/**
		 * selected is static and shared across tests, so the track test clears it before use.
		 */
		static final List<Integer> selected = new ArrayList<Integer>();

		private static MediaPlayer.TrackInfo track(int type, String language) {
			MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_LANGUAGE, language);
			// The MediaPlayer.TrackInfo constructor that takes a type and a MediaFormat is not
			// public API, so it is called through ReflectionHelpers.
			return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
					ClassParameter.from(int.class, type), ClassParameter.from(MediaFormat.class, format));
		}

		@Implementation
		protected MediaPlayer.TrackInfo[] getTrackInfo() {
			// Index 0 is video, indexes 1 and 2 are audio in eng and fra, and index 3 is a
			// timed-text subtitle.
			return new MediaPlayer.TrackInfo[] { track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"),
					track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng"),
					track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "fra"),
					track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "eng") };
		}

		@Implementation
		protected void selectTrack(int index) {
			// Records each requested index instead of switching any track.
			selected.add(index);
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Runs up to 300 passes, each idling the looper and then sleeping 10 ms, about 3 seconds
		// in all.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private static Intent player(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/*");
		intent.setClass(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
		// ShadowMediaPlayer matches on the data source that the activity sets: a file URI is
		// registered by its path, other URIs by their full string. The duration is 60000 ms and
		// the preparation delay is 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri.getScheme().equals("file") ? uri.getPath()
				: uri.toString()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return intent;
	}

	private int drawable(View button) {
		// Reports the drawable resource that the button image was created from, so state changes
		// show up as resource ids.
		return shadowOf(((android.widget.ImageView) button).getDrawable()).getCreatedFromResId();
	}

	private void chooseTrack(View button, int item) {
		button.performClick();
		// The button shows a choice dialog, and clicking an item must also dismiss it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(item);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void playsAListVideoWithItsControlsAndAWebVideoToLikeAndDownload() throws Exception {
		TrackPlayer.selected.clear();
		// as DownloadFragment.playVideo starts it
		File file = new File(tmp.newFolder("Show"), "Show 01.mp4");
		assertTrue(file.createNewFile());
		Intent intent = player(Uri.fromFile(file));
		intent.putExtra("position", 1700000000000L);
		intent.putExtra("id", 7L);
		intent.putExtra("fromDown", true);
		intent.putExtra("folderId", "Show");
		intent.putExtra("isFolder", false);
		intent.putExtra("dir", file.getParent());
		intent.putExtra("albumTitle", "Show");
		intent.putExtra("from", "downMgr");
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The title is the file name without its extension.
		assertEquals("Show 01", activity.titleView.getText().toString());
		assertTrue(activity.mediaPlayer.isPlaying());

		View play = activity.findViewById(R.id.player_overlay_play);
		play.performClick();
		assertFalse(activity.mediaPlayer.isPlaying());
		// While paused, the play button shows the play icon.
		assertEquals(R.drawable.cache_player_tab_play_normal, drawable(play));
		play.performClick();
		assertTrue(activity.mediaPlayer.isPlaying());

		View lock = activity.findViewById(R.id.lock_overlay_button);
		lock.performClick();
		// Locking hides the top, bottom and controls panels. Until unlocked, another overlay
		// button only raises the locked toast.
		assertEquals(View.GONE, activity.topPanel.getVisibility());
		assertEquals(View.GONE, activity.bottomPanel.getVisibility());
		assertEquals(View.GONE, activity.controlsLayout.getVisibility());
		activity.findViewById(R.id.player_overlay_adv_function).performClick();
		assertEquals(app.getString(R.string.player_locked_toast), ShadowToast.getTextOfLatestToast());
		lock.performClick();
		assertEquals(View.VISIBLE, activity.topPanel.getVisibility());
		assertEquals(View.VISIBLE, activity.bottomPanel.getVisibility());
		assertEquals(View.VISIBLE, activity.controlsLayout.getVisibility());

		// tracks 1 and 2 are audio, 3 a subtitle
		chooseTrack(activity.findViewById(R.id.player_overlay_audio), 1);
		chooseTrack(activity.findViewById(R.id.player_overlay_subtitle), 1);
		// Item 1 of the audio chooser selected track 2 (fra), and item 1 of the subtitle chooser
		// selected track 3, in that order.
		assertEquals(List.of(2, 3), TrackPlayer.selected);

		MediaCacheDao dao = MediaCacheDao.getInstance(app);
		assertEquals(View.VISIBLE, activity.favoriteButton.getVisibility());
		// Favoriting stores a cache record keyed by the file URI string, with the album title. The
		// icon changes asynchronously, hence the waitFor, and a second click removes the record.
		activity.favoriteButton.performClick();
		waitFor(() -> drawable(activity.favoriteButton) == R.drawable.cache_player_tab_favorite_selected);
		assertEquals("Show", dao.findByUrl(Uri.fromFile(file).toString()).getTitle());
		activity.favoriteButton.performClick();
		waitFor(() -> drawable(activity.favoriteButton) == R.drawable.cache_player_tab_favorite);
		assertNull(dao.findByUrl(Uri.fromFile(file).toString()));

		// as WebViewFragment / MovieDetailActivity start it: parsed first, liked, downloaded
		SokuDetailInfo album = new SokuDetailInfo();
		// The album detail carries albumId a1, and the like status is stored under that id.
		album.albumId = "a1";
		intent = player(Uri.parse("http://127.0.0.1:9/ep1.mp4"));
		intent.putExtra("albumTitle", "Show");
		intent.putExtra("albumDetail", album);
		intent.putExtra("from", "detail");
		VideoPlayerActivity web = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		// A web address is parsed before it plays, so the start of playback is awaited.
		waitFor(() -> web.mediaPlayer.isPlaying());
		assertEquals("Show", web.titleView.getText().toString());
		assertEquals(View.VISIBLE, web.likeButton.getVisibility());
		web.likeButton.performClick();
		waitFor(() -> drawable(web.likeButton) == R.drawable.cache_player_tab_like_selected);
		assertEquals(1, dao.queryStatus("a1"));

		web.findViewById(R.id.player_overlay_down_icon).performClick();
		// The download icon starts a service with a DmCommand of type 6, whose task holds the URL,
		// the album title and definition "0".
		DmCommand cmd = (DmCommand) shadowOf(app).getNextStartedService().getSerializableExtra("command");
		assertEquals(6, cmd.type);
		assertEquals("http://127.0.0.1:9/ep1.mp4", cmd.task.url);
		assertEquals("Show", cmd.task.title);
		assertEquals("0", cmd.task.definition);

		// a playlist (.m3u) served here plays its three clips in turn
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves a playlist of three clip URLs after the #EXTM3U header, on a free port.
		server.createContext("/list.m3u", ex -> {
			byte[] body = "#EXTM3U\nhttp://127.0.0.1:9/c1.mp4\nhttp://127.0.0.1:9/c2.mp4\nhttp://127.0.0.1:9/c3.mp4\n".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			for (int i = 1; i <= 3; i++) {
				// Each clip is registered with the shadow player so that it can be prepared.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:9/c" + i + ".mp4"),
						new ShadowMediaPlayer.MediaInfo(60000, 0));
			}
			intent = player(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u"));
			VideoPlayerActivity list = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
			for (int i = 1; i <= 3; i++) {
				DataSource clip = DataSource.toDataSource("http://127.0.0.1:9/c" + i + ".mp4");
				// Waits until clip i is the playing data source, then fires completion to move on
				// to the next clip.
				waitFor(() -> list.mediaPlayer.isPlaying() && clip.equals(shadowOf(list.mediaPlayer).getDataSource()));
				shadowOf(list.mediaPlayer).invokeCompletionListener();
			}
			// After three clips segmentIndex is 2, the zero-based index of the last clip.
			assertEquals(2, list.segmentIndex);
		} finally {
			// Stopping the server in finally frees its port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void anAddressTheParserCannotReadIsReportedOnce() throws Exception {
		Intent intent = player(Uri.parse("http://127.0.0.1:9/page.html"));
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		waitFor(activity::isFinishing);
		// After finishing, the extra wait and idle give any late second toast time to appear, so
		// the count of one means it was shown once.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.player_not_support_play), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theHighestDefinitionCodeIsNamedOrLeftAsItIs() {
		// Code "9" maps to the definition_9 string, while "10" has no name and is returned
		// unchanged.
		assertEquals(app.getString(R.string.definition_9), LocaleNames.getQualityName(app.getResources(), "9"));
		assertEquals("10", LocaleNames.getQualityName(app.getResources(), "10"));
	}
}
