/*
 * Drives page handling for a WebViewFragment by rewriting or swallowing navigations, starting a
 * parse when a recognized play-page URL starts, and injecting JavaScript on resource loads and
 * page finishes. The injected scripts hide page elements, hook play elements to
 * window._videoJSface.sendPlayMessage, and read page data through buildInjectScript. State is
 * shared through the fragment: shouldOverrideUrlLoading sets isVideoPage, onPageStarted clears the
 * source and may stop and restart parsing, and onLoadResource calls resetState before routing on
 * the view's current URL. URLs are added to fragment.recorder along the way, and several branches
 * report a null result through onVideoParsed when no site rule yields data.
 */
package com.rallero.video.fragment;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallero.video.activity.WebViewActivity;
import com.rallero.video.parser.model.CrackInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FragmentWebViewClient extends WebViewClient {
	
	private final WebViewFragment fragment;
	
	FragmentWebViewClient(WebViewFragment fragment) {
		super();
		this.fragment = fragment;
	}

	/**
	 * Returns true on every path except a letvclient: URL with no vid= digits. True means the
	 * WebView does not load the request itself: the normalized URL is loaded here, or nothing is
	 * loaded for the swallowed schemes. The false return leaves that one case to the WebView.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = true;
		// isVideoPage is computed from the raw url, while the recorder and all later checks use
		// the normalized form.
		fragment.isVideoPage = WebViewFragment.isVideoUrl(fragment, url);
		String normal = UrlUtils.normalize(url);
		fragment.recorder.add(normal);
		// app schemes and intents are swallowed without loading
		if (!normal.contains("intent") && !normal.contains("sohuvideo://") && !normal.contains("douyu.com/client/") && !normal.contains("douyutvtest://") ) {
			if (normal.contains("letvclient:")) {
				Pattern vidPattern = Pattern.compile("vid=(\\d+).*");
				Matcher matcher = vidPattern.matcher(normal);
				if (matcher.find()) {
					String leUrl = UrlUtils.normalize("http://m.le.com/vplay_" + matcher.group(1) + ".html");
					fragment.recorder.add(leUrl);
					view.loadUrl(leUrl);
				} else {
					result = false;
				}
			} else {
				view.loadUrl(normal);
			}
		}
		return result;
	}

	/**
	 * getActivity() is null while the fragment is not attached, so only the page-info update is
	 * skipped then; clearSource runs for every started page.
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (fragment.getActivity() != null) {
			((WebViewActivity) fragment.getActivity()).setPageInfo(url, favicon);
		}
		WebViewFragment.clearSource(fragment);
		if (url.matches("http://v.youku.com/v_show/id_[A-Za-z0-9]+_?.*\\.html.*")
				|| url.matches("http://m.mgtv.com/#/play/\\d+")
				|| url.matches("http://m.iqiyi.com/v_[A-Za-z0-9]+\\.html.*")
				|| url.matches("http://m.56.com/view/id-[A-Za-z0-9]+\\.html.*")
				|| url.matches("http://www.wasu.cn/wap/play/show/id/\\d+.*")
				|| url.matches("http://m\\.zhanqi\\.tv/.*")
				) {
			fragment.stopParse();
			WebViewFragment.parseVideo(fragment, url);
		}
	}

	/**
	 * Called for each sub-resource a page requests, so these injections can repeat many times per
	 * page. Routing mostly uses the page URL (finalUrl); only the iqiyi, tudou listplay and
	 * fallback branches test the resource url.
	 */
	@Override
	public void onLoadResource(WebView view, String url) {
        if (fragment.webView == null || view == null) {
        	return;
        }
		String finalUrl = view.getUrl();
		// resetState runs on every resource load that passes the null check, before any branching
		// and even when the page URL is still null.
		fragment.resetState();
		if (finalUrl != null) {
			if (view.getUrl().contains("kankan.com")) {
                if (url.contains(".mp4?key=")) {
                }
			}
			// The same page URL is passed to updateCurrentUrl (with false) and to the recorder on
			// every resource load.
			WebViewFragment.updateCurrentUrl(fragment, finalUrl, false);
			fragment.recorder.add(view.getUrl());
			// Branch order matters because each test is a contains(): kankan.com/v/ and
			// kankan.com/vod/ come before bare kankan.com, and m.le.com/vplay_ before the general
			// le.com test, so the narrower rule wins.
			if (finalUrl.contains("kankan.com/v/")) {
				// buildInjectScript receives up to three page expressions (null where unused), the
				// page URL and a message name. Here the current episode index and the JSON of
				// G_MOVIE_DATA.subids go to sendXLMessage.
				view.loadUrl(WebViewFragment.buildInjectScript("G_CORE_CONTROL.currentIndex", "JSON.stringify(G_MOVIE_DATA.subids)", null, finalUrl, "sendXLMessage"));
			} else if (finalUrl.contains("m.iqiyi.com/")){
				// Each script assigns onclick, replacing any handler the element already had, so a
				// tap reports 'qiyi'. The class-based lookups skip missing elements, and each
				// loadUrl runs separately, so a missing element affects only its own script.
				view.loadUrl("javascript:(function(){var obj = document.getElementById(\"player-trigger\"); obj.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('qiyi');  "
						+ "    }  "
						+ "})()");   
				view.loadUrl("javascript:(function(){var obj = document.getElementById(\"player-bigBtn\"); obj.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('qiyi');  "
						+ "    }  "
						+ "})()");   
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('mod-video_wrap')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('qiyi');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('videoCon')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('qiyi');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('mod-video-player')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('qiyi');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('player-poster')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('qiyi');  "
						+ "    }  "
						+ "})()");
				if (TextUtils.equals(finalUrl, "http://m.iqiyi.com/")) {
				} else if (TextUtils.equals(finalUrl, "http://m.iqiyi.com/#")) {
				}
			} else if (finalUrl.contains("funshion.com") || finalUrl.contains("fun.tv")) {
                // On funshion or fun.tv subject pages, one lookup is sent per tab class (tv,
                // cartoon, variety, active movie), each paired with the active movie's url
                // attribute. The variety lookup is skipped when the page URL contains "jpg". Other
                // funshion pages report a null result, and ads are blocked in both cases.
                if (finalUrl.contains("funshion.com/subject?") || finalUrl.contains("fun.tv/subject?")) {
                	view.loadUrl(WebViewFragment.buildInjectScript("document.getElementsByClassName('tv hover')[0].getAttribute('href')", "document.getElementsByClassName('view movie active')[0].getAttribute('url')", null, finalUrl, "sendFengxingMessage"));
                	view.loadUrl(WebViewFragment.buildInjectScript("document.getElementsByClassName('cartoon  hover')[0].getAttribute('href')", "document.getElementsByClassName('view movie active')[0].getAttribute('url')", null, finalUrl, "sendFengxingMessage"));
                    if (!finalUrl.contains("jpg"))
                    {
                    	view.loadUrl(WebViewFragment.buildInjectScript("document.getElementsByClassName('variety hover')[0].getAttribute('href')", "document.getElementsByClassName('view movie active')[0].getAttribute('url')", null, finalUrl, "sendFengxingMessage"));
                    }
                	view.loadUrl(WebViewFragment.buildInjectScript("document.getElementsByClassName('view movie active')[0].getAttribute('href')", "document.getElementsByClassName('view movie active')[0].getAttribute('url')", null, finalUrl, "sendFengxingMessage"));
                } else {
        			WebViewFragment.onVideoParsed(fragment, null);
                }
    			AdBlocker.blockFunshionAds(view);
            } else if (finalUrl.contains("kankan.com/vod/")){
				// Sends the first msurl of the first sub-movie together with the page title.
				view.loadUrl(WebViewFragment.buildInjectScript("G_SUBMOVIE_DATA[0].msurls[0]", "G_MOVIE_TITLE", null, finalUrl, "sendXLVodMessage"));
			} else if (finalUrl.contains("kankan.com")) {
                // Other kankan pages only get the element with class down_android hidden, and no
                // result is reported.
                view.loadUrl("javascript:(function(){l=document.getElementsByClassName('down_android')[0];if (l != null)l.style.display='none';})()");
			} else if (finalUrl.contains("youku.com")) {
            	AdBlocker.blockAds(view);
			} else if (finalUrl.contains("sohu.com")) {
                // Only VideoData.vid is read; the two remaining slots are null.
                view.loadUrl(WebViewFragment.buildInjectScript("VideoData.vid", null, null, finalUrl, "sendSohuMessage"));
				AdBlocker.blockSohuAds(view);
			} else if (finalUrl.contains("mgtv.com")) {
				// Hides three app-promotion elements, then hooks the live-play and play-box
				// elements to report 'hunan'.
				view.loadUrl("javascript:(function(){l=document.getElementById('appBanner');if (l != null)l.style.display='none';"
						+ "l=document.getElementById('appADBar');if (l != null)l.style.display='none';"
						+ "l=document.getElementsByClassName('mg-app')[0];if (l != null)l.style.display='none';})()");
				view.loadUrl("javascript:(function(){var obj = document.getElementById(\"live-play\"); obj.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('hunan');  "
						+ "    }  "
						+ "})()");   
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('play-box')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('hunan');  "
						+ "    }  "
						+ "})()");   
			} else if (finalUrl.contains("pptv.com")) {
				view.loadUrl(WebViewFragment.buildInjectScript("webcfg.channel_id", null, null, finalUrl, "sendPPTVMessage"));
			} else if (view.getUrl().matches("https?://www\\.ted\\.com/((playlists(?:/\\d+)?))(/lang/(.*?))?/(?:[\\w-]+)?.*")) {
				view.loadUrl(WebViewFragment.buildInjectScript("document.getElementById(\"playlist\").getElementsByClassName(\"playlist-talks__talk\")[0].getElementsByClassName(\"playlist-talks__play\")[0].href", "document.getElementsByClassName(\"playlist-talks__talk--now-playing\")[0].getElementsByClassName(\"playlist-talks__play\")[0].href", null, finalUrl, "sendTedMessage"));
			} else if (finalUrl.contains("m.le.com/vplay_")) {
				view.loadUrl(WebViewFragment.buildInjectScript("info.mmsid", "info.title", "__INFO__.video.poster", finalUrl, "sendLSMessage"));
			} else if (url.contains("iqiyi.com")) {
				// Reached only when the page URL matched none of the earlier rules but the
				// resource url is on iqiyi.com, so the page-level iqiyi data is requested from
				// here.
				view.loadUrl(WebViewFragment.buildInjectScript("Q.PageInfo.playInfo.shortTitle", "Q.PageInfo.playInfo.tvid", "JSON.stringify(Q.PageInfo.playInfo)", finalUrl, "sendQiyiMessage"));
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('down_android')[0];if (l != null)l.style.display='none';})()");
			} else if (finalUrl.contains("v.qq.com") || finalUrl.contains("wasu.cn")) {
				// nothing to do for these sites here
            } else if (finalUrl.contains("le.com") || finalUrl.contains("pptv.com") || finalUrl.contains("iqiyi.com") || finalUrl.contains("pps.tv")) {
				// nothing to do for these sites here
            } else if (url.contains("www.tudou.com/listplay/")) {
				// CrackInfo.url, set to the resource url, is the only field filled in, and the
				// result is sent only when that url is not itself a video URL.
				if (!WebViewFragment.isVideoUrl(fragment, url)) {
					CrackInfo crackInfo = new CrackInfo();
					crackInfo.url = url;
					WebViewFragment.onVideoParsed(fragment, crackInfo);
				}
			} else if ((!url.contains("www.tudou.com") && !TextUtils.equals(finalUrl, fragment.lastUrl) || finalUrl.contains("funshion.com")) && !WebViewFragment.isVideoUrl(fragment, finalUrl)) {
				WebViewFragment.onVideoParsed(fragment, null);
			}
		}
		// The default handling runs after all injections for this resource.
		super.onLoadResource(view, url);
	}

	/**
	 * Does nothing once webView is null. Otherwise it resets load state and navigation, records
	 * the URL, and may schedule a reload. It then applies exactly one rule: exact home-page URLs
	 * first, then search pages, then a per-site fallback that also logs an analytics event.
	 */
	@Override
	public void onPageFinished(WebView view, final String url) {
		super.onPageFinished(view, url);
        if (fragment.webView == null) {
        	return;
        }
        WebViewFragment.resetLoadState(fragment);
        WebViewFragment.updateNavigation(fragment);
		fragment.recorder.add(url);
		// getActivity() is dereferenced without a check, so this path expects an attached
		// fragment. reloadPage is posted to the UI thread and is skipped when loadedUrl equals
		// homeUrl.
		if (WebViewFragment.isVideoUrl(fragment, url) && !TextUtils.equals(fragment.loadedUrl, fragment.homeUrl)) {
			fragment.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					WebViewFragment.reloadPage(fragment);
				}
			});
		}
		// These are exact comparisons, so a home URL with a query string or without its trailing
		// slash falls through to the contains() rules further down.
		if (TextUtils.equals(url, "http://v.joy.cn/")
				|| TextUtils.equals(url, "http://you.joy.cn/")) {
			view.loadUrl("javascript:slide_close_do_plus();");
		} else if (TextUtils.equals(url, "http://m.iqiyi.com/")) {
			// nothing to inject on the iqiyi home page
        } else if (TextUtils.equals(url, "http://m.iqiyi.com/#")) {
            // nothing to inject on the iqiyi home page
        } else if (TextUtils.equals(url, "http://m.pps.tv/")) {
        	// Relies on the page defining a jQuery-style $ and clicks both prompts in a single
        	// script.
        	view.loadUrl("javascript:(function(){l=$('.not-prompt');l.click();"
        			+ "l=$('.skip-btn');l.click();})()");
		} else if (TextUtils.equals(url, "http://m.ku6.com/")) {
			view.loadUrl("javascript:(function(){l=$('.adclose_btn');l.click();})()");
		} else if (TextUtils.equals(url, "http://m.pptv.com/")) {
			// Calls two functions the page is expected to define, by their exact names.
			view.loadUrl("javascript:(function(){closeguide_289319();closead_289310();})()");
		} else if (TextUtils.equals(url, "http://www.tudou.com/")) {
	        // Dispatches a synthetic bubbling click on gSideGuideClose. gGuideAppDL is hidden 1000
	        // ms later through fragment.handler, and the try/catch keeps any exception from
	        // loadUrl inside that delayed callback.
	        view.loadUrl("javascript:(function(){l=document.getElementById('gSideGuideClose');"
					+ "e=document.createEvent('HTMLEvents');e.initEvent('click',true,true);l.dispatchEvent(e);})()");
			fragment.handler.postDelayed(new Runnable() {
				public void run() {
					try {
						view.loadUrl("javascript:(function(){l=document.getElementById('gGuideAppDL');l.style.display='none';})()");
					} catch (Exception e) {
					}
				}
			}, 1000);
		} else if (TextUtils.equals(url, "http://m.funshion.com/intercept")) {
			// The intercept page is replaced by loading the index page in the same view.
			view.loadUrl("http://m.funshion.com/index");
		} else if (TextUtils.equals(url, "http://m.le.com/")) {
			fragment.handler.postDelayed(new Runnable() {
				public void run() {
					try {
						// Clicks the second and third .open-show links, 1000 ms after the page
						// finishes.
						view.loadUrl("javascript:(function(){$($('.open-show a')[1]).click();$($('.open-show a')[2]).click();})()");
					} catch (Exception e) {
					}
				}
			}, 1000);
		} else if (url.contains("sohu.com/so") 
				|| url.contains("soku.com/m/y/video?q=")
				|| url.contains("soku.com/m/t/video?q=")
				|| url.contains("m.iqiyi.com/search.html")
				|| url.contains("m.le.com/search")
				|| url.contains("m.v.qq.com/search.html")
				|| url.contains("m.funshion.com/search")
				|| url.contains("m.pptv.com/s_video/q_")
				|| url.contains("m.kankan.com/search.html")
				|| url.contains("m.funshion.com/search")
				|| url.contains("so.iqiyi.com/pps/?q=")) {
			com.umeng.analytics.MobclickAgent.onEvent(this.fragment.getActivity(), "search");
		} else {
			// siteName wins when set. Otherwise the first matching substring of pageUrl decides;
			// for example, a pageUrl on acg.tv gives "bilibili". site stays null when pageUrl is
			// null or matches none of these hosts.
			String site = fragment.videoInfo.siteName;
			if (site == null && fragment.videoInfo.pageUrl != null) {
				if (fragment.videoInfo.pageUrl.contains("zhanqi.tv")) {
					site = "zhanqi";
				} else if (fragment.videoInfo.pageUrl.contains("douyu.com")) {
					site = "douyu";
				}  else if (fragment.videoInfo.pageUrl.contains("baofeng.com")) {
					site = "baofeng";
				}  else if (fragment.videoInfo.pageUrl.contains("bilibili.com") || fragment.videoInfo.pageUrl.contains("acg.tv")) {
					site = "bilibili";
				}  else if (fragment.videoInfo.pageUrl.contains("ted.com")) {
					site = "ted";
				}  else if (fragment.videoInfo.pageUrl.contains("ku6.com")) {
					site = "ku6";
				}
			}
			// Logged for every finished page that reaches this branch, before any site-specific
			// injection.
			com.umeng.analytics.MobclickAgent.onEvent(this.fragment.getActivity(), "openURLNew", site);
            if (url.contains("m.le.com/vplay_")) {
				// Injects the same data request as onLoadResource uses for these pages, then hooks
				// four player elements to report 'letv'.
				view.loadUrl(WebViewFragment.buildInjectScript("info.mmsid", "info.title", "__INFO__.video.poster", url, "sendLSMessage"));
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('hv_play')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('letv');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('hv_box')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('letv');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('hv_play_poster')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('letv');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('hv_play_bg')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('letv');  "
						+ "    }  "
						+ "})()");
			} else if (url.contains("le.com")) {
				// Other le.com pages report a null result only when they are not video URLs.
				if (!WebViewFragment.isVideoUrl(fragment, url)) {
					WebViewFragment.onVideoParsed(fragment, null);
				}
			} else if  (url.contains("sohu.com")) {
                view.loadUrl(WebViewFragment.buildInjectScript("VideoData.vid", null, null, url, "sendSohuMessage"));
				AdBlocker.blockSohuAds(view);
			} else if (url.contains("v.qq.com")) {
				// url is declared final, and view is never reassigned, so these anonymous
				// Runnables can capture both. The qq data read is sent 3000 ms after the page
				// finishes, and any exception from loadUrl is caught and ignored.
				fragment.handler.postDelayed(new Runnable() {
					public void run() {
						try {
							view.loadUrl(WebViewFragment.buildInjectScript("txmv.detail.conf.vid", "txmv.detail.conf.weixin_title", "txmv.detail.conf.weixin_img_url", url, "sendQQMessage"));
						} catch (Exception e) {
						}
					}
				}, 3000);
			} else if (url.contains("pptv.com")) {
				view.loadUrl(WebViewFragment.buildInjectScript("webcfg.channel_id", null, null, url, "sendPPTVMessage"));
			} else if (url.contains("iqiyi.com")) {
				view.loadUrl(WebViewFragment.buildInjectScript("Q.PageInfo.playInfo.shortTitle", "Q.PageInfo.playInfo.tvid", "JSON.stringify(Q.PageInfo.playInfo)", url, "sendQiyiMessage"));
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('down_android')[0];if (l != null)l.style.display='none';})()");
			} else if (url.contains("kankan.com")) {
        		view.loadUrl("javascript:(function(){l=document.getElementsByClassName('down_android')[0];if (l != null)l.style.display='none';})()");
			} else if (url.contains("youku.com")) {
            	// Youku pages get ads blocked and always report a null result, since no data is
            	// read here.
            	AdBlocker.blockAds(view);
    			WebViewFragment.onVideoParsed(fragment, null);
			} else if (url.contains("funshion.com")) {
				AdBlocker.blockFunshionAds(view);
				// URLs containing "number" skip the variety lookup, but ads are blocked either
				// way.
				if (!url.contains("number"))
				{
					view.loadUrl(WebViewFragment.buildInjectScript("document.getElementsByClassName('variety hover')[0].getAttribute('href')", null, null, url, "sendFengxingMessage"));
				}
			} else if (url.contains("yinyuetai.com")) {
				// Hooks four candidate player elements to report 'yyt'; only the class-based
				// lookups check for a missing element.
				view.loadUrl("javascript:(function(){var obj = document.getElementById(\"main_video\"); obj.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('yyt');  "
						+ "    }  "
						+ "})()");   
				view.loadUrl("javascript:(function(){var obj = document.getElementById(\"player-bigBtn\"); obj.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('yyt');  "
						+ "    }  "
						+ "})()");   
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('video-icons')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('yyt');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('video-cover')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('yyt');  "
						+ "    }  "
						+ "})()");
			} else if (url.contains("tudou.com")) {
				// Hooks seven candidate player elements to report 'tudou', each assignment
				// replacing any onclick the element already had.
				view.loadUrl("javascript:(function(){var obj = document.getElementById(\"playerView\"); obj.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('tudou');  "
						+ "    }  "
						+ "})()");   
				view.loadUrl("javascript:(function(){var obj = document.getElementById(\"video\"); obj.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('tudou');  "
						+ "    }  "
						+ "})()");   
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('touch')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('tudou');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('play-btn')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('tudou');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('poster')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('tudou');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('player')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('tudou');  "
						+ "    }  "
						+ "})()");
				view.loadUrl("javascript:(function(){l=document.getElementsByClassName('app-full')[0];if (l != null)l.onclick=function()  "
						+ "    {  "
						+ "        window._videoJSface.sendPlayMessage('tudou');  "
						+ "    }  "
						+ "})()");
			}
		}
	}
}
