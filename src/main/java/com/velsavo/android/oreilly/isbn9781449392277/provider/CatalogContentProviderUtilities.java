/*
 * Wraps ContentResolver calls on the catalog entries URI, so callers can read, insert, update and
 * delete one entry without building URIs or ContentValues themselves. Each single-entry operation
 * appends the id to CatalogEntries.CONTENT_URI. Readers share one private query helper, and
 * single-column editors share one private update helper; each helper accepts only the title, URL
 * and description columns. Input that fails a check is dropped silently: reads return null and
 * writes do nothing.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velsavo.android.oreilly.isbn9781449392277.provider.Catalog.CatalogEntries;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Catalog.CatalogEntriesColumns;

public class CatalogContentProviderUtilities {
	private CatalogContentProviderUtilities() {}
	
	public static String getCatalogEntryTitle(ContentResolver cr, long catalogEntryId) {
		return getCatalogEntryStringColumn(cr, catalogEntryId, CatalogEntriesColumns.TITLE);
	}

	public static String getCatalogEntryUrl(ContentResolver cr, long catalogEntryId) {
		return getCatalogEntryStringColumn(cr, catalogEntryId, CatalogEntriesColumns.URL);
	}

	public static String getCatalogEntryDescription(ContentResolver cr, long catalogEntryId) {
		return getCatalogEntryStringColumn(cr, catalogEntryId, CatalogEntriesColumns.DESCRIPTION);
	}

	private static String getCatalogEntryStringColumn(ContentResolver cr,
			long catalogEntryId, String column) {
		String result = null;
		
		// Any other column, or a null one, returns null without querying.
		if (column != null && (column.equals(CatalogEntriesColumns.TITLE)
				|| column.equals(CatalogEntriesColumns.URL)
				|| column.equals(CatalogEntriesColumns.DESCRIPTION))) {
			// A null projection fetches every column, so the wanted one is looked up by name
			// below.
			Cursor c = cr.query(ContentUris.withAppendedId(CatalogEntries.CONTENT_URI, catalogEntryId), null, null, null, null);
			
			if (c != null) {
				try {
					// An empty cursor, meaning no entry has that id, leaves the result null.
					if (c.moveToFirst()) {
						result = c.getString(c.getColumnIndex(column));
					}
				} finally {
					if (c != null) {
						c.close();					
					}
				}
			}
		}
		
		return result;
	}

	public static Uri createCatalogEntry(ContentResolver cr, String title,
			String url, String description) {
		Uri catalogEntryUri = null;
		
		// Title and URL are required, or nothing is inserted and null is returned; empty strings
		// still pass here.
		if (title != null && url != null) {
			ContentValues cv = new ContentValues();
			cv.put(CatalogEntriesColumns.TITLE, title);
			cv.put(CatalogEntriesColumns.URL, url);
			// A null description is left out of the values, not stored as null.
			if (description != null) {
				cv.put(CatalogEntriesColumns.DESCRIPTION, description);
			}
			catalogEntryUri = cr.insert(CatalogEntries.CONTENT_URI, cv);
		}
				
		return catalogEntryUri;
	}

	public static void deleteCatalogEntry(ContentResolver cr, long catalogEntryId) {
		cr.delete(ContentUris.withAppendedId(CatalogEntries.CONTENT_URI, catalogEntryId), null, null);
	}

	public static void editCatalogEntry(ContentResolver cr, long catalogEntryId,
			String title, String url, String description) {
		// Unlike createCatalogEntry, this also rejects empty strings; the row is updated only when
		// both title and URL are non-empty.
		if (title != null && title.length() > 0 && url != null && url.length() > 0) {
			ContentValues cv = new ContentValues();
			cv.put(CatalogEntriesColumns.TITLE, title);
			cv.put(CatalogEntriesColumns.URL, url);
			// Leaving a null description out keeps the stored description unchanged.
			if (description != null) {
				cv.put(CatalogEntriesColumns.DESCRIPTION, description);
			}
			cr.update(ContentUris.withAppendedId(CatalogEntries.CONTENT_URI, catalogEntryId), cv, null, null);
		}
	}

	public static void editCatalogEntryTitle(ContentResolver cr,
			long catalogEntryId, String title) {
		if (title != null && title.length() != 0) {
			editCatalogEntryColumn(cr, catalogEntryId, title, CatalogEntriesColumns.TITLE);
		}
	}

	public static void editCatalogEntryUrl(ContentResolver cr,
			long catalogEntryId, String url) {
		if (url != null && url.length() != 0) {
			editCatalogEntryColumn(cr, catalogEntryId, url, CatalogEntriesColumns.URL);
		}
	}

	public static void editCatalogEntryDescription(ContentResolver cr,
			long catalogEntryId, String description) {
		// No check is made here, so the description can be set to an empty or null value.
		editCatalogEntryColumn(cr, catalogEntryId, description, CatalogEntriesColumns.DESCRIPTION);
	}

	private static void editCatalogEntryColumn(ContentResolver cr,
			long catalogEntryId, String value, String column) {
		// column must not be null, since equals is called on it; the public callers always pass a
		// constant.
		if (column.equals(CatalogEntriesColumns.TITLE)
				|| column.equals(CatalogEntriesColumns.URL)
				|| column.equals(CatalogEntriesColumns.DESCRIPTION)) {
			ContentValues cv = new ContentValues();
			cv.put(column, value);
			cr.update(ContentUris.withAppendedId(CatalogEntries.CONTENT_URI, catalogEntryId), cv, null, null);
		}
	}
	
}
