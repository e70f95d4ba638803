package com.rallero.video.fragment;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.activity.MainActivity;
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
		if (server != null) server.stop(0);
	}

	/** Starts the app with the hot list at url and returns its home tab. */
	private HomeFragment startHome(String url) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(HotListCache.KEY_URL, url).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String firstTitle(HomeFragment home) {
		ListView list = (ListView) home.getView().findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void showsHotListFromLocalServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hot.json", exchange -> {
			byte[] body = "[{\"_id\":\"a1\",\"title\":\"Hot One\",\"thumb\":\"\"}]".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		HomeFragment home = startHome("http://127.0.0.1:" + server.getAddress().getPort() + "/hot.json");
		waitFor(() -> home.success);
		assertEquals(1, home.listAdapter.getCount());
		assertEquals("Hot One", firstTitle(home));
		assertEquals("a1", HotListCache.getCachedList().get(0).albumId);
	}

	@Test
	public void showsCachedListWhenServerIsDown() throws Exception {
		HotListCache.save(new JSONArray("[{\"_id\":\"c1\",\"title\":\"Cached One\",\"thumb\":\"\"}]"));
		int port;
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		HomeFragment home = startHome("http://127.0.0.1:" + port + "/hot.json");
		waitFor(() -> !home.isloading);
		assertFalse(home.success);
		assertEquals("Cached One", firstTitle(home));
	}
}
