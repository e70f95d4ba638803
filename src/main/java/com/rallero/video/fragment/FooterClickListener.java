package com.rallero.video.fragment;

import android.view.View;

/**
 * The row at the top of an opened folder leads back to the list the folder sits in.
 */
class FooterClickListener implements View.OnClickListener {
	final DownloadFragment fragment;

	FooterClickListener(DownloadFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.getActivity().onBackPressed();
	}
}
