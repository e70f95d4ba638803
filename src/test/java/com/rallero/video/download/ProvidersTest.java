/*
 * Exercises the media and plugin content providers through the application's ContentResolver under
 * Robolectric. roundTrip drives one row through insert, query, update and delete, always
 * addressing it by the row URI that insert returns, and read fetches one column of that row. The
 * second test checks that inserting the same url twice yields the same row URI.
 */
package com.rallero.video.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private String read(Uri row, String column) {
		Cursor cursor = resolver.query(row, new String[] { column }, null, null, null);
		// Returns null when the cursor has no row, which is how the last check in roundTrip sees
		// that the row was deleted.
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	/** Inserts, reads, updates and deletes one row through a table's URI, by its returned row URI. */
	private void roundTrip(Uri table, String key, String column) {
		ContentValues values = new ContentValues();
		values.put(key, "k1");
		values.put(column, "1");
		Uri row = resolver.insert(table, values);
		assertEquals("1", read(row, column));
		values.put(column, "2");
		// Update and delete go through the row URI, so exactly one row is expected to change each
		// time.
		assertEquals(1, resolver.update(row, values, null, null));
		assertEquals("2", read(row, column));
		assertEquals(1, resolver.delete(row, null, null));
		assertNull(read(row, column));
	}

	@Test
	public void callerWritesRowsThroughEveryUri() {
		roundTrip(MediaProvider.historyUri, "url", "title");
		roundTrip(MediaProvider.collectUri, "url", "title");
		// The like table is keyed by oid and stores a status instead of a title.
		roundTrip(MediaProvider.likeUri, "oid", "status");
		roundTrip(MediaProvider.mediaLocalUri, "url", "title");
		roundTrip(PluginProvider.pluginUri, "url", "title");
	}

	@Test
	public void insertOfKnownUrlReusesItsRow() {
		for (Uri table : new Uri[] { MediaProvider.historyUri, PluginProvider.pluginUri }) {
			ContentValues values = new ContentValues();
			values.put("url", "http://127.0.0.1/v");
			// Both inserts carry identical values, so equal URIs show that the provider returned
			// the existing row for that url instead of adding one.
			assertEquals(resolver.insert(table, values), resolver.insert(table, values));
		}
	}
}
