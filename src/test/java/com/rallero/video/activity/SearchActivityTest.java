/*
 * Checks that the search button leads to a SearchActivity with its edit field, and that
 * SokuAlbumBrief.parse keeps entries lacking optional arrays.
 */
package com.rallero.video.activity;

import android.content.Intent;

import com.rallero.video.R;
import com.rallero.video.parser.soku.SokuAlbumBrief;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	@Test
	public void searchButtonOpensSearchScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.search).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Compared by full class name, so a same-named class in another package would fail.
		assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, next).setup().get();
		assertNotNull(search.findViewById(R.id.search_edit));
	}

	@Test
	public void albumBriefWithoutOptionalArraysIsKept() throws Exception {
		// The first entry has no hasVideoType key yet is kept with an empty array instead of being
		// dropped; the second keeps its one value.
		List briefs = SokuAlbumBrief.parse(new JSONArray("[{\"name\":\"A\"},{\"name\":\"B\",\"hasVideoType\":[\"1\"]}]"));
		assertEquals(2, briefs.size());
		assertEquals(0, ((SokuAlbumBrief) briefs.get(0)).hasVideoType.length);
		assertEquals("1", ((SokuAlbumBrief) briefs.get(1)).hasVideoType[0]);
	}
}
