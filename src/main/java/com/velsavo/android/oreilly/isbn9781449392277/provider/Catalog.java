/*
 * Defines the catalog provider's contract: its authority, MIME type prefixes, the column names of
 * catalog entries, and the URI and types for the entries table. Callers build URIs from
 * CONTENT_URI and use the column constants in projections and ContentValues.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class Catalog {
	
	private Catalog() {}
	public final static String AUTHORITY = "com.velsavo.android.oreilly.isbn9781449392277.provider.catalog";
	
	public final static String DIR_TYPE_PREFIX = "vnd.android.cursor.dir/vnd.velsavo.catalog";
	public final static String ITEM_TYPE_PREFIX = "vnd.android.cursor.item/vnd.velsavo.catalog";
	
	public interface CatalogEntriesColumns {
		public final static String TITLE = "title";
		public final static String URL = "url";
		public final static String DESCRIPTION = "description";
		public final static String TYPE = "type";				
	}

	public final static class CatalogEntries implements BaseColumns, CatalogEntriesColumns {
		
		private CatalogEntries(){}
		
		public final static String PATH = "catalogEntries";
		
		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
        
		public final static String DEFAULT_SORT_ORDER = null;
		
		public final static String CONTENT_TYPE = DIR_TYPE_PREFIX + ".catalogEntries";

		public final static String CONTENT_ITEM_TYPE = ITEM_TYPE_PREFIX + ".catalogEntries";
		
		/**
		 * Codes for the TYPE column: 0 for OPDS, 1 for HTML.
		 */
		public final static int TYPE_OPDS = 0;
		public final static int TYPE_HTML = 1;
	}
}
