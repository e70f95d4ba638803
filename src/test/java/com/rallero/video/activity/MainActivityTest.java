/*
 * Drives MainActivity under Robolectric and checks what it shows and starts: tabs, the download
 * badge, the top bar and popup menu, back-to-quit, the hidden logo toggle, launch extras, logged
 * server calls and the push setting. Every test launches the screen through start, which drains
 * the main looper so posted work has run before assertions. started pops the next launched
 * activity, and posts counts logged requests. GlobalApp.pluginMode is reset to false after every
 * test so each one begins outside plugin mode.
 */
package com.rallero.video.activity;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.app.GlobalApp;
import com.rallero.video.widget.PagerSlidingTabStrip;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@After
	public void leavePluginMode() {
		GlobalApp.pluginMode = false;
	}

	private MainActivity start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible; idling the main
		// looper afterwards runs the messages those steps posted.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private MainActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	private String started(MainActivity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Returns the launched class relative to the package, such as ".activity.SearchActivity",
		// or null when nothing was started; each call removes the intent it returns, so
		// consecutive calls see consecutive launches.
		return next == null ? null : next.getComponent().getShortClassName();
	}

	@Test
	public void startShowsTabsBadgesAndTip() {
		MainActivity activity = start();
		PagerSlidingTabStrip tabs = activity.findViewById(R.id.tabs);
		assertEquals(2, tabs.getChildCount());
		assertEquals("Home", ((TextView) tabs.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
		assertEquals("Sites", ((TextView) tabs.getChildAt(1).findViewById(R.id.tv_title)).getText().toString());
		assertEquals(View.VISIBLE, tabs.getChildAt(1).findViewById(R.id.new_badge).getVisibility());
		assertNotNull(activity.tipsPopup);

		TextView badge = activity.findViewById(R.id.badge);
		// The download-change broadcast's count drives the badge: 3 shows the text "3", and 0
		// hides the badge with GONE rather than INVISIBLE.
		activity.sendBroadcast(new Intent("com.rallero.video.action.download_change_action").putExtra("count", 3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		activity.sendBroadcast(new Intent("com.rallero.video.action.download_change_action").putExtra("count", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void topBarAndMenuOpenTheirScreens() {
		MainActivity activity = start();
		activity.findViewById(R.id.search).performClick();
		assertEquals(".activity.SearchActivity", started(activity));
		activity.findViewById(R.id.history).performClick();
		assertEquals(".activity.MediaHistoryActivity", started(activity));
		activity.findViewById(R.id.show_download_list).performClick();
		assertEquals(".activity.DownloadActivity", started(activity));

		activity.findViewById(R.id.more).performClick();
		// The menu is a PopupWindow, so its views are reached through the latest popup the
		// application recorded rather than through the activity.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The online config gives no "showGame" and no market app is installed here.
		assertEquals(View.GONE, menu.findViewById(R.id.menu_game).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.rate).getVisibility());
		menu.findViewById(R.id.collect).performClick();
		assertEquals(".activity.CollectActivity", started(activity));
		menu.findViewById(R.id.setting).performClick();
		assertEquals(".activity.PreferenceActivity", started(activity));

		// "showGame" set to "1" in the online config shows the game entry.
		activity.getSharedPreferences("online_config", 0).edit().putString("showGame", "1").commit();
		activity.findViewById(R.id.more).performClick();
		// A second click shows a new popup, and its content is fetched again so the game entry is
		// read after the preference change.
		menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.menu_game).getVisibility());
		menu.findViewById(R.id.menu_game).performClick();
		assertEquals(".activity.PluginActivity", started(activity));
	}

	@Test
	@SuppressWarnings("removal")
	public void backTwiceQuits() {
		MainActivity activity = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press is consumed, leaves the activity running and shows a toast.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(activity.isFinishing());
		assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());

		// The second press calls System.exit(0), which would end the JVM running the tests; a
		// SecurityManager whose checkExit throws turns the exit into an exception carrying its
		// status.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			// Left empty so every other permission check passes while this manager is installed.
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("the second back press ends the process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally so later tests run under the previous manager even if an
			// assertion fails.
			System.setSecurityManager(old);
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tenLogoTapsToggleSkipAd() {
		MainActivity activity = start();
		View logo = activity.findViewById(R.id.logo);
		// Nine taps change nothing; the tenth stores skip_ad as true, and ten more store it back
		// as false.
		for (int i = 0; i < 9; i++) logo.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("skip_ad", false));
		logo.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("skip_ad", false));
		for (int i = 0; i < 10; i++) logo.performClick();
		// The default of true here means a false result can only come from a stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("skip_ad", true));
	}

	@Test
	public void intentExtrasOpenDetailAndWebPage() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// albumId makes the screen start MovieDetailActivity marked as from "push"; check_update
		// starts an update check whose timestamp is written asynchronously.
		intent.putExtra("albumId", "a1").putExtra("check_update", true);
		MainActivity activity = start(intent);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(".activity.MovieDetailActivity", detail.getComponent().getShortClassName());
		assertEquals("a1", detail.getStringExtra("albumId"));
		assertEquals("push", detail.getStringExtra("from"));
		// Polls for up to 50 rounds of 100 ms, about five seconds, until the update check has
		// stored a nonzero last_check time.
		for (int i = 0; i < 50 && activity.getSharedPreferences("update", 0).getLong("last_check", 0) == 0; i++) {
			Thread.sleep(100);
		}
		assertTrue(activity.getSharedPreferences("update", 0).getLong("last_check", 0) > 0);

		// A url extra delivered to the running screen opens WebViewActivity with that url and main
		// set to true.
		activity.onNewIntent(new Intent().putExtra("url", "http://127.0.0.1/page"));
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(".activity.WebViewActivity", web.getComponent().getShortClassName());
		assertEquals("http://127.0.0.1/page", web.getStringExtra("url"));
		assertTrue(web.getBooleanExtra("main", false));
	}

	private int posts(String path) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServerClient")) {
			// The trailing space after the path keeps "/v1/users" from also counting longer paths
			// such as "/v1/users/x".
			if (item.msg.startsWith("POST " + path + " ")) n++;
		}
		return n;
	}

	@Test
	public void registersDeviceOnceAndReportsStart() throws Exception {
		start();
		assertEquals(1, posts("/v1/users"));
		assertEquals(1, posts("/v1/events"));
		String body = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServerClient")) {
			if (item.msg.startsWith("POST /v1/users ")) body = item.msg.substring("POST /v1/users ".length());
		}
		org.json.JSONObject json = new org.json.JSONObject(body);
		assertEquals(1, json.getInt("pId"));
		assertTrue(json.has("imei") && json.has("mac") && json.has("ch") && json.has("vc") && json.has("vn"));
		// A second launch registers nothing new but reports another start, so the users count
		// stays 1 while events reaches 2.
		start();
		assertEquals(1, posts("/v1/users"));
		assertEquals(2, posts("/v1/events"));
	}

	@Test
	public void pushFollowsTheSetting() {
		start();
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("umeng_push", 0).getBoolean("enabled", false));
		// Turning setting_push off and launching again stores enabled as false; reading with a
		// default of true proves the value was stored.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("setting_push", false).commit();
		start();
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("umeng_push", 0).getBoolean("enabled", true));
	}
}
