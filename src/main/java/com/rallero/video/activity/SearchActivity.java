package com.rallero.video.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rallero.video.R;

/**
 * The search screen, opened from the home screen's search button.
 */
public class SearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
	}
}
