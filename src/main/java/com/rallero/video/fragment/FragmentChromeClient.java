/*
 * Chrome client that mirrors WebView load progress onto the fragment's progressBar and passes each
 * received favicon, with the view's current URL, to the hosting WebViewActivity; titles are
 * ignored and console messages go to the default handling.
 */
package com.rallero.video.fragment;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.rallero.video.activity.WebViewActivity;

class FragmentChromeClient extends WebChromeClient {
	
	private final WebViewFragment fragment;
	
	FragmentChromeClient(WebViewFragment fragment) {
		super();
		this.fragment = fragment;
	}


	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return super.onConsoleMessage(consoleMessage);
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		// A report of 0 leaves the bar's value as it was, and the bar is hidden only at exactly
		// 100, so 0 and every value below 100 keep it visible.
		if (newProgress != 0) {
			fragment.progressBar.setProgress(newProgress);
		}
		if (newProgress == 100){
			fragment.progressBar.setVisibility(View.INVISIBLE);
		}else {
			fragment.progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
		((WebViewActivity) fragment.getActivity()).setPageInfo(view.getUrl(), icon);
	}
}
