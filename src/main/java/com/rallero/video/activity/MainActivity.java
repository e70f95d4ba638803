/*
 * Builds the app's home screen: a two-tab pager (home and video sites), a toolbar with search,
 * history, downloads and a popup menu, and a badge showing the number of active downloads.
 * onCreate wires the views, registers a download-count receiver, runs handleIntent, starts
 * background startup work and registers the device with the server once per install. handleIntent
 * also runs for each later intent through onNewIntent, routing album, url and update-check extras
 * to other activities. The badge is set first by BadgeCountTask and then kept current by
 * DownloadCountReceiver. The receiver registered in onCreate is unregistered in onDestroy, so the
 * two must stay paired.
 */
package com.rallero.video.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.meldevik.log.DmLog;
import com.syvelin.user.DmPreferenceHelper;
import com.rallero.video.R;
import com.rallero.video.app.GlobalApp;
import com.rallero.video.download.DmCommand;
import com.rallero.video.download.FileDownloadManager;
import com.rallero.video.fragment.HomeFragment;
import com.rallero.video.fragment.VideoSiteFragment;
import com.rallero.video.lifecycle.LifecycleManager;
import com.rallero.video.parser.common.DeviceInfo;
import com.rallero.video.parser.common.SiteInfo;
import com.rallero.video.player.CrashHandler;
import com.rallero.video.service.DownloadService;
import com.rallero.video.settings.SettingsManager;
import com.rallero.video.settings.StatReporter;
import com.rallero.video.update.UpdateCheckTask;
import com.rallero.video.update.UpdateManager;
import com.rallero.video.widget.PagerSlidingTabStrip;
import com.server.ServerClient;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the toolbar and menu items, and as the site fragment's listener
 * through openWebPage.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, VideoSiteFragment.OnSiteClickListener {
	private TextView titleText;
	private View dividerView;
	private TextView badgeView;
	private View historyView;
	private View searchView;

	View moreButton;
	private PopupWindow menuPopup;
	/**
	 * Non-null only once the favorites tip has been shown; opening history or the menu dismisses
	 * it and clears the setting, so the tip appears until the user acts once.
	 */
	PopupWindow tipsPopup;
	PagerSlidingTabStrip tabStrip;
	private ViewPager pager;
	/**
	 * Creates homeFragment and siteFragment lazily in getItem, so either may still be null when
	 * the page listener runs.
	 */
	PageAdapter pagerAdapter;
	HomeFragment homeFragment;
	VideoSiteFragment siteFragment;
	private ImageView downloadIcon;
	private View logoView;
	private SharedPreferences preferences;
	private Handler handler;
	boolean destroyed;
	/**
	 * Counts logo taps toward the ten-tap toggle and resets to 0 each time the toggle fires.
	 */
	private int logoClickCount = 0;
	private Toast toast;
	private DownloadCountReceiver downloadReceiver;
	/**
	 * Zero means no earlier back press, which onKeyDown checks so the first press never quits.
	 */
	private long lastBackPressTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is installed before any other setup, so exceptions thrown during the rest of
		// onCreate reach it.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		setContentView(R.layout.activity_main);
		Intent intent = getIntent();
		// The presence of this extra marks a launch through the plugin host; the flag is stored in
		// the "runmode" file so other code can read it later.
		if (intent.getParcelableExtra("com.morgoo.droidplugin.OldInfo") != null) {
			GlobalApp.pluginMode = true;
			DmPreferenceHelper.savePreference(getApplicationContext().getSharedPreferences("runmode", Context.MODE_PRIVATE).edit().putBoolean("plugin", true));
		}
		titleText = (TextView) findViewById(R.id.title);
		dividerView = findViewById(R.id.divider);
		titleText.setText("");
		dividerView.setVisibility(View.GONE);

		downloadIcon = (ImageView) findViewById(R.id.show_download_list);
		downloadIcon.setOnClickListener(this);
		badgeView = (TextView) findViewById(R.id.badge);
		moreButton = findViewById(R.id.more);
		moreButton.setOnClickListener(this);

		searchView = findViewById(R.id.search);
		searchView.setOnClickListener(this);
		historyView = findViewById(R.id.history);
		historyView.setOnClickListener(this);
		logoView = findViewById(R.id.logo);
		logoView.setOnClickListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rallero.video.action.download_change_action");
		downloadReceiver = new DownloadCountReceiver(badgeView);
		registerReceiver(downloadReceiver, filter);
		if (SettingsManager.getInstance().getBoolean("main_media_favorites_tips", true)) {
			// Posting to moreButton defers the work until after layout, when getLocationInWindow
			// and getWidth return real values instead of zeros.
			moreButton.post(new Runnable() {
				public final void run() {
					int[] location = new int[2];
					historyView.getLocationInWindow(location);
					View tipView = View.inflate(getApplicationContext(), R.layout.history_favorite_tip, null);
					tipsPopup = new PopupWindow(tipView, -2, -2);
					tipsPopup.setBackgroundDrawable(new PaintDrawable());
					tipsPopup.setFocusable(false);
					// Centres the tip under historyView. For example, with historyView at (600,
					// 40), size 80x80, and a tip 120 wide, x = 600 + 40 - 60 = 580 and y = 80 +
					// (40 - 40) = 80.
					tipsPopup.showAtLocation(historyView, Gravity.NO_GRAVITY, location[0] + (historyView.getWidth() >> 1) - (tipView.getWidth() >> 1), historyView.getHeight() + (location[1] - (historyView.getHeight() >> 1)));
				}
			});
		}

		tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);

		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new PageAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		tabStrip.setViewPager(pager);
		tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Selecting the site tab (index 1) shows its badge, and any other tab hides it.
			// Returning to the home tab also notifies homeFragment if it exists.
			public void onPageSelected(int position) {
				if (position == 1) {
					tabStrip.showBadge(1);
				} else {
					tabStrip.hideBadge(1);
					if (homeFragment != null) {
						homeFragment.onPageSelected();
					}
				}
			}
		});

		// Restores the site-tab badge at startup when the settings say one is pending.
		if (SettingsManager.getInstance().hasSiteBadge()) {
			tabStrip.showBadge(1);
		}

		// Runs after every view is bound, because handleIntent sets the visibility of moreButton,
		// searchView and downloadIcon.
		handleIntent(intent);

		// Fills the badge with the current count of active downloads; the receiver registered
		// above keeps it updated afterwards.
		new BadgeCountTask(getApplicationContext(), badgeView).execute();
		DownloadService.sendCommand(new DmCommand(8, null), getApplicationContext());
		DownloadService.sendCommand(new DmCommand(7, null), getApplicationContext());
		PushAgent pushAgent = PushAgent.getInstance(getApplicationContext());
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		com.umeng.c.a_2.a();
		String qiyiKey = com.umeng.c.a_2.a(getApplicationContext(), "qiyikey");
		Log.i("Morgan", "qy:" + (qiyiKey != null));
		String savedKey = preferences.getString("qiyikey", "");
		// Writes the key only when a value was obtained and it differs from the stored one, which
		// avoids a preference write on each launch.
		if (qiyiKey != null && !qiyiKey.equals(savedKey)) {
			Log.i("Morgan", "save qy");
			DmPreferenceHelper.savePreference(preferences.edit().putString("qiyikey", qiyiKey));
		}
		com.umeng.a.f.a(new OnlineConfigListener(this));
		com.umeng.c.a_2.a().a(getApplicationContext());

		// Push defaults to on when "setting_push" has never been set.
		if (preferences.getBoolean("setting_push", true)) {
			pushAgent.enable();
			Log.i("Morgan", "device_token:" + UmengRegistrar.getRegistrationId(this));
		} else {
			pushAgent.disable();
		}

		PushAgent.getInstance(getApplicationContext()).onAppStart();
		handler = new Handler();
		// Holds back further startup work for five seconds so it does not compete with the first
		// screen draw.
		handler.postDelayed(new DelayedStartupRunnable(this), 5000);

		SharedPreferences activityPreferences = getPreferences(Context.MODE_PRIVATE);
		// Runs once per install: the flag lives in this activity's private preferences and is set
		// once post returns. A JSONException skips the flag, so the next launch tries again.
		if (!activityPreferences.getBoolean("userRegistered", false)) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("imei", DeviceInfo.getImei(getApplicationContext()));
				jsonObject.put("mac", DeviceInfo.getMac(getApplicationContext()));
				jsonObject.put("pId", 1);
				jsonObject.put("ch", DeviceInfo.getChannel(getApplicationContext()));
				jsonObject.put("vc", DeviceInfo.getVersionCode(getApplicationContext()));
				jsonObject.put("vn", DeviceInfo.getVersionName(getApplicationContext()));
				jsonObject.put("osv", Build.VERSION.RELEASE);
				jsonObject.put("ven", Build.BRAND);
				jsonObject.put("md", Build.MODEL);
				ServerClient.getInstance().post("/v1/users", jsonObject.toString());
				SharedPreferences.Editor editor = activityPreferences.edit();
				editor.putBoolean("userRegistered", true);
				commitEditor(editor);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		new StartupTask(this).execute();
		LifecycleManager.getInstance().start();
		new Thread(new StartupRunnable(this)).start();
	}

	/**
	 * apply (available from API 9) writes to disk asynchronously; older platforms fall back to the
	 * blocking commit.
	 */
	public static void commitEditor(SharedPreferences.Editor editor) {
		if (Build.VERSION.SDK_INT > 8) {
			editor.apply();
		} else {
			editor.commit();
		}
	}

	/**
	 * Counts active downloads off the main thread and shows the result in the badge. A count of
	 * zero or less hides the badge.
	 */
	public static final class BadgeCountTask extends AsyncTask {
		private Context context;
		private TextView badgeView;

		protected final Object doInBackground(Object[] params) {
			return FileDownloadManager.countActive(this.context);
		}

		protected final void onPostExecute(Object result) {
			Integer count = (Integer) result;
			super.onPostExecute(count);
			if (count > 0) {
				this.badgeView.setVisibility(View.VISIBLE);
				this.badgeView.setText(String.valueOf(count));
			} else {
				this.badgeView.setVisibility(View.GONE);
			}
		}

		public BadgeCountTask(Context context, TextView badgeView) {
			this.context = context;
			this.badgeView = badgeView;
		}
	}

	/**
	 * Lets an already running instance handle a new launch, such as a push or plugin entry, with
	 * the same routing as onCreate.
	 */
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		boolean needForceCheck = intent.getBooleanExtra("check_update", false);
		String channel = DeviceInfo.getChannel(getApplicationContext());
		// The update check is skipped for this one channel. Any Throwable from starting
		// UpdateCheckTask is swallowed so the screen still opens.
		if (!"w01002".equals(channel)) {
			UpdateManager.getInstance(getApplicationContext()).init();
			try {
				new UpdateCheckTask(this, needForceCheck, null).execute();
			} catch (Throwable throwable) {
			}
		}

		// An album id opens the detail screen with all incoming extras plus a "from" value of
		// "zapya" or "push".
		if (!TextUtils.isEmpty(intent.getStringExtra("albumId"))) {
			Intent detailIntent = new Intent(this, MovieDetailActivity.class);
			// The extra is put on the incoming intent before its extras are copied, so detailIntent
			// carries "from".
			intent.putExtra("from", intent.getBooleanExtra("zapya", false) ? "zapya" : "push");
			detailIntent.putExtras(intent);
			startActivity(detailIntent);
		}

		this.moreButton.setVisibility(View.VISIBLE);
		this.searchView.setVisibility(View.VISIBLE);
		this.downloadIcon.setVisibility(View.VISIBLE);
		boolean fromCover = intent.getBooleanExtra("fromCover", false);
		StatReporter.reportEvent(0, null);
		if (fromCover) {
			com.umeng.a.f.a(getApplicationContext(), "comeFrom", "fromCover");
		} else {
			String comeFrom = "other";
			// Tags the entry source for the stats call: the plugin entry action, the crack action,
			// or "other".
			if ("com.dewmobile.kuaiya.plugin.entry".equals(intent.getAction())) {
				comeFrom = "zapyaPlugin";
			} else if ("com.rallero.video.action.crack".equals(intent.getAction())) {
				comeFrom = "crack";
			}
			com.umeng.a.f.a(getApplicationContext(), "comeFrom", comeFrom);
			String url = intent.getStringExtra("url");
			// A url extra opens the web view with the incoming extras plus "main" set to true.
			if (url != null) {
				Bundle bundle = intent.getExtras();
				bundle.putBoolean("main", true);
				Intent webIntent = new Intent(this, WebViewActivity.class);
				webIntent.putExtras(bundle);
				startActivity(webIntent);
			}
		}
	}

	public void onResume() {
		super.onResume();
		com.umeng.a.f.b(this);
		// Starts a new ResumeThread on every resume, not only the first.
		new ResumeThread(this).start();
	}

	public void onPause() {
		super.onPause();
		com.umeng.a.f.a(this);
	}

	public void onDestroy() {
		super.onDestroy();
		this.destroyed = true;
		// Must match the registerReceiver call in onCreate; without it the receiver would leak
		// with the activity.
		unregisterReceiver(downloadReceiver);
		com.umeng.a.f.c(getApplicationContext());
		LifecycleManager.getInstance().stop();
		DmLog.e("xh", "------omni video  ondestroy-------");
	}

	/**
	 * Routes toolbar and popup-menu clicks by view id. Menu items dismiss the popup first so it
	 * does not stay over the next screen.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.back: {
				startActivity(new Intent(getApplicationContext(), ConversationActivity.class));
				break;
			}
			case R.id.more: {
				this.showMenu();
				break;
			}
			case R.id.logo: {
				// Ten taps on the logo toggle ad skipping
				++this.logoClickCount;
				// Keeps counting until exactly ten taps, then flips "skip_ad" and shows a toast
				// for the new state.
				if (this.logoClickCount != 10) break;
				this.logoClickCount = 0;
				SharedPreferences.Editor editor = this.preferences.edit();
				boolean skipping = this.preferences.getBoolean("skip_ad", false);
				boolean skipAd = !skipping;
				Log.e("Morgan", "skip:" + skipAd);
				editor.putBoolean("skip_ad", skipAd);
				commitEditor(editor);
				Toast skipToast = Toast.makeText(this.getApplicationContext(), skipAd ? "\u5f00\u542f\u8df3\u8fc7\u5e7f\u544a" : "\u5173\u95ed\u8df3\u8fc7\u5e7f\u544a",
						Toast.LENGTH_SHORT);
				skipToast.show();
				break;
			}
			case R.id.search: {
				Intent intent = new Intent(this, SearchActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				overridePendingTransition(0, 0);
				break;
			}
			case R.id.history: {
				startActivity(new Intent(this, MediaHistoryActivity.class));
				if (tipsPopup == null) break;
				tipsPopup.dismiss();
				SettingsManager.getInstance().putBoolean("main_media_favorites_tips", false);
				break;
			}
			case R.id.show_download_list: {
				startActivity(new Intent(this, DownloadActivity.class));
				break;
			}
			case R.id.collect: {
				dismissMenu();
				startActivity(new Intent(this, CollectActivity.class));
				break;
			}
			case R.id.menu_game: {
				dismissMenu();
				Intent pluginIntent = new Intent(this, PluginActivity.class);
				pluginIntent.putExtra("from", "menuList");
				startActivity(pluginIntent);
				break;
			}
			case R.id.rate: {
				dismissMenu();
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
				rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Returns without recording the stat when no installed app handles market links.
				if (!isIntentResolvable(this, rateIntent)) return;
				com.umeng.a.f.a(getApplicationContext(), "clickRateUs", "home");
				startActivity(rateIntent);
				break;
			}
			case R.id.setting: {
				dismissMenu();
				startActivity(new Intent(this, PreferenceActivity.class));
			}
		}
	}

	/**
	 * Opens the web view for a site id. Unknown ids, or sites without a url, are ignored, except
	 * for -100, which always opens.
	 */
	@Override
	public final void openWebPage(int id) {
		SiteInfo info = DeviceInfo.getSite(id);
		if ((info == null || info.url == null) && id != -100) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		bundle.putBoolean("main", true);
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	/**
	 * Shows the overflow menu anchored under moreButton. It dismisses the favorites tip first,
	 * because both popups sit in the same corner.
	 */
	final void showMenu() {
		if (this.tipsPopup != null) {
			this.tipsPopup.dismiss();
			SettingsManager.getInstance().putBoolean("main_media_favorites_tips", false);
		}

		int[] location = new int[2];
		View menuView = View.inflate(getApplicationContext(), R.layout.menu_list, null);
		menuPopup = new PopupWindow(menuView, -2, -2);
		menuPopup.setBackgroundDrawable(new PaintDrawable());
		menuPopup.setFocusable(true);
		menuPopup.setTouchable(true);
		menuPopup.setOutsideTouchable(true);
		View collectItem = menuView.findViewById(R.id.collect);
		View settingItem = menuView.findViewById(R.id.setting);
		View rateItem = menuView.findViewById(R.id.rate);
		View gameItem = menuView.findViewById(R.id.menu_game);
		// Hides the game item unless the value returned for "showGame" is "1"; it is always hidden
		// for that excluded channel.
		if (!"1".equals(com.umeng.a.f.c(this.getApplicationContext(), "showGame")) || "w01002".equals(DeviceInfo.getChannel(this.getApplicationContext()))) {
			gameItem.setVisibility(View.GONE);
		}

		if (GlobalApp.pluginMode) {
			rateItem.setVisibility(View.GONE);
		}
		collectItem.setOnClickListener(this);
		settingItem.setOnClickListener(this);
		rateItem.setOnClickListener(this);
		gameItem.setOnClickListener(this);
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Uses the same market-link check as the rate click, so the rate item is hidden when
		// tapping it would do nothing.
		if (!isIntentResolvable(this, intent)) {
			rateItem.setVisibility(View.GONE);
		}
		moreButton.getLocationInWindow(location);
		// Places the menu at moreButton's left edge, one historyView height below its top, so it
		// drops under the toolbar.
		menuPopup.showAtLocation(this.moreButton, Gravity.NO_GRAVITY, location[0], location[1] + this.historyView.getHeight());
	}

	private void dismissMenu() {
		if (this.menuPopup != null && this.menuPopup.isShowing()) {
			this.menuPopup.dismiss();
		}
	}

	/**
	 * Returns true only when at least one activity matches. Any exception from the package manager
	 * is treated as no match.
	 */
	public static boolean isIntentResolvable(Context context, Intent intent) {
		try {
			if (context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES).size() > 0) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Handles only a plain, non-repeated back press; all other keys go to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !event.isLongPress() && event.getRepeatCount() <= 0) {
			// A second back press within 2.5 s quits; plugin mode quits at once
			if (System.currentTimeMillis() - this.lastBackPressTime < 2500 && this.lastBackPressTime != 0 || GlobalApp.pluginMode) {
				if (this.toast != null) {
					this.toast.cancel();
					this.toast = null;
				}

				StatReporter.reportEvent(1, null);
				this.finish();
				// Outside plugin mode the whole process exits after finish. In plugin mode only
				// the activity finishes, because the host process must keep running.
				if (!GlobalApp.pluginMode) {
					com.umeng.a.f.d(getApplicationContext());
					System.exit(0);
				}
				return super.onKeyDown(keyCode, event);
			} else {
				this.toast = Toast.makeText(this.getApplicationContext(), R.string.dm_main_quit2, Toast.LENGTH_LONG);
				this.toast.show();
				// Starts the 2.5-second window. For example, a first press at t=0 and a second at
				// 2000 ms quits, while a second at 3000 ms only shows the toast again and restarts
				// the window.
				this.lastBackPressTime = System.currentTimeMillis();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}

		// Consuming the first press stops the default back handling from closing the activity.
		return true;
	}

	public static class DownloadCountReceiver extends BroadcastReceiver {
		private TextView badgeView;

		public DownloadCountReceiver(TextView badgeView) {
			this.badgeView = badgeView;
		}

		/**
		 * Ignores other actions. A missing "count" extra reads as 0, which hides the badge.
		 */
		public void onReceive(Context context, Intent intent) {
			if ("com.rallero.video.action.download_change_action".equals(intent.getAction())) {
				int count = intent.getIntExtra("count", 0);
				if (count > 0) {
					this.badgeView.setVisibility(View.VISIBLE);
					this.badgeView.setText(String.valueOf(count));
				} else {
					this.badgeView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Backs the two tabs: index 0 is the home page and any other index is the site page.
	 */
	public final class PageAdapter extends FragmentPagerAdapter {
		public PageAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		public final CharSequence getPageTitle(int position) {
			if (position == 0) {
				return getApplicationContext().getString(R.string.home_page);
			} else {
				return getApplicationContext().getString(R.string.site_page);
			}
		}

		public final int getCount() {
			return 2;
		}

		public final int getItemPosition(Object object) {
			// Returns PagerAdapter.POSITION_NONE, so notifyDataSetChanged treats every page as
			// changed and re-creates its view.
			return -2;
		}

		/**
		 * Reuses the activity's fragment fields, so each tab keeps one instance for the activity's
		 * life.
		 */
		public final Fragment getItem(int index) {
			if (index == 0) {
				if (homeFragment == null) {
					homeFragment = new HomeFragment();
				}

				return homeFragment;
			} else {
				if (siteFragment == null) {
					siteFragment = new VideoSiteFragment();
				}

				return siteFragment;
			}
		}
	}
}
