/*
 * Checks the home tab's hot list under Robolectric, once served by a local HTTP server and once
 * from the cache when nothing listens. startHome writes the list URL into the default shared
 * preferences before MainActivity is built, so the fragment reads it on start. waitFor then pumps
 * the main looper while loading finishes in the background. The first test also follows a row
 * click into MovieDetailActivity, and an episode click from there into the player.
 */
package com.rallero.video.fragment;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.activity.MainActivity;
import com.rallero.video.activity.MovieDetailActivity;
import com.rallero.video.hot.HotListCache;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
	private HttpServer server;

	@After
	public void stopServer() {
		// Only the first test starts a server, so the null check covers the cached-list test; a
		// delay of 0 stops it at once.
		if (server != null) server.stop(0);
	}

	/** Starts the app with the hot list at url and returns its home tab. */
	private HomeFragment startHome(String url) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(HotListCache.KEY_URL, url).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// ViewPager fragment adapters tag their pages as android:switcher:<pager id>:<position>,
		// so position 0 is the home tab.
		return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
	}

	/**
	 * Polls up to 500 times with 20 ms sleeps, about 10 seconds in all, and idles the main looper
	 * between checks so that posted callbacks run. Fails the test if done never becomes true.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String firstTitle(HomeFragment home) {
		ListView list = (ListView) home.getView().findViewById(R.id.list);
		// Builds row 0 straight from the adapter, so the check does not depend on the list having
		// laid out its children.
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void showsHotListFromLocalServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String hot = "";
		for (String id : new String[] { "a1", "a2", "a3" }) {
			// Each album has one source with two ordered play URLs on port 1; the test only
			// compares these URLs as strings.
			hot += ",{'_id':'" + id + "','title':'Hot " + id + "','thumb':'','playAddress':[{'sourceSite':'Site A','playUrls':"
					+ "[{'order':'1','url':'http://127.0.0.1:1/" + id + "-1.mp4'},{'order':'2','url':'http://127.0.0.1:1/" + id + "-2.mp4'}]}]}";
		}
		// The JSON is written with single quotes for readability, and those are turned into double
		// quotes here. substring(1) drops the leading comma that the loop put before the first
		// entry.
		final String list = "[" + hot.substring(1).replace('\'', '"') + "]";
		server.createContext("/hot.json", exchange -> {
			byte[] body = list.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		HomeFragment home = startHome("http://127.0.0.1:" + server.getAddress().getPort() + "/hot.json");
		waitFor(() -> home.success);
		assertEquals(3, home.listAdapter.getCount());
		assertEquals("Hot a1", firstTitle(home));
		// The fetched list is also written to the cache, where each entry's _id becomes its
		// albumId.
		assertEquals("a1", HotListCache.getCachedList().get(0).albumId);

		// The second row opens its album with its own episodes, and an episode plays.
		ListView rows = (ListView) home.getView().findViewById(R.id.list);
		rows.getAdapter().getView(1, null, rows).performClick();
		Intent open = shadowOf(home.getActivity()).getNextStartedActivity();
		// Clicking row 1 opens the detail screen for the second album, a2.
		assertEquals("a2", open.getStringExtra("albumId"));
		MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class, open).setup().get();
		GridView grid = (GridView) detail.findViewById(R.id.gridView);
		// The detail screen loads its episodes asynchronously; the two expected entries match the
		// two play URLs of a2.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		grid.performItemClick(null, 0, 0);
		Intent play = shadowOf(detail).getNextStartedActivity();
		assertEquals(".player.video.VideoPlayerActivity", play.getComponent().getShortClassName());
		// Grid item 0 plays the order-1 URL of a2.
		assertEquals("http://127.0.0.1:1/a2-1.mp4", play.getDataString());
	}

	@Test
	public void showsCachedListWhenServerIsDown() throws Exception {
		HotListCache.save(new JSONArray("[{\"_id\":\"c1\",\"title\":\"Cached One\",\"thumb\":\"\"}]"));
		int port;
		// Binds an ephemeral port and closes it again at once, which leaves a port where
		// connections should be refused, so loading fails quickly.
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		HomeFragment home = startHome("http://127.0.0.1:" + port + "/hot.json");
		// isLoading turning false marks the attempt as finished. success stays false, and the list
		// falls back to the entry saved by HotListCache.save above.
		waitFor(() -> !home.isLoading);
		assertFalse(home.success);
		assertEquals("Cached One", firstTitle(home));
	}
}
