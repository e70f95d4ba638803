/*
 * Checks the path from the home tab's game card to the games list: plugins are inserted through
 * PluginProvider, the card appears only once the online config sets "showGame" to "1", and
 * clicking it starts PluginActivity, which lists the type-1 plugin alone.
 */
package com.rallero.video.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.download.PluginProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each
		// round so results posted by background loading are applied, then asserts the condition.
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

	/** Starts the app and returns its home tab's list. */
	private static ListView homeList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives the fragment at
		// position 0, the home tab.
		return (ListView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
				.getView().findViewById(R.id.list);
	}

	@Test
	public void gameEntryOpensListOfGames() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		addPlugin(host, "chess", 1);
		addPlugin(host, "player", 0);
		// the home tab shows the game card only with "showGame" set to "1" in the online config
		ListView unset = homeList();
		host.getSharedPreferences("online_config", 0).edit().putString("showGame", "1").commit();
		ListView home = homeList();
		waitFor(() -> home.getAdapter().getCount() == 1);
		// unset was built before the preference was set and is checked only after home has filled,
		// so it had the same time to load.
		assertEquals(0, unset.getAdapter().getCount());

		home.getAdapter().getView(0, null, home).performClick();
		// Robolectric records started activities for the whole application, so the host's shadow
		// also returns the intent the home card started.
		Intent next = shadowOf(host).getNextStartedActivity();
		PluginActivity games = Robolectric.buildActivity(PluginActivity.class, next).setup().get();
		ListView list = (ListView) games.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// The type-0 player plugin is left out, leaving one row.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("chess", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.info).getVisibility());
	}
}
