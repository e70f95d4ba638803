/*
 * Drives the sites tab and the in-app web page under Robolectric. open() builds WebViewActivity
 * from an intent and returns the WebViewFragment in its container. The test then calls the chrome
 * client and the view client captured by ShadowWebView directly, checking title, icon, progress,
 * URL rewriting and parse results. awaitParse waits on crack_progress, which stays visible while a
 * parse runs.
 */
package com.rallero.video.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.activity.MainActivity;
import com.rallero.video.activity.WebViewActivity;
import com.rallero.video.download.DmCommand;
import com.rallero.video.parser.common.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

	private static WebViewFragment open(Intent intent) {
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets the activity attach the fragment to R.id.container.
		return (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Runs the main looper until the parse started on the page is delivered. */
	private static void awaitParse(WebViewFragment fragment) throws InterruptedException {
		View progress = fragment.getView().findViewById(R.id.crack_progress);
		// Runs up to 500 passes of 10 ms, about 5 seconds. It ends as soon as the progress view is
		// no longer visible, and fails unless that view ended up GONE.
		for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void sitesTabOpensTheWebPageWhichFiltersAndParsesLinks() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = main.findViewById(R.id.gridView);
		// The grid has one cell per entry of DeviceInfo.SITES. Position 1 is clicked with id 1 and
		// is expected to start WebViewActivity.
		assertEquals(DeviceInfo.SITES.length, grid.getAdapter().getCount());
		assertEquals("爱奇艺", grid.getAdapter().getItem(1));
		grid.performItemClick(null, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

		WebViewFragment fragment = open(intent);
		WebView webView = fragment.webView;
		ShadowWebView shadow = shadowOf(webView);
		// The site at position 1 loads its mobile home URL.
		assertEquals("http://m.iqiyi.com/", shadow.getLastLoadedUrl());

		// Title bar and progress bar.
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// When an icon arrives, the title shows the current URL and the icon view shows that same
		// bitmap instance.
		shadow.getWebChromeClient().onReceivedIcon(webView, icon);
		WebViewActivity activity = (WebViewActivity) fragment.getActivity();
		assertEquals(webView.getUrl(), ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertSame(icon, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.icon)).getDrawable()).getBitmap());
		shadow.getWebChromeClient().onProgressChanged(webView, 40);
		// Partial progress shows the bar with its value, and 100 makes it INVISIBLE, so it keeps
		// its space in the layout.
		assertEquals(View.VISIBLE, fragment.progressBar.getVisibility());
		assertEquals(40, fragment.progressBar.getProgress());
		shadow.getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.INVISIBLE, fragment.progressBar.getVisibility());

		// App schemes are swallowed; a letvclient: link goes to its play page.
		FragmentWebViewClient client = (FragmentWebViewClient) shadow.getWebViewClient();
		// Returning true means the client handled the URL itself: this app scheme is not loaded,
		// so the last loaded URL is unchanged.
		assertTrue(client.shouldOverrideUrlLoading(webView, "sohuvideo://action.cmd?vid=1"));
		assertEquals("http://m.iqiyi.com/", shadow.getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(webView, "letvclient://msiteAction?vid=25301&from=m"));
		// The vid value 25301 from the query is carried into the play page path as
		// vplay_25301.html.
		assertEquals("http://m.le.com/vplay_25301.html", shadow.getLastLoadedUrl());

		// A play page starts a parse; the stand-in finds no stream in it.
		client.onPageStarted(webView, "http://m.iqiyi.com/v_19rrok4nt0.html", null);
		// onPageStarted records the page in lastUrl before the parse runs.
		assertEquals("http://m.iqiyi.com/v_19rrok4nt0.html", fragment.lastUrl);
		awaitParse(fragment);
		// With no stream found, the play button stays hidden.
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.play_btn).getVisibility());

		// A direct media URL is parsed and offered for play and download.
		WebViewFragment.parseVideo(fragment, "http://127.0.0.1:9/clip.mp4");
		awaitParse(fragment);
		// After the parse, the play button starts the player with the parsed URL as its data.
		fragment.getView().findViewById(R.id.play_btn).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.rallero.video.player.video.VideoPlayerActivity", play.getComponent().getClassName());
		assertEquals("http://127.0.0.1:9/clip.mp4", play.getDataString());
		while (shadowOf(activity).getNextStartedService() != null) {
			// drops the commands the home screen sent at start
		}
		// Once earlier services are drained, the download button starts a service carrying a
		// DmCommand of type 6 with the parsed URL in its task.
		fragment.getView().findViewById(R.id.down_btn).performClick();
		DmCommand cmd = (DmCommand) shadowOf(activity).getNextStartedService().getSerializableExtra("command");
		assertEquals(6, cmd.type);
		assertEquals("http://127.0.0.1:9/clip.mp4", cmd.task.url);

		// An unknown site id opens nothing; -100 opens the screen with no page.
		main.openWebPage(999);
		assertNull(shadowOf(main).getNextStartedActivity());
		main.openWebPage(-100);
		fragment = open(shadowOf(main).getNextStartedActivity());
		// The screen opened for -100 has loaded no URL at all.
		assertNull(shadowOf(fragment.webView).getLastLoadedUrl());
	}

	@Test
	public void finishedPlayPageReloadsOnlyWhenNotTheHomePage() {
		// The fragment is opened straight from an intent carrying a url, without going through the
		// sites tab.
		Intent intent = new Intent().putExtra("url", "http://m.56.com/view/id-abc.html");
		WebViewFragment fragment = open(intent.setClassName("com.rallero.video", WebViewActivity.class.getName()));
		FragmentWebViewClient client = (FragmentWebViewClient) shadowOf(fragment.webView).getWebViewClient();
		// The page shown equals the home page but is another String instance.
		fragment.loadedUrl = new String(fragment.homeUrl);
		// The loaded page equals homeUrl in content, and no reload follows, so the two are
		// compared by value, not by identity.
		client.onPageFinished(fragment.webView, "http://m.56.com/view/id-abc.html");
		assertEquals(0, shadowOf(fragment.webView).getReloadInvocations());
		fragment.loadedUrl = "http://m.56.com/view/id-xyz.html";
		// A loaded page different from the home page makes onPageFinished reload once.
		client.onPageFinished(fragment.webView, "http://m.56.com/view/id-xyz.html");
		assertEquals(1, shadowOf(fragment.webView).getReloadInvocations());
	}
}
