/*
 * Defines the library provider's contract under one authority. For the books, bookmarks, labels,
 * collections, association and authors tables it gives the content URI and MIME types, and for
 * most of them column names and sort orders too. Each column interface is combined with
 * BaseColumns, so a table class exposes _ID next to its own columns. Static helpers build nested
 * URIs that pair a book with labels or collections, or pair a label, collection or author with
 * books. Sort order constants are ORDER BY clauses ready to pass to a query.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Library {
	
	private Library() {}
	public final static String AUTHORITY = "com.velsavo.android.oreilly.isbn9781449392277.provider.library";
	
	public final static String DIR_TYPE_PREFIX = "vnd.android.cursor.dir/vnd.velsavo";
	public final static String ITEM_TYPE_PREFIX = "vnd.android.cursor.item/vnd.velsavo";
	
	/**
	 * Column names of the books table, reachable as Books.X through the interface Books
	 * implements.
	 */
	public interface BooksColumns {
		public final static String AUTHOR = "author";
		public final static String TITLE = "title";
		public final static String DATE = "date";

		public final static String NOTE = "note";
		public final static String PUBLISHER = "publisher";
		public final static String _COVER = "_cover";
		public final static String _THUMB_COVER = "_thumb_cover";
		public final static String _DATA = "_data";
		public final static String RATING = "rating";
		
		public final static String CREATED_DATE = "created_date";
		
		public final static String ISSTARTED = "isstarted";
		
		public final static String ISFINISHED = "isfinished";
		public final static String FINISHED_DATE = "finished_date";
		
		public final static String SOURCE_ID = "source_id";
		public final static String LAST_POSITION = "last_position";
		public final static String LAST_DATE = "last_date";
		
		public final static String ISCURRENT = "iscurrent";
		
		@Deprecated public final static String ISSOURCEFEEDBOOKS = "issoucefeedbooks";
	}

	/**
	 * The private constructor means the class only carries constants.
	 */
	public final static class Books implements BaseColumns, BooksColumns {
		
		private Books(){}
		
		public final static String PATH = "books";
		
		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
		
		/**
		 * Where clause matching rows whose ISCURRENT column equals 1.
		 */
		public final static String CURRENT_SELECTION = ISCURRENT + "=1";
		
		/**
		 * The default equals TITLE_SORT_ORDER: alphabetical by title.
		 */
		public final static String DEFAULT_SORT_ORDER = TITLE + " ASC";
		public final static String AUTHOR_SORT_ORDER = AUTHOR + " ASC";
		public final static String TITLE_SORT_ORDER = TITLE + " ASC";
		/**
		 * Descending, so the largest CREATED_DATE comes first.
		 */
		public final static String CREATED_DATE_SORT_ORDER = CREATED_DATE + " DESC";

		public final static String RATING_SORT_ORDER = RATING + " DESC";
		
		/**
		 * Descending, so the largest LAST_DATE comes first.
		 */
		public final static String LAST_SORT_ORDER = LAST_DATE + " DESC";
		
		public final static String CONTENT_TYPE = DIR_TYPE_PREFIX + ".books";
		
		/**
		 * The item type ends in the singular "book", while the dir type uses "books".
		 */
		public final static String CONTENT_ITEM_TYPE = ITEM_TYPE_PREFIX + ".book";
	}

	public final static Uri getUriLabelsOnBook(long bookId) {
		return Uri.withAppendedPath(ContentUris.withAppendedId(Books.CONTENT_URI, bookId), "labels");
	}

	public final static Uri getUriLabelsNotOnBook(long bookId) {
		return Uri.withAppendedPath(ContentUris.withAppendedId(Books.CONTENT_URI, bookId), "otherlabels");
	}

	public final static Uri getUriCollectionsOnBook(long bookId) {
		return Uri.withAppendedPath(ContentUris.withAppendedId(Books.CONTENT_URI, bookId), "collections");
	}

	public final static Uri getUriCollectionsNotOnBook(long bookId) {
		return Uri.withAppendedPath(ContentUris.withAppendedId(Books.CONTENT_URI, bookId), "othercollections");
	}

	/**
	 * Same pattern rooted at a label: labels/<id>/books here, and labels/<id>/otherbooks in the
	 * next method.
	 */
	public final static Uri getUriBooksWithLabel(long labelId) {
		return Uri.withAppendedPath(ContentUris.withAppendedId(Labels.CONTENT_URI, labelId), "books");
	}

	public final static Uri getUriBooksWithoutLabel(long labelId) {
		return Uri.withAppendedPath(ContentUris.withAppendedId(Labels.CONTENT_URI, labelId), "otherbooks");
	}

	/**
	 * Rooted at a collection: collections/<id>/books here, and collections/<id>/otherbooks in the
	 * next method.
	 */
	public final static Uri getUriBooksWithCollection(long collectionId) {
		return Uri.withAppendedPath(ContentUris.withAppendedId(Collections.CONTENT_URI, collectionId), "books");
	}

	public final static Uri getUriBooksWithoutCollection(long collectionId) {
		return Uri.withAppendedPath(ContentUris.withAppendedId(Collections.CONTENT_URI, collectionId), "otherbooks");
	}
	
	/**
	 * Authors are addressed by name, not id, and a null author throws at replace. For example, A
	 * "B" becomes A ""B"", then A%20%22%22B%22%22, giving authors/A%20%22%22B%22%22/books.
	 */
	public final static Uri getUriBooksFromAuthor(String author) {
		// double any quotes in the author name
		String textToEncode = author.replace("\"", "\"\"");
		// withAppendedPath takes an encoded path, so the name is encoded to stay one segment and
		// the "/" before books starts a new one.
		return Uri.withAppendedPath(Authors.CONTENT_URI, Uri.encode(textToEncode) + "/books");
	}
	
	/**
	 * Escapes and encodes the name the same way as getUriBooksFromAuthor, but ends in otherbooks.
	 */
	public final static Uri getUriBooksNotFromAuthor(String author) {
		// double any quotes in the author name
		String textToEncode = author.replace("\"", "\"\"");
		return Uri.withAppendedPath(Authors.CONTENT_URI, Uri.encode(textToEncode) + "/otherbooks");
	}
	
	public interface BookmarksColumns {
		public final static String BOOK_ID = "book_id";
		
		public final static String NOTE = "note";
		public final static String CREATED_DATE = "created_date";
		public final static String MODIFIED_DATE = "modified_date";
		
		public final static String TITLE = "title";
		public final static String CHAPTER = "chapter";
		
		public final static String POSITION = "position";
		
		public final static String SPINE_INDEX = "spine_index";
		
		public final static String ISBOOKMARK = "isbookmark";
	}

	public final static class Bookmarks implements BaseColumns, BookmarksColumns {
		
		private Bookmarks(){}
		
		public final static String PATH = "bookmarks";
		
		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
		
		public final static String MODIFIED_DATE_SORT_ORDER = MODIFIED_DATE + " DESC";
		/**
		 * Sorts by spine index, then by position within that index, both ascending.
		 */
		public final static String POSITION_SORT_ORDER = SPINE_INDEX + " ASC, " + POSITION + " ASC";
		
		/**
		 * By default, bookmarks with the largest MODIFIED_DATE come first.
		 */
		public final static String DEFAULT_SORT_ORDER = MODIFIED_DATE_SORT_ORDER;
		
		public final static String CONTENT_TYPE = DIR_TYPE_PREFIX + ".bookmarks";

		public final static String CONTENT_ITEM_TYPE = ITEM_TYPE_PREFIX + ".bookmark";
	}

	public interface LabelsColumns {
		public final static String NAME = "name";
	}

	public final static class Labels implements BaseColumns, LabelsColumns {

		private Labels(){}
		
		public final static String PATH = "labels";
		
		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
		
		/**
		 * Default and name orders are the same clause: name ascending.
		 */
		public final static String DEFAULT_SORT_ORDER = NAME + " ASC";
		public final static String NAME_SORT_ORDER = NAME + " ASC";
		
		public final static String CONTENT_TYPE = DIR_TYPE_PREFIX + ".labels";

		public final static String CONTENT_ITEM_TYPE = ITEM_TYPE_PREFIX + ".label";
	}

	public interface LabelAssociationsColumns {
		public final static String BOOK_ID = "book_id";
		public final static String LABEL_ID = "label_id";
	}

	/**
	 * Each row pairs a BOOK_ID with a LABEL_ID, plus its own _ID from BaseColumns.
	 */
	public final static class LabelAssociations implements BaseColumns, LabelAssociationsColumns {

		private LabelAssociations(){}
		public final static String PATH = "labelassociations";
		
		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
		
		/**
		 * Groups rows by book, then by label within each book.
		 */
		public final static String DEFAULT_SORT_ORDER = BOOK_ID + " ASC, " + LABEL_ID + " ASC";
		
		public final static String CONTENT_TYPE = DIR_TYPE_PREFIX + ".labelassociations";

		public final static String CONTENT_ITEM_TYPE = ITEM_TYPE_PREFIX + ".labelassociation";
	}

	public interface CollectionsColumns {
		public final static String NAME = "name";
		public final static String NOTE = "note";
	}

	public final static class Collections implements BaseColumns, CollectionsColumns {

		private Collections(){}

		public final static String PATH = "collections";

		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * As with labels, the default and name orders are both name ascending.
		 */
		public final static String DEFAULT_SORT_ORDER = NAME + " ASC";
		public final static String NAME_SORT_ORDER = NAME + " ASC";

		public final static String CONTENT_TYPE = DIR_TYPE_PREFIX + ".collections";

		public final static String CONTENT_ITEM_TYPE = ITEM_TYPE_PREFIX + ".collection";
	}

	public interface CollectionAssociationsColumns {
		public final static String BOOK_ID = "book_id";
		public final static String COLLECTION_ID = "collection_id";
	}

	public final static class CollectionAssociations implements BaseColumns, CollectionAssociationsColumns {

		private CollectionAssociations(){}
		public final static String PATH = "collectionassociations";

		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		/**
		 * Groups rows by book, then by collection within each book.
		 */
		public final static String DEFAULT_SORT_ORDER = BOOK_ID + " ASC, " + COLLECTION_ID + " ASC";

		public final static String CONTENT_TYPE = DIR_TYPE_PREFIX + ".collectionassociations";

		public final static String CONTENT_ITEM_TYPE = ITEM_TYPE_PREFIX + ".collectionassociation";
	}

	/**
	 * Defines no columns or sort orders; authors are reached by name through getUriBooksFromAuthor
	 * and getUriBooksNotFromAuthor.
	 */
	public final static class Authors {

		private Authors(){}
		public final static String PATH = "authors";

		public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

		public final static String CONTENT_TYPE = DIR_TYPE_PREFIX + ".authors";

		public final static String CONTENT_ITEM_TYPE = ITEM_TYPE_PREFIX + ".author";
	}
}
