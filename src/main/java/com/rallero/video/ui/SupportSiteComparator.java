package com.rallero.video.ui;

import com.rallero.video.parser.soku.SokuPlayAddressEntity;

import java.util.Comparator;

/**
 * Orders an album's sources by site weight, the preferred (heaviest) site first.
 */
final class SupportSiteComparator implements Comparator<SokuPlayAddressEntity> {

	SupportSiteComparator(AlbumView albumView) {
	}

	@Override
	public int compare(SokuPlayAddressEntity a, SokuPlayAddressEntity b) {
		return b.weight - a.weight;
	}
}
