/*
 * Exercises the catalog helper methods against the provider through the application's
 * ContentResolver. Two catalogs are created and one is rejected; one is then edited twice and
 * deleted. Row count, column values, MIME type and change notifications are checked along the way.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.velsavo.android.oreilly.isbn9781449392277.provider.Catalog.CatalogEntries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogContentProviderUtilitiesTest {

	@Test
	public void customCatalogIsAddedEditedAndRemoved() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// A one-element array gives the anonymous observer a counter it can increment.
		final int[] changes = new int[1];
		// The custom catalog list's cursor watches the same URI to refresh itself.
		cr.registerContentObserver(CatalogEntries.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});

		// The returned row URI ends in the new id, which parseId reads for the edit, lookup and
		// delete calls.
		Uri uri = CatalogContentProviderUtilities.createCatalogEntry(cr, "Garden Books",
				"http://127.0.0.1/opds", "Local catalog");
		long id = ContentUris.parseId(uri);
		CatalogContentProviderUtilities.createCatalogEntry(cr, "Second", "http://127.0.0.1/two", null);
		// A null title is refused: the helper returns null and adds no row, as the count of two
		// below shows.
		assertNull(CatalogContentProviderUtilities.createCatalogEntry(cr, null, "http://127.0.0.1/x", null));

		Cursor c = cr.query(CatalogEntries.CONTENT_URI, null, null, null, null);
		assertEquals(2, c.getCount());
		// The test expects the first inserted row to come first, stored with the OPDS type.
		assertTrue(c.moveToFirst());
		assertEquals("Garden Books", c.getString(c.getColumnIndex(CatalogEntries.TITLE)));
		assertEquals(CatalogEntries.TYPE_OPDS, c.getInt(c.getColumnIndex(CatalogEntries.TYPE)));
		c.close();
		// The row URI reports the single-item MIME type.
		assertEquals(CatalogEntries.CONTENT_ITEM_TYPE, cr.getType(uri));

		// A null description keeps the stored one; a blank title leaves the row unchanged.
		CatalogContentProviderUtilities.editCatalogEntry(cr, id, "Garden", "http://127.0.0.1/new", null);
		CatalogContentProviderUtilities.editCatalogEntry(cr, id, "", "http://127.0.0.1/other", "x");
		assertEquals("Garden", CatalogContentProviderUtilities.getCatalogEntryTitle(cr, id));
		assertEquals("http://127.0.0.1/new", CatalogContentProviderUtilities.getCatalogEntryUrl(cr, id));
		assertEquals("Local catalog", CatalogContentProviderUtilities.getCatalogEntryDescription(cr, id));

		CatalogContentProviderUtilities.deleteCatalogEntry(cr, id);
		// After the delete, looking up the URL for the same id gives null.
		assertNull(CatalogContentProviderUtilities.getCatalogEntryUrl(cr, id));
		c = cr.query(CatalogEntries.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		// Two inserts, one update, one delete.
		assertEquals(4, changes[0]);
	}
}
