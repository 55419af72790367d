/*
 * Stores catalog entries in one SQLite table that is reached through two URI shapes: the whole
 * table, and a single row by id. onCreate opens the writable database once, and the other methods
 * share that handle. Every id URI goes through idSelection and idSelectionArgs, which add an "_id
 * = ?" test and pass the id as its argument. Insert accepts only the table URI, while delete and
 * update accept only id URIs; query and getType take both. Each write notifies the content
 * resolver, and each query cursor watches its own URI so that it can pick up those changes.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velsavo.android.oreilly.isbn9781449392277.provider.Catalog.CatalogEntries;

/**
 * The content provider of the user's own catalogs.
 */
public class CatalogContentProvider extends ContentProvider {

	private static final String DATABASE_NAME = "catalog.db";

	/**
	 * Raising this number runs onUpgrade, which drops the table along with every saved catalog.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String DATABASE_CATALOGENTRIES_TABLE = "catalogEntries";

	private static final int CATALOGENTRIES = 1;

	private static final int CATALOGENTRY_ID = 2;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(Catalog.AUTHORITY, CatalogEntries.PATH, CATALOGENTRIES);
		// "#" matches only a numeric segment, so PATH/7 maps to CATALOGENTRY_ID while PATH/abc
		// matches nothing and is rejected with an IllegalArgumentException.
		uriMatcher.addURI(Catalog.AUTHORITY, CatalogEntries.PATH + "/#", CATALOGENTRY_ID);
	}

	private SQLiteDatabase catalogDB;

	// //////////////
	// Inner classes //
	// //////////////

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A row with no type is an OPDS catalog.
			db.execSQL("CREATE TABLE " + DATABASE_CATALOGENTRIES_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "title TEXT NOT NULL, "
					+ "url TEXT NOT NULL, "
					+ "description TEXT, "
					+ "type INTEGER NOT NULL DEFAULT " + CatalogEntries.TYPE_OPDS + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Content provider database", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");

			// No data is migrated: the table is dropped and then created again empty.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_CATALOGENTRIES_TABLE);

			onCreate(db);
		}
	}

	/**
	 * Narrows a selection to the row of an id URI; the id goes in as the first argument.
	 */
	private static String idSelection(String selection) {
		// For example, a selection of "title = ?" becomes "_id = ? AND (title = ?)". The
		// parentheses stop an OR in the caller's selection from getting around the id test. A null
		// or empty selection leaves just "_id = ?".
		return "_id = ?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
	}

	/**
	 * Takes the id from the second path segment, so with a one-segment PATH, PATH/7 gives "7". It
	 * then puts the caller's arguments after it, so {"Foo"} becomes {"7", "Foo"}, which matches
	 * the placeholder order from idSelection.
	 */
	private static String[] idSelectionArgs(Uri uri, String[] selectionArgs) {
		int count = (selectionArgs != null) ? selectionArgs.length : 0;
		String[] args = new String[count + 1];
		args[0] = uri.getPathSegments().get(1);
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	// ///////////////////////////////////
	// ContentProvider implementation //
	// ///////////////////////////////////

	@Override
	public boolean onCreate() {
		DatabaseHelper dbHelper = new DatabaseHelper(getContext());
		catalogDB = dbHelper.getWritableDatabase();
		// Returns false when the helper yields no database; every other method depends on
		// catalogDB being set.
		return (catalogDB == null) ? false : true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case CATALOGENTRY_ID:
			// Only single rows can be deleted; a table URI throws, so the table cannot be cleared
			// through this method.
			count = catalogDB.delete(DATABASE_CATALOGENTRIES_TABLE, idSelection(selection),
					idSelectionArgs(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified even when no row matched and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case CATALOGENTRIES:
			return CatalogEntries.CONTENT_TYPE;
		case CATALOGENTRY_ID:
			return CatalogEntries.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uriMatcher.match(uri) != CATALOGENTRIES) {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// SQLiteDatabase.insert returns -1 on failure, for example when title or url is missing
		// and breaks NOT NULL.
		long rowID = catalogDB.insert(DATABASE_CATALOGENTRIES_TABLE, "", values);
		if (rowID > 0) {
			// The notified and returned URI is built from CatalogEntries.CONTENT_URI, not from the
			// URI that was passed in.
			Uri _uri = ContentUris.withAppendedId(CatalogEntries.CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(DATABASE_CATALOGENTRIES_TABLE);
		switch (uriMatcher.match(uri)) {
		case CATALOGENTRIES:
			break;
		case CATALOGENTRY_ID:
			selection = idSelection(selection);
			selectionArgs = idSelectionArgs(uri, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Without a sort order the catalogs come in the order they were added.
		String orderByClause = TextUtils.isEmpty(sortOrder) ? "_id ASC" : sortOrder;

		Cursor c = sqlBuilder.query(catalogDB, projection, selection,
				selectionArgs, null, null, orderByClause);

		// Registers the cursor on the queried URI, so a notifyChange from insert, update or delete
		// can refresh it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		case CATALOGENTRY_ID:
			// Like delete, update works only on one row by id and throws for the table URI.
			count = catalogDB.update(DATABASE_CATALOGENTRIES_TABLE, values,
					idSelection(selection), idSelectionArgs(uri, selectionArgs));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
