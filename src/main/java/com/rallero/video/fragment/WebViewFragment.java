package com.rallero.video.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.parser.engine.video.api.VideoParser;
import com.rallero.video.R;
import com.rallero.video.download.DmCommand;
import com.rallero.video.download.DownloadTask;
import com.rallero.video.parser.common.Logger;
import com.rallero.video.parser.core.SegmentInfo;
import com.rallero.video.parser.model.CrackInfo;
import com.rallero.video.player.video.VideoPlayerActivity;
import com.rallero.video.service.DownloadService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The web page of WebViewActivity. Its WebView is driven by FragmentWebViewClient and
 * FragmentChromeClient; a video found on a page (by the parser or by the injected page scripts)
 * shows play and download buttons under the page.
 */
public class WebViewFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "WebViewFragment";

	/** Argument: the page to open. */
	public static final String ARG_URL = "url";
	/** Argument: the tag of the site the page belongs to. */
	public static final String ARG_SITE = "site";

	/** The play-page shapes the parser takes (the ones FragmentWebViewClient starts a parse on). */
	private static final String[] VIDEO_PAGES = {
		"http://v.youku.com/v_show/id_[A-Za-z0-9]+_?.*\\.html.*",
		"http://m.mgtv.com/#/play/\\d+",
		"http://m.iqiyi.com/v_[A-Za-z0-9]+\\.html.*",
		"http://m.56.com/view/id-[A-Za-z0-9]+\\.html.*",
		"http://www.wasu.cn/wap/play/show/id/\\d+.*",
		"http://m\\.zhanqi\\.tv/.*",
	};

	/** The page's site tag and URL. */
	static final class VideoInfo {
		String siteName;
		String pageUrl;
	}

	ProgressBar progressBar;
	WebView webView;
	/** Whether the page shown is a play page. */
	boolean isVideoPage;
	/** Every URL the page went through. */
	final Set<String> recorder = new LinkedHashSet<String>();
	/** The URL last handed to the parser. */
	String lastUrl;
	/** The URL of the page shown. */
	String loadedUrl;
	/** The page the screen opened with; a play page reloaded once becomes it. */
	String homeUrl;
	final Handler handler = new Handler();
	final VideoInfo videoInfo = new VideoInfo();

	private View crackProgress;
	private View playButton;
	private View downButton;
	private View prevButton;
	private View nextButton;
	/** The video found on this page, or null. */
	private CrackInfo crackInfo;
	/** The running parse; one that is no longer this delivers nothing. */
	private Thread parseThread;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.webview_fragment, container, false);
		progressBar = (ProgressBar) root.findViewById(R.id.progressbar);
		crackProgress = root.findViewById(R.id.crack_progress);
		playButton = root.findViewById(R.id.play_btn);
		downButton = root.findViewById(R.id.down_btn);
		prevButton = root.findViewById(R.id.prev);
		nextButton = root.findViewById(R.id.next);
		playButton.setOnClickListener(this);
		downButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		webView = (WebView) root.findViewById(R.id.content);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new VideoJSInterface(), "_videoJSface");
		webView.setWebViewClient(new FragmentWebViewClient(this));
		webView.setWebChromeClient(new FragmentChromeClient(this));
		Bundle args = getArguments();
		videoInfo.siteName = args.getString(ARG_SITE);
		String url = args.getString(ARG_URL);
		if (!TextUtils.isEmpty(url)) {
			homeUrl = UrlUtils.normalize(url);
			updateCurrentUrl(this, homeUrl, true);
		}
		updateNavigation(this);
		return root;
	}

	@Override
	public void onDestroyView() {
		stopParse();
		handler.removeCallbacksAndMessages(null);
		webView.destroy();
		webView = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v == prevButton) {
			webView.goBack();
		} else if (v == nextButton) {
			webView.goForward();
		} else if (crackInfo != null) {
			String title = !TextUtils.isEmpty(crackInfo.title) ? crackInfo.title
					: !TextUtils.isEmpty(webView.getTitle()) ? webView.getTitle() : crackInfo.url;
			if (v == playButton) {
				Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
				intent.setDataAndType(Uri.parse(crackInfo.url), "video/*");
				intent.putExtra("albumTitle", title);
				intent.putExtra("from", "web");
				startActivity(intent);
			} else if (v == downButton) {
				DownloadTask task = new DownloadTask();
				task.url = crackInfo.url;
				task.title = title;
				DmCommand cmd = new DmCommand(6);
				cmd.task = task;
				DownloadService.sendCommand(cmd, getActivity());
				Toast.makeText(getActivity(), R.string.toast_adding_download_list, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Goes one page back in the WebView; false when there is none. */
	public boolean goBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	/** Any parse still running delivers nothing. */
	void stopParse() {
		parseThread = null;
	}

	/** Called for each resource the page loads: the play-page flag follows the page shown. */
	void resetState() {
		isVideoPage = isVideoUrl(this, webView.getUrl());
	}

	static boolean isVideoUrl(WebViewFragment fragment, String url) {
		if (url != null) {
			for (String page : VIDEO_PAGES) {
				if (url.matches(page)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A video found on the page shows the play and download buttons; null hides them, and on a
	 * play page tells that no video was found.
	 */
	static void onVideoParsed(WebViewFragment fragment, CrackInfo info) {
		fragment.crackInfo = info;
		fragment.showButtons(info != null);
		if (info == null && fragment.isVideoPage && fragment.getActivity() != null) {
			Toast.makeText(fragment.getActivity(), R.string.parse_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/** Forgets the previous page's video. */
	static void clearSource(WebViewFragment fragment) {
		fragment.crackInfo = null;
		fragment.lastUrl = null;
		fragment.showButtons(false);
	}

	/** Parses the url off the UI thread; the result reaches onVideoParsed through CrackInfoTask. */
	static void parseVideo(final WebViewFragment fragment, final String url) {
		fragment.lastUrl = url;
		fragment.crackProgress.setVisibility(View.VISIBLE);
		fragment.playButton.setVisibility(View.GONE);
		fragment.downButton.setVisibility(View.GONE);
		final Context context = fragment.progressBar.getContext().getApplicationContext();
		fragment.parseThread = new Thread() {
			@Override
			public void run() {
				CrackInfo info = null;
				try {
					VideoParser.init(context);
					SegmentInfo seginfo = VideoParser.parse(url, null, new HashMap<String, String>(), 0);
					if (seginfo != null && seginfo.urls != null && !seginfo.urls.isEmpty()) {
						info = new CrackInfo();
						info.url = seginfo.urls.get(0);
						info.title = seginfo.title;
					}
				} catch (Exception e) {
					Logger.warn(TAG, "parse failed: " + url, e);
				}
				final Thread self = this;
				final CrackInfoTask task = new CrackInfoTask(fragment, info);
				fragment.handler.post(new Runnable() {
					public void run() {
						if (fragment.parseThread == self) {
							fragment.parseThread = null;
							fragment.crackProgress.setVisibility(View.GONE);
							task.run();
						}
					}
				});
			}
		};
		fragment.parseThread.start();
	}

	/** The page shown is now url; with load, the WebView is sent to it. */
	static void updateCurrentUrl(WebViewFragment fragment, String url, boolean load) {
		fragment.loadedUrl = url;
		fragment.videoInfo.pageUrl = url;
		if (load) {
			fragment.webView.loadUrl(url);
		}
	}

	static void resetLoadState(WebViewFragment fragment) {
		fragment.progressBar.setVisibility(View.INVISIBLE);
	}

	static void updateNavigation(WebViewFragment fragment) {
		fragment.prevButton.setEnabled(fragment.webView.canGoBack());
		fragment.nextButton.setEnabled(fragment.webView.canGoForward());
	}

	/** Loads the page shown once more, as the home page, so it is not reloaded again. */
	static void reloadPage(WebViewFragment fragment) {
		if (fragment.webView == null) {
			return;
		}
		fragment.homeUrl = fragment.loadedUrl;
		fragment.webView.reload();
	}

	/**
	 * A script that hands the values of the page expressions a, b and c (null for none) and the page
	 * url to the bridge's sendMessage, under the name fn.
	 */
	static String buildInjectScript(String a, String b, String c, String url, String fn) {
		return "javascript:(function(){try{window._videoJSface.sendMessage('" + fn + "'," + value(a) + ","
				+ value(b) + "," + value(c) + ",'" + url.replace("\\", "\\\\").replace("'", "\\'") + "');}catch(e){}})()";
	}

	private static String value(String expr) {
		return expr == null ? "null" : "String(" + expr + ")";
	}

	private void showButtons(boolean show) {
		crackProgress.setVisibility(View.GONE);
		playButton.setVisibility(show ? View.VISIBLE : View.GONE);
		downButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Parses what a page script reported: a media URL it found, or else its page. A page already
	 * handed to the parser is not parsed again.
	 */
	private void onPageMessage(final String site, final String value, final String pageUrl) {
		handler.post(new Runnable() {
			public void run() {
				if (webView == null) {
					return;
				}
				if (site != null) {
					videoInfo.siteName = site;
				}
				String target = value != null && value.startsWith("http") ? value : pageUrl != null ? pageUrl : webView.getUrl();
				if (target != null && !target.equals(lastUrl)) {
					stopParse();
					parseVideo(WebViewFragment.this, target);
				}
			}
		});
	}

	/** The bridge the page scripts call as window._videoJSface (on a WebView thread). */
	final class VideoJSInterface {
		/** A tap on the page's player of the given site. */
		@JavascriptInterface
		public void sendPlayMessage(String site) {
			onPageMessage(site, null, null);
		}

		/** Values a script built by buildInjectScript read from the page. */
		@JavascriptInterface
		public void sendMessage(String name, String a, String b, String c, String url) {
			Logger.debug(TAG, name + " " + a + " " + url);
			onPageMessage(null, a, url);
		}
	}
}
