package com.rallero.video.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallero.video.R;
import com.rallero.video.fragment.WebViewFragment;
import com.rallero.video.parser.common.DeviceInfo;
import com.rallero.video.parser.common.SiteInfo;

/**
 * The web page screen: a title bar with the page's URL and icon over a WebViewFragment.
 * Extras: "url" the page to open, else "id" the site whose home page opens (no page when neither
 * gives one); "main" when opened from the home screen, where back walks the page history first.
 */
public class WebViewActivity extends FragmentActivity implements View.OnClickListener {

	private TextView titleView;
	private ImageView iconView;
	private WebViewFragment fragment;
	private boolean main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		titleView = (TextView) findViewById(R.id.title);
		iconView = (ImageView) findViewById(R.id.icon);
		findViewById(R.id.back).setOnClickListener(this);
		main = getIntent().getBooleanExtra("main", false);
		fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment == null) {
			String url = getIntent().getStringExtra("url");
			SiteInfo site;
			if (url == null) {
				site = DeviceInfo.getSite(getIntent().getIntExtra("id", 0));
				url = site == null ? null : site.url;
			} else {
				site = DeviceInfo.findSite(url);
			}
			Bundle args = new Bundle();
			args.putString(WebViewFragment.ARG_URL, url);
			args.putString(WebViewFragment.ARG_SITE, site == null ? null : site.tag);
			fragment = new WebViewFragment();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	/** Shows the page's URL and icon in the title bar. */
	public void setPageInfo(String url, Bitmap icon) {
		titleView.setText(url);
		iconView.setImageBitmap(icon);
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (main && fragment.goBack()) {
			return;
		}
		super.onBackPressed();
	}
}
