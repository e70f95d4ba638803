package com.rallero.video.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.adapter.HotVideoAdapter;
import com.rallero.video.download.PluginProvider;
import com.rallero.video.game.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void addPlugin(Activity activity, String title, int type) {
		ContentValues values = new ContentValues();
		values.put("url", "http://127.0.0.1/" + title + ".apk");
		values.put("title", title);
		values.put("pkg", "com.example." + title);
		values.put("type", type);
		activity.getContentResolver().insert(PluginProvider.pluginUri, values);
	}

	@Test
	public void gameEntryOpensListOfGames() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		addPlugin(host, "chess", 1);
		addPlugin(host, "player", 0);
		HotVideoAdapter adapter = new HotVideoAdapter(host);
		adapter.setData(new ArrayList(), null);
		DownloadManager.getInstance().loadGames(games -> adapter.setGames(games));
		waitFor(() -> adapter.getCount() == 1);

		adapter.getView(0, null, new ListView(host)).performClick();
		Intent next = shadowOf(host).getNextStartedActivity();
		PluginActivity games = Robolectric.buildActivity(PluginActivity.class, next).setup().get();
		ListView list = (ListView) games.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("chess", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.info).getVisibility());
	}
}
