/*
 * Seeds favourites straight into the store through MediaCacheDao, then builds the list, history,
 * detail and player activities with Robolectric and checks what they show and store. Loading runs
 * off the main thread, so every check goes through waitFor, which drains the main looper while
 * polling. Two local HttpServer instances serve the album JSON and a thumbnail. Played videos
 * reach the history store through VideoPlayerActivity, and ShadowMediaPlayer gets media info
 * registered for each source first.
 */
package com.rallero.video.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.cache.CacheItem;
import com.rallero.video.cache.MediaCacheDao;
import com.rallero.video.parser.soku.SokuDetailInfo;
import com.rallero.video.parser.soku.SokuPlayAddressEntity;
import com.rallero.video.parser.soku.SokuPlayUrlEntity;
import com.rallero.video.parser.soku.SourceSiteEntity;
import com.rallero.video.player.video.VideoPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Favourites (J17), history (J18) and the album detail screen (J22) over MediaProvider's store.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The dao is taken for this test's application and reads the same store the activities use.
	 */
	private final MediaCacheDao dao = MediaCacheDao.getInstance(app);

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of idle plus a 10 ms sleep gives about 5 s. The final assertion turns a
		// timeout into a test failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Builds an album with one source site and three episodes. The detail test uses it to check
	 * ordering and the stored play addresses.
	 */
	private static SokuDetailInfo album(String id, String name) {
		SokuDetailInfo info = new SokuDetailInfo();
		info.albumId = id;
		info.setName(name);
		info.sourceType = "电视剧";
		SokuPlayAddressEntity source = new SokuPlayAddressEntity();
		SourceSiteEntity site = new SourceSiteEntity();
		site.sourceSite = "Site A";
		source.setSourceSite(site);
		ArrayList<SokuPlayUrlEntity> episodes = new ArrayList<SokuPlayUrlEntity>();
		// Episodes are added in order 3, 2, 1, so the screen has to reorder them for the detail
		// test's first-episode-first check.
		for (int i = 3; i >= 1; i--) {
			episodes.add(new SokuPlayUrlEntity(0, "", String.valueOf(i), "http://127.0.0.1:1/ep" + i + ".mp4"));
		}
		source.setPlayUrls(episodes);
		info.playAddress = new ArrayList<SokuPlayAddressEntity>();
		info.playAddress.add(source);
		return info;
	}

	private CacheItem favourite(String title, String url, SokuDetailInfo detail) {
		CacheItem item = new CacheItem();
		item.setAlbumTitle(title);
		item.setUrl(url);
		item.markFlagged();
		item.setAlbumDetail(detail);
		// markFlagged before save stores the item as a favourite, which is what the collect list
		// shows.
		dao.save(item);
		return item;
	}

	private static int row(CollectActivity activity, String title) {
		for (int i = 0; i < activity.adapter.getCount(); i++) {
			if (title.equals(((CacheItem) activity.adapter.getItem(i)).getTitle())) {
				return i;
			}
		}
		// A missing title fails the test with that title as the message, instead of producing an
		// index of -1.
		throw new AssertionError(title);
	}

	private static void tap(ListView list, int position) {
		// The row view comes from the adapter, so the click handler gets a real view; the id
		// passed equals the position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void collectListOpensAndDeletesFavourites() throws Exception {
		favourite("Album", null, album("a1", "Album"));
		favourite("Page", "http://127.0.0.1:1/page.html", null);
		favourite("Third", "http://127.0.0.1:1/third.html", null);
		ActivityController<CollectActivity> controller = Robolectric.buildActivity(CollectActivity.class).setup();
		final CollectActivity activity = controller.get();
		// The list fills in asynchronously, so the test waits for all three favourites before
		// tapping.
		waitFor(() -> activity.adapter.getCount() == 3);
		ListView list = (ListView) activity.findViewById(R.id.collect_list);

		// The album item opens the detail screen with its albumId, and the page item opens the web
		// view with its url.
		tap(list, row(activity, "Album"));
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("a1", detail.getStringExtra("albumId"));
		tap(list, row(activity, "Page"));
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:1/page.html", web.getStringExtra("url"));

		// A cancelled selection removes nothing.
		activity.findViewById(R.id.more).performClick();
		// After more, taps select rows instead of opening them; cancel then leaves all three items
		// in the store.
		tap(list, row(activity, "Page"));
		activity.findViewById(R.id.cancel).performClick();
		assertEquals(3, dao.queryAll().size());

		activity.findViewById(R.id.more).performClick();
		tap(list, row(activity, "Album"));
		tap(list, row(activity, "Page"));
		TextView delete = (TextView) activity.findViewById(R.id.multi_transfer);
		// The label counts the selection, so two taps give "Delete (2)".
		assertEquals("Delete (2)", delete.getText().toString());
		delete.performClick();
		// The delete runs in the background, so the test waits for the list, then checks that the
		// store holds only "Third".
		waitFor(() -> activity.adapter.getCount() == 1);
		assertEquals(1, dao.queryAll().size());
		assertEquals("Third", dao.queryAll().get(0).getTitle());
		// Leaving the screen ends its loader threads.
		controller.destroy();
		// scheduler is private, so it is read by reflection to check that destroy shut it down.
		assertTrue(((ExecutorService) ReflectionHelpers.getField(activity, "scheduler")).isShutdown());
	}

	/** Plays the intent's video in the player until its button shows it playing. */
	private static void play(Intent intent) throws InterruptedException {
		Uri uri = intent.getData();
		// Media info is looked up by data source, so a file URI is registered by its path and any
		// other URI by its full string, each with a duration of 60 s.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		final ImageView button = (ImageView) Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get()
				.findViewById(R.id.player_overlay_play);
		// Playback counts as started once the play button shows the pause drawable.
		waitFor(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.cache_player_tab_pause_normal);
	}

	@Test
	public void historyListsPlayedVideosLastFirstAndPlaysThemAgain() throws Exception {
		Intent local = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getFilesDir(), "Show 01.mp4")), app,
				VideoPlayerActivity.class);
		// The local file plays twice with the clip in between. The history still lists two rows
		// with the local file first, and the favourite "Fav" is not listed.
		play(local);
		play(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/clip.mp4"), app, VideoPlayerActivity.class)
				.putExtra("albumTitle", "Clip"));
		play(local);
		favourite("Fav", "http://127.0.0.1:1/fav.html", null);
		MediaHistoryActivity activity = Robolectric.buildActivity(MediaHistoryActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title);
		// The title is the file name without its extension: "Show 01.mp4" becomes "Show 01".
		assertEquals("Show 01", first.getText().toString());

		// Row 1 is the clip. Replaying it keeps both the data URL and the albumTitle extra.
		tap(list, 1);
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://127.0.0.1:9/clip.mp4", again.getDataString());
		assertEquals("Clip", again.getStringExtra("albumTitle"));
		play(again);
	}

	@Test
	public void detailShowsAlbumAndStoresCollectAndLike() throws Exception {
		favourite("Album", null, album("a1", "Album"));
		Intent intent = new Intent(app, MovieDetailActivity.class).putExtra("albumId", "a1").putExtra("title", "Album");
		MovieDetailActivity activity = Robolectric.buildActivity(MovieDetailActivity.class, intent).setup().get();
		final GridView grid = (GridView) activity.findViewById(R.id.gridView);
		// The detail loads asynchronously from the seeded favourite, which has three episodes.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals("Album", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals("Site A", ((TextView) activity.findViewById(R.id.source_site)).getText().toString());
		// A series is shown first episode first.
		assertEquals("01", ((SokuPlayUrlEntity) grid.getAdapter().getItem(0)).getOrder());

		// The album is already a favourite, so the first click removes it from the store and the
		// second click saves it again.
		activity.findViewById(R.id.collect_icon).performClick();
		waitFor(() -> dao.findByAlbumId("a1") == null);
		activity.findViewById(R.id.collect_icon).performClick();
		waitFor(() -> dao.findByAlbumId("a1") != null);
		// The detail kept in the store still holds the sources and episodes.
		assertEquals(3, dao.findByAlbumId("a1").getDetailInfo().playAddress.get(0).getPlayUrls().size());

		// A like sets the stored status to 1, and a dislike sets it back to 0.
		activity.findViewById(R.id.support_body).performClick();
		waitFor(() -> dao.queryStatus("a1") == 1);
		activity.findViewById(R.id.unsupport_body).performClick();
		waitFor(() -> dao.queryStatus("a1") == 0);
		// The dislike unmarks the like icon.
		ImageView like = (ImageView) activity.findViewById(R.id.support);
		waitFor(() -> shadowOf(like.getDrawable()).getCreatedFromResId() == R.drawable.cache_common_like);

		// An album the store does not know is fetched from the album address; with nothing served, its title alone.
		JSONObject served = new JSONObject().put("name", "Served").put("albumId", "b1").put("needMoney", "0")
				.put("actors", new JSONArray()).put("alias", new JSONArray()).put("directors", new JSONArray())
				.put("playAddress", new JSONArray("[{total:'2',sourceSite:'Site B',supportpf:'',extraUrls:[],trailerUrls:[],playUrls:["
						+ "{name:'',order:'1',itemcode:'',videoType:'',url:'http://127.0.0.1:1/b1.mp4'},"
						+ "{name:'',order:'2',itemcode:'',videoType:'',url:'http://127.0.0.1:1/b2.mp4'}]}]"));
		// The rest of the listed fields are sent as empty strings, so the served object carries
		// all of them.
		for (String key : "channel desc playtimes picUrl playlistCount playUrl area shortDesc categories totalNum commentCount tvStation thumbnail transitionUrl released score sourceId sourceType".split(" ")) {
			served.put(key, "");
		}
		// The album object is sent under the sokuAlbum key.
		final byte[] body = new JSONObject().put("sokuAlbum", served).toString().getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/album.json", exchange -> {
			// Only the query albumId=b1 gets 200; any other query gets 404 with the same body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getQuery().equals("albumId=b1") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// album_url is a prefix, and the id is appended to it: ".../album.json?albumId=" + "b1"
		// matches the server's check.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("album_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/album.json?albumId=").commit();
		MovieDetailActivity fetched = Robolectric.buildActivity(MovieDetailActivity.class,
				new Intent(app, MovieDetailActivity.class).putExtra("albumId", "b1").putExtra("title", "Served")).setup().get();
		final GridView episodes = (GridView) fetched.findViewById(R.id.gridView);
		waitFor(() -> episodes.getAdapter().getCount() == 2);
		assertEquals("Site B", ((TextView) fetched.findViewById(R.id.source_site)).getText().toString());
		// With the server stopped, the next screen for b1 gets no answer. The test expects the
		// intent's title "Alone" and an empty episode grid.
		server.stop(0);
		MovieDetailActivity alone = Robolectric.buildActivity(MovieDetailActivity.class,
				new Intent(app, MovieDetailActivity.class).putExtra("albumId", "b1").putExtra("title", "Alone")).setup().get();
		waitFor(() -> "Alone".equals(((TextView) alone.findViewById(R.id.title)).getText().toString()));
		assertEquals(0, ((GridView) alone.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	@Test
	public void httpThumbnailIsLoadedIntoRow() throws Exception {
		// An 8×8 bitmap is encoded to PNG in memory to serve as the thumbnail body.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		final byte[] body = png.toByteArray();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t.png", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			CacheItem item = new CacheItem();
			item.setAlbumTitle("Pic");
			item.setThumbUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/t.png");
			item.markFlagged();
			dao.save(item);
			final CollectActivity activity = Robolectric.buildActivity(CollectActivity.class).setup().get();
			waitFor(() -> activity.adapter.getCount() == 1);
			final ListView list = (ListView) activity.findViewById(R.id.collect_list);
			final ImageView thumb = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.thumb_img);
			// The row starts without the image; waiting for a BitmapDrawable shows the HTTP
			// download was decoded and set.
			waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
		} finally {
			// The server is stopped even when an assertion fails, so its thread does not outlive
			// the test.
			server.stop(0);
		}
	}
}
