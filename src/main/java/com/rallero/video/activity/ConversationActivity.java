/*
 * Has no logic of its own: onCreate only inflates the conversation layout, so all it shows and
 * does comes from that layout.
 */
package com.rallero.video.activity;

import android.app.Activity;
import android.os.Bundle;

import com.rallero.video.R;

/**
 * The feedback conversation screen.
 */
public class ConversationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_fb_activity_conversation);
	}
}
