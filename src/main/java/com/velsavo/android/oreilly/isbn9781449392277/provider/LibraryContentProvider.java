/*
 * Exposes a SQLite library of books, bookmarks, labels, collections and two association tables
 * that pair books with labels and with collections, all through content URIs under
 * Library.AUTHORITY. A static UriMatcher turns each incoming URI into one of the integer codes
 * below. Every ContentProvider method switches on that code to choose a table and, for id or
 * relation paths, a WHERE clause built from a path segment. onCreate must run first, because it
 * opens the single writable database that all other methods share. Writes notify observers of the
 * URI they touched, and query registers its cursor on the requested URI so those notifications can
 * reach it.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import android.app.SearchManager;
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

import java.util.HashMap;

/**
 * The library content provider.
 */
public class LibraryContentProvider extends ContentProvider {

	/**
	 * File name handed to the open helper; getDatabaseName exposes it to other code.
	 */
	private static final String DATABASE_NAME = "library.db";

	/**
	 * Compared with the version stored on the device; raising it makes onUpgrade drop every table
	 * and rebuild them empty, so existing rows are lost.
	 */
	private static final int DATABASE_VERSION = 11;

	/**
	 * Table names used both in the CREATE and DROP statements and in every switch; the two
	 * association tables hold one row per book-label or book-collection pair.
	 */
	private static final String DATABASE_BOOKS_TABLE = "books";

	private static final String DATABASE_BOOKMARKS_TABLE = "bookmarks";

	private static final String DATABASE_LABELS_TABLE = "labels";

	private static final String DATABASE_LABELASSOCIATIONS_TABLE = "labelassociations";

	private static final String DATABASE_COLLECTIONS_TABLE = "collections";

	private static final String DATABASE_COLLECTIONASSOCIATIONS_TABLE = "collectionassociations";

	/**
	 * Codes returned by uriMatcher; each must be distinct because the switches in delete, getType,
	 * insert, query and update pick their case by it. SEARCH is handled only by query.
	 */
	private static final int SEARCH = 0;

	private static final int BOOKS = 1;

	private static final int BOOK_ID = 2;

	private static final int BOOKMARKS = 3;

	private static final int BOOKMARK_ID = 4;

	private static final int LABELS = 5;

	private static final int LABEL_ID = 6;

	private static final int LABELASSOCIATIONS = 7;

	private static final int LABELASSOCIATION_ID = 8;

	private static final int COLLECTIONS = 9;

	private static final int COLLECTION_ID = 10;

	private static final int COLLECTIONASSOCIATIONS = 11;

	private static final int COLLECTIONASSOCIATION_ID = 12;

	/**
	 * Relation codes 13 to 22 select rows of one table by membership or non-membership in an
	 * association table, or by author; only query reads them, and getType reports each as a list
	 * type.
	 */
	private static final int LABEL_BOOKS = 13;

	private static final int LABEL_OTHERBOOKS = 14;

	private static final int COLLECTION_BOOKS = 15;

	private static final int COLLECTION_OTHERBOOKS = 16;

	private static final int BOOK_LABELS = 17;

	private static final int BOOK_OTHERLABELS = 18;

	private static final int BOOK_COLLECTIONS = 19;

	private static final int BOOK_OTHERCOLLECTIONS = 20;

	private static final int AUTHOR_BOOKS = 21;

	private static final int AUTHOR_OTHERBOOKS = 22;

	private static final UriMatcher uriMatcher;

	static {
		// NO_MATCH is what match returns for an unregistered URI, which reaches the default case
		// and an IllegalArgumentException in every method.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// The bare suggestion path and one with a trailing query segment both map to SEARCH; query
		// tells them apart by segment count.
		uriMatcher.addURI(Library.AUTHORITY, "search_suggest_query",
				SEARCH);
		uriMatcher.addURI(Library.AUTHORITY, "search_suggest_query/*", SEARCH);
		
		uriMatcher.addURI(Library.AUTHORITY, "books", BOOKS);
		// The '#' wildcard matches only a numeric segment, so the id later read with
		// getPathSegments().get(1) is digits when concatenated into SQL. For books/42/labels the
		// segments are books, 42 and labels, and get(1) returns 42.
		uriMatcher.addURI(Library.AUTHORITY, "books/#",
				BOOK_ID);
		uriMatcher.addURI(Library.AUTHORITY, "books/#/labels",
				BOOK_LABELS);
		uriMatcher.addURI(Library.AUTHORITY, "books/#/otherlabels",
				BOOK_OTHERLABELS);
		uriMatcher.addURI(Library.AUTHORITY, "books/#/collections",
				BOOK_COLLECTIONS);
		uriMatcher.addURI(Library.AUTHORITY, "books/#/othercollections",
				BOOK_OTHERCOLLECTIONS);

		uriMatcher.addURI(Library.AUTHORITY,
				"bookmarks", BOOKMARKS);
		uriMatcher.addURI(Library.AUTHORITY,
				"bookmarks/#", BOOKMARK_ID);

		uriMatcher.addURI(Library.AUTHORITY, "labels",
				LABELS);
		uriMatcher.addURI(Library.AUTHORITY, "labels/#",
				LABEL_ID);
		uriMatcher.addURI(Library.AUTHORITY, "labels/#/books",
				LABEL_BOOKS);
		uriMatcher.addURI(Library.AUTHORITY, "labels/#/otherbooks",
				LABEL_OTHERBOOKS);

		uriMatcher.addURI(Library.AUTHORITY,
				"labelassociations", LABELASSOCIATIONS);
		uriMatcher
				.addURI(Library.AUTHORITY,
						"labelassociations/#",
						LABELASSOCIATION_ID);

		uriMatcher.addURI(Library.AUTHORITY,
				"collections", COLLECTIONS);
		uriMatcher.addURI(Library.AUTHORITY,
				"collections/#", COLLECTION_ID);
		uriMatcher.addURI(Library.AUTHORITY,
				"collections/#/books",
				COLLECTION_BOOKS);
		uriMatcher.addURI(Library.AUTHORITY,
				"collections/#/otherbooks",
				COLLECTION_OTHERBOOKS);

		uriMatcher
				.addURI(Library.AUTHORITY,
						"collectionassociations",
						COLLECTIONASSOCIATIONS);
		uriMatcher
				.addURI(Library.AUTHORITY,
						"collectionassociations/#", COLLECTIONASSOCIATION_ID);

		// The '*' wildcard matches any text within the segment, so the author can contain spaces
		// or quotes; query escapes it instead of concatenating it.
		uriMatcher.addURI(Library.AUTHORITY, "authors/*/books",
				AUTHOR_BOOKS);
		uriMatcher.addURI(Library.AUTHORITY, "authors/*/otherbooks",
				AUTHOR_OTHERBOOKS);

	}

	/**
	 * Projection map used only for SEARCH queries: it renames title, author and _id to the column
	 * names the search framework reads, and keeps _id itself. With a null projection the builder
	 * selects all four mapped expressions.
	 */
	private static final HashMap<String, String> SUGGESTION_PROJECTION_MAP;
	static {
		SUGGESTION_PROJECTION_MAP = new HashMap<String, String>();
		SUGGESTION_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
				"title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1);
		SUGGESTION_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
				"author AS "  +  SearchManager.SUGGEST_COLUMN_TEXT_2);
		// _id is returned both under its own name and aliased as the intent data id, so a chosen
		// suggestion carries the book's row id.
		SUGGESTION_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
				"_id AS " +  SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		SUGGESTION_PROJECTION_MAP.put("_id", "_id");
	}

	/**
	 * Single writable handle opened in onCreate and reused by every operation below.
	 */
	private SQLiteDatabase libraryDB;

	// //////////////
	// Getters //
	// //////////////

	/**
	 * Returns the database name.
	 * 
	 * @return The database name.
	 */
	public static String getDatabaseName() {
		return DATABASE_NAME;
	}

	// //////////////
	// Inner classes //
	// //////////////

	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Binds the helper to DATABASE_NAME and DATABASE_VERSION; getWritableDatabase then calls
		 * onCreate or onUpgrade depending on what it finds on disk.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when no database exists yet. Flag and date columns such as isstarted and
			// created_date default to 0 so inserts may omit them, while title and _data must be
			// supplied or the insert fails.
			db.execSQL("CREATE TABLE " + DATABASE_BOOKS_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "title TEXT NOT NULL, " 
					+ "author TEXT, " 
					+ "date TEXT, "
					+ "publisher TEXT, " 
					+ "_data TEXT NOT NULL, " 
					+ "_cover TEXT, "
					+ "_thumb_cover TEXT, " 
					+ "note TEXT, " 
					+ "rating INTEGER, " 
					+ "last_position INTEGER, "
					+ "isstarted INTEGER NOT NULL DEFAULT 0, "
					+ "isfinished INTEGER NOT NULL DEFAULT 0, "
					+ "iscurrent INTEGER NOT NULL DEFAULT 0, "
					+ "created_date INTEGER NOT NULL DEFAULT 0, "
					+ "last_date INTEGER, "
					+ "finished_date INTEGER, "
					+ "source_id INTEGER);");

			// Bookmarks refer to books only through book_id; no foreign key or cascade is
			// declared, so removing a book's dependent rows is up to callers.
			db.execSQL("CREATE TABLE " + DATABASE_BOOKMARKS_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "book_id INTEGER NOT NULL, "
					+ "spine_index INTEGER NOT NULL, "
					+ "position FLOAT NOT NULL, "
					+ "title TEXT, " 
					+ "note TEXT, " 
					+ "chapter TEXT, "
					+ "isbookmark INTEGER NOT NULL DEFAULT 0, "
					+ "created_date INTEGER NOT NULL, "
					+ "modified_date INTEGER NOT NULL DEFAULT 0);");

			db.execSQL("CREATE TABLE " + DATABASE_LABELS_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT NOT NULL);");

			// One row per label-book pair; the schema has no unique constraint, so the same pair
			// can be inserted twice.
			db.execSQL("CREATE TABLE " + DATABASE_LABELASSOCIATIONS_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "label_id INTEGER NOT NULL, "
					+ "book_id INTEGER NOT NULL);");

			db.execSQL("CREATE TABLE " + DATABASE_COLLECTIONS_TABLE + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT NOT NULL, "
					+ "note TEXT);");

			db.execSQL("CREATE TABLE " + DATABASE_COLLECTIONASSOCIATIONS_TABLE+ " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "collection_id INTEGER NOT NULL, "
					+ "book_id INTEGER NOT NULL);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Content provider database", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");

			// All six tables are dropped whatever oldVersion is, then recreated through onCreate,
			// so every upgrade starts from an empty schema.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BOOKS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BOOKMARKS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_LABELS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_LABELASSOCIATIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_COLLECTIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_COLLECTIONASSOCIATIONS_TABLE);

			onCreate(db);
		}
	}

	// ///////////////////////////////////
	// ContentProvider implementation //
	// ///////////////////////////////////

	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		// Opening here triggers schema creation or upgrade on first use; the boolean tells the
		// framework whether the provider started.
		libraryDB = dbHelper.getWritableDatabase();
		return (libraryDB == null) ? false : true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (uriMatcher.match(uri)) {
		// Collection URIs pass the caller's selection straight through; a null selection deletes
		// every row of the table.
		case BOOKS:
			count = libraryDB.delete(DATABASE_BOOKS_TABLE, selection,
					selectionArgs);
			break;
		// For id URIs the row id is ANDed with any caller selection: books/7 with selection rating
		// > 3 deletes where _id = 7 AND (rating > 3), and selectionArgs still bind to the
		// placeholders in the caller's part.
		case BOOK_ID:
			String bookID = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(DATABASE_BOOKS_TABLE,
							"_id"
									+ " = "
									+ bookID
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case BOOKMARKS:
			count = libraryDB.delete(DATABASE_BOOKMARKS_TABLE, selection,
					selectionArgs);
			break;
		case BOOKMARK_ID:
			String bookmarkID = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(DATABASE_BOOKMARKS_TABLE,
							"_id"
									+ " = "
									+ bookmarkID
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case LABELS:
			count = libraryDB.delete(DATABASE_LABELS_TABLE, selection,
					selectionArgs);
			break;
		case LABEL_ID:
			String labelID = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(DATABASE_LABELS_TABLE,
							"_id"
									+ " = "
									+ labelID
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case LABELASSOCIATIONS:
			count = libraryDB.delete(DATABASE_LABELASSOCIATIONS_TABLE,
					selection, selectionArgs);
			break;
		case LABELASSOCIATION_ID:
			String labelassociationID = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(DATABASE_LABELASSOCIATIONS_TABLE,
							"_id"
									+ " = "
									+ labelassociationID
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case COLLECTIONS:
			count = libraryDB.delete(DATABASE_COLLECTIONS_TABLE, selection,
					selectionArgs);
			break;
		case COLLECTION_ID:
			String collectionID = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(DATABASE_COLLECTIONS_TABLE,
							"_id"
									+ " = "
									+ collectionID
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case COLLECTIONASSOCIATIONS:
			count = libraryDB.delete(DATABASE_COLLECTIONASSOCIATIONS_TABLE,
					selection, selectionArgs);
			break;
		case COLLECTIONASSOCIATION_ID:
			String collectionAssociationID = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(DATABASE_COLLECTIONASSOCIATIONS_TABLE,
							"_id"
									+ " = "
									+ collectionAssociationID
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of the exact URI are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Relation URIs report the list type of the table their rows come from; labels/3/books is
		// a list of books, books/3/labels a list of labels.
		switch (uriMatcher.match(uri)) {
		case BOOKS:
			return Library.Books.CONTENT_TYPE;
		case BOOK_ID:
			return Library.Books.CONTENT_ITEM_TYPE;
		case LABELS:
			return Library.Labels.CONTENT_TYPE;
		case LABEL_ID:
			return Library.Labels.CONTENT_ITEM_TYPE;
		case LABELASSOCIATIONS:
			return Library.LabelAssociations.CONTENT_TYPE;
		case LABELASSOCIATION_ID:
			return Library.LabelAssociations.CONTENT_ITEM_TYPE;
		case BOOKMARKS:
			return Library.Bookmarks.CONTENT_TYPE;
		case BOOKMARK_ID:
			return Library.Bookmarks.CONTENT_ITEM_TYPE;
		case COLLECTIONS:
			return Library.Collections.CONTENT_TYPE;
		case COLLECTION_ID:
			return Library.Collections.CONTENT_ITEM_TYPE;
		case COLLECTIONASSOCIATIONS:
			return Library.CollectionAssociations.CONTENT_TYPE;
		case COLLECTIONASSOCIATION_ID:
			return Library.CollectionAssociations.CONTENT_ITEM_TYPE;
		case LABEL_BOOKS:
			return Library.Books.CONTENT_TYPE;
		case LABEL_OTHERBOOKS:
			return Library.Books.CONTENT_TYPE;
		case COLLECTION_BOOKS:
			return Library.Books.CONTENT_TYPE;
		case COLLECTION_OTHERBOOKS:
			return Library.Books.CONTENT_TYPE;
		case BOOK_LABELS:
			return Library.Labels.CONTENT_TYPE;
		case BOOK_OTHERLABELS:
			return Library.Labels.CONTENT_TYPE;
		case BOOK_COLLECTIONS:
			return Library.Collections.CONTENT_TYPE;
		case BOOK_OTHERCOLLECTIONS:
			return Library.Collections.CONTENT_TYPE;
		case AUTHOR_BOOKS:
			return Library.Books.CONTENT_TYPE;
		case AUTHOR_OTHERBOOKS:
			return Library.Books.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName;
		Uri contentUri;

		// Only the six collection URIs accept inserts; id and relation URIs reach the default case
		// and throw.
		switch (uriMatcher.match(uri)) {
		case BOOKS:
			tableName = DATABASE_BOOKS_TABLE;
			contentUri = Library.Books.CONTENT_URI;
			break;
		case BOOKMARKS:
			tableName = DATABASE_BOOKMARKS_TABLE;
			contentUri = Library.Bookmarks.CONTENT_URI;
			break;
		case LABELS:
			tableName = DATABASE_LABELS_TABLE;
			contentUri = Library.Labels.CONTENT_URI;
			break;
		case LABELASSOCIATIONS:
			tableName = DATABASE_LABELASSOCIATIONS_TABLE;
			contentUri = Library.LabelAssociations.CONTENT_URI;
			break;
		case COLLECTIONS:
			tableName = DATABASE_COLLECTIONS_TABLE;
			contentUri = Library.Collections.CONTENT_URI;
			break;
		case COLLECTIONASSOCIATIONS:
			tableName = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			contentUri = Library.CollectionAssociations.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// SQLiteDatabase.insert returns the new rowid or -1 on error; with AUTOINCREMENT ids start
		// at 1, so rowID > 0 separates success from failure.
		long rowID = libraryDB.insert(tableName, "", values);
		if (rowID > 0) {
			// Both the notification and the returned value use the new row's own URI, the table's
			// content URI with the id appended.
			Uri _uri = ContentUris.withAppendedId(contentUri, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		// A failed insert surfaces to the caller as an SQLException rather than a null URI.
		throw new SQLException("Failed to insert row into " + uri);

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Each case appends its own WHERE fragment to this builder; the builder later wraps it in
		// parentheses and ANDs it with the caller's selection.
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		String orderBy;
		String tableName;
		switch (uriMatcher.match(uri)) {
		case SEARCH:
			tableName = DATABASE_BOOKS_TABLE;
			orderBy = "title ASC";
			// "search_suggest_query" with no trailing segment has no filter and lists every book.
			// A typed "tolk" becomes the literal '%tolk%', which matches either column.
			String query = (uri.getPathSegments().size() > 1) ? uri.getLastPathSegment() : null;
			// Both LIKE patterns are escaped literals, and because the builder parenthesizes the
			// appended OR clause, a caller selection narrows both alternatives rather than only
			// the title test.
			if (!TextUtils.isEmpty(query)) {
				sqlBuilder.appendWhere("author LIKE ");
				sqlBuilder.appendWhereEscapeString('%' + query + '%');
				sqlBuilder.appendWhere(" OR ");
				sqlBuilder.appendWhere("title LIKE ");
				sqlBuilder.appendWhereEscapeString('%' + query + '%');
			}
			// Only this case uses the projection map, so other URIs return the table's real column
			// names.
			sqlBuilder.setProjectionMap(SUGGESTION_PROJECTION_MAP);
			break;
		case BOOKS:
			tableName = DATABASE_BOOKS_TABLE;
			orderBy = "title ASC";
			break;
		case AUTHOR_BOOKS:
			tableName = DATABASE_BOOKS_TABLE;
			orderBy = "title ASC";
			// the author name comes from the URI, so it is escaped as a literal
			sqlBuilder.appendWhere("author=");
			sqlBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		case AUTHOR_OTHERBOOKS:
			tableName = DATABASE_BOOKS_TABLE;
			orderBy = "title ASC";
			// A comparison with NULL is never true, so books whose author is NULL appear in
			// neither AUTHOR_BOOKS nor AUTHOR_OTHERBOOKS.
			sqlBuilder.appendWhere("author<>");
			sqlBuilder.appendWhereEscapeString(uri.getPathSegments().get(1));
			break;
		case BOOK_ID:
			tableName = DATABASE_BOOKS_TABLE;
			orderBy = "title ASC";
			// No caller selection is merged here; the builder combines this id clause with it
			// later.
			sqlBuilder.appendWhere("_id = "
					+ uri.getPathSegments().get(1));
			break;
		case BOOK_LABELS:
			tableName = DATABASE_LABELS_TABLE;
			orderBy = "name ASC";
			// The subquery yields the label ids paired with the book; for books/5/labels the
			// clause is _id IN (SELECT label_id FROM labelassociations WHERE book_id=5).
			sqlBuilder.appendWhere("_id"
					+ " IN "
					+ "(SELECT label_id"
					+ " FROM " + DATABASE_LABELASSOCIATIONS_TABLE + " WHERE "
					+ "book_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case BOOK_OTHERLABELS:
			tableName = DATABASE_LABELS_TABLE;
			orderBy = "name ASC";
			// Complement of BOOK_LABELS: labels not paired with the book, so a book with no
			// associations gets every label.
			sqlBuilder.appendWhere("_id"
					+ " NOT IN "
					+ "(SELECT label_id"
					+ " FROM " + DATABASE_LABELASSOCIATIONS_TABLE + " WHERE "
					+ "book_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case BOOK_COLLECTIONS:
			tableName = DATABASE_COLLECTIONS_TABLE;
			orderBy = "name ASC";
			// Same membership pattern as BOOK_LABELS, read through the collection association
			// table.
			sqlBuilder.appendWhere("_id"
					+ " IN "
					+ "(SELECT "
					+ "collection_id"
					+ " FROM " + DATABASE_COLLECTIONASSOCIATIONS_TABLE
					+ " WHERE " + "book_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case BOOK_OTHERCOLLECTIONS:
			tableName = DATABASE_COLLECTIONS_TABLE;
			orderBy = "name ASC";
			sqlBuilder.appendWhere("_id"
					+ " NOT IN "
					+ "(SELECT "
					+ "collection_id"
					+ " FROM " + DATABASE_COLLECTIONASSOCIATIONS_TABLE
					+ " WHERE " + "book_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case BOOKMARKS:
			tableName = DATABASE_BOOKMARKS_TABLE;
			// Bookmarks default to the most recently modified first, unlike the name or title
			// order used for the other tables.
			orderBy = "modified_date DESC";
			break;
		case BOOKMARK_ID:
			tableName = DATABASE_BOOKMARKS_TABLE;
			orderBy = "modified_date DESC";
			sqlBuilder.appendWhere("_id = "
					+ uri.getPathSegments().get(1));
			break;
		case LABELS:
			tableName = DATABASE_LABELS_TABLE;
			orderBy = "name ASC";
			break;
		case LABELASSOCIATIONS:
			tableName = DATABASE_LABELASSOCIATIONS_TABLE;
			// Associations are grouped by book, then by label, so pairs for one book come out
			// together.
			orderBy = "book_id ASC, "
					+ "label_id ASC";
			break;
		case LABELASSOCIATION_ID:
			tableName = DATABASE_LABELASSOCIATIONS_TABLE;
			orderBy = "book_id ASC, "
					+ "label_id ASC";
			sqlBuilder.appendWhere("_id = "
					+ uri.getPathSegments().get(1));
			break;
		case LABEL_ID:
			tableName = DATABASE_LABELS_TABLE;
			orderBy = "name ASC";
			sqlBuilder
					.appendWhere("_id = "
							+ uri.getPathSegments().get(1));
			break;
		case LABEL_BOOKS:
			tableName = DATABASE_BOOKS_TABLE;
			orderBy = "title ASC";
			// Reverse direction of BOOK_LABELS: book ids paired with the label taken from
			// labels/#/books.
			sqlBuilder.appendWhere("_id"
					+ " IN "
					+ "(SELECT book_id FROM "
					+ DATABASE_LABELASSOCIATIONS_TABLE + " WHERE "
					+ "label_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case LABEL_OTHERBOOKS:
			tableName = DATABASE_BOOKS_TABLE;
			orderBy = "title ASC";
			// Books not carrying the label; a label with no associations returns every book.
			sqlBuilder.appendWhere("_id"
					+ " NOT IN "
					+ "(SELECT book_id FROM "
					+ DATABASE_LABELASSOCIATIONS_TABLE + " WHERE "
					+ "label_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case COLLECTIONS:
			tableName = DATABASE_COLLECTIONS_TABLE;
			orderBy = "name ASC";
			break;
		case COLLECTIONASSOCIATIONS:
			tableName = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			orderBy = "book_id ASC, "
					+ "collection_id ASC";
			break;
		case COLLECTIONASSOCIATION_ID:
			tableName = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			orderBy = "book_id ASC, "
					+ "collection_id ASC";
			sqlBuilder.appendWhere("_id = "
					+ uri.getPathSegments().get(1));
			break;
		case COLLECTION_ID:
			tableName = DATABASE_COLLECTIONS_TABLE;
			orderBy = "name ASC";
			sqlBuilder.appendWhere("_id = "
					+ uri.getPathSegments().get(1));
			break;
		case COLLECTION_BOOKS:
			tableName = DATABASE_BOOKS_TABLE;
			orderBy = "title ASC";
			// Books in the collection; collections/8/books filters on collection_id=8.
			sqlBuilder.appendWhere("_id"
					+ " IN "
					+ "(SELECT "
					+ "book_id"
					+ " FROM "
					+ DATABASE_COLLECTIONASSOCIATIONS_TABLE
					+ " WHERE "
					+ "collection_id"
					+ "="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case COLLECTION_OTHERBOOKS:
			tableName = DATABASE_BOOKS_TABLE;
			orderBy = "title ASC";
			// Books outside the collection; an empty collection returns every book.
			sqlBuilder.appendWhere("_id"
					+ " NOT IN "
					+ "(SELECT "
					+ "book_id"
					+ " FROM "
					+ DATABASE_COLLECTIONASSOCIATIONS_TABLE
					+ " WHERE "
					+ "collection_id"
					+ "="
					+ uri.getPathSegments().get(1) + ")");
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// Every non-throwing case sets tableName, and each case names exactly one table; relations
		// are expressed as subqueries, not joins.
		sqlBuilder.setTables(tableName);

		// A caller's sortOrder replaces the per-case default entirely; an empty string counts as
		// absent.
		String orderByClause = TextUtils.isEmpty(sortOrder) ? orderBy
				: sortOrder;

		// Grouping and having are not used; the combined WHERE is the builder fragment in
		// parentheses ANDed with the caller's selection.
		Cursor c = sqlBuilder.query(libraryDB, projection, selection,
				selectionArgs, null, null, orderByClause);

		// Registers the cursor on the requested URI so a notifyChange from delete, insert or
		// update can tell its observers to requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs){
		int count;
		String tableName;
		switch (uriMatcher.match(uri)) {
		// As in delete, collection URIs apply the caller's selection as is, and a null selection
		// updates every row.
		case BOOKS:
			tableName = DATABASE_BOOKS_TABLE;
			break;
		case BOOK_ID:
			tableName = DATABASE_BOOKS_TABLE;
			String bookID = uri.getPathSegments().get(1);
			// The caller's selection is rewritten in place so libraryDB.update sees, for example,
			// _id = 9 AND (note IS NULL) for books/9 with selection note IS NULL.
			selection = "_id = " + bookID
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			break;
		case BOOKMARKS:
			tableName = DATABASE_BOOKMARKS_TABLE;
			break;
		case BOOKMARK_ID:
			tableName = DATABASE_BOOKMARKS_TABLE;
			String bookmarkID = uri.getPathSegments().get(1);
			selection = "_id = " + bookmarkID
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			break;
		case LABELS:
			tableName = DATABASE_LABELS_TABLE;
			break;
		case LABEL_ID:
			tableName = DATABASE_LABELS_TABLE;
			String labelID = uri.getPathSegments().get(1);
			selection = "_id = " + labelID
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			break;
		case LABELASSOCIATIONS:
			tableName = DATABASE_LABELASSOCIATIONS_TABLE;
			break;
		case LABELASSOCIATION_ID:
			tableName = DATABASE_LABELASSOCIATIONS_TABLE;
			String labelassociationID = uri.getPathSegments().get(1);
			selection = "_id = " + labelassociationID
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			break;
		case COLLECTIONS:
			tableName = DATABASE_COLLECTIONS_TABLE;
			break;
		case COLLECTION_ID:
			tableName = DATABASE_COLLECTIONS_TABLE;
			String collectionID = uri.getPathSegments().get(1);
			selection = "_id = " + collectionID
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			break;
		case COLLECTIONASSOCIATIONS:
			tableName = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			break;
		case COLLECTIONASSOCIATION_ID:
			tableName = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			String collectionassociationID = uri.getPathSegments().get(1);
			selection = "_id = " + collectionassociationID
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// values goes to the chosen table unchanged; any key naming a column absent from that
		// table makes SQLite reject the update.
		count = libraryDB.update(tableName, values,
				selection, selectionArgs);
		// The notification goes to the URI as requested, not to each changed row's own URI.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
