package com.rallero.video.ui;

/**
 * Shows the source picked in the source dialog: the card is drawn again for that source.
 */
final class SourceSelectListener implements DmListSelectSourceDialog.OnSourceSelectedListener {
	private final AlbumView albumView;

	SourceSelectListener(AlbumView albumView) {
		this.albumView = albumView;
	}

	@Override
	public void onSourceSelected(int index) {
		albumView.albumInfo.sourceSiteIndex = index;
		albumView.setInfo(albumView.albumInfo, albumView.activity, -1, albumView.readOnly);
	}
}
