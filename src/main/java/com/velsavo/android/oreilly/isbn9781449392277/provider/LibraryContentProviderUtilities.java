/*
 * Static helpers that read and change the library content provider's books, bookmarks, labels,
 * collections and the association rows linking books to labels and collections. Each method builds
 * either a row Uri with ContentUris.withAppendedId or a selection string from column names, then
 * runs one or a few query, update, insert or delete calls on the given ContentResolver, and closes
 * every cursor it opens in a finally block. Deleting a book, label or collection also deletes the
 * association rows that point at it, so later lookups do not find links to rows that are gone. The
 * get...Uri and get...Association methods look a row up by name or by ids and insert one when
 * nothing matches. The getSelection... methods read association rows and turn them into WHERE
 * fragments for a later query, and return null when no association matches.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.URLUtil;

import com.velsavo.android.oreilly.isbn9781449392277.utilities.LibraryIOUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A class that provides utility functions for interacting with the Library content provider.
 */
public class LibraryContentProviderUtilities {

    private static final String TAG = "LibraryContentProviderUtilities";
    private static final boolean LOCAL_LOGV = false;

    /*
     * Ensure the class can't be instantiated
     */
    private LibraryContentProviderUtilities() {
    }

    /**
     * Updates only the title column of the one book row addressed by id; the row Uri already
     * limits the update, so no selection is passed, and the count of changed rows is discarded.
     */
    public static void renameBookTitle(final ContentResolver contentResolver, final long id, final String bookTitle) {
        final ContentValues values = new ContentValues();
        values.put("title", bookTitle);
        final Uri row = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        contentResolver.update(row, values, null, null);
    }

    /**
     * Same single-row update as renameBookTitle but for the author column; other books by the same
     * author keep the old name, unlike renameAuthor, which matches books by name.
     */
    public static void renameBookAuthor(final ContentResolver contentResolver, final long id, final String author) {
        final ContentValues values = new ContentValues();
        values.put("author", author);
        final Uri row = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        contentResolver.update(row, values, null, null);
    }

    /**
     * Stores the cover Uri in its string form in _cover, which getBookCoverUri parses back into a
     * Uri; coverFileName must not be null because toString is called on it.
     */
    public static void setBookCoverUri(final ContentResolver contentResolver, final long id, final Uri coverFileName) {
        final ContentValues values = new ContentValues();
        values.put("_cover", coverFileName.toString());
        final Uri row = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        contentResolver.update(row, values, null, null);
    }

    /**
     * Same as setBookCoverUri but for the _thumb_cover column, read back by
     * getBookThumbnailCoverUri.
     */
    public static void setBookThumbnailCoverUri(final ContentResolver contentResolver, final long id,
            final Uri coverFileName) {
        final ContentValues values = new ContentValues();
        values.put("_thumb_cover", coverFileName.toString());
        final Uri row = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        contentResolver.update(row, values, null, null);
    }

    /**
     * Reads author, title and _data before any delete, because the row is gone afterwards and
     * those values decide how the book's content is removed. When the id has no row, the method
     * deletes nothing and starts nothing. Otherwise it deletes the book row, then the bookmark,
     * label association and collection association rows whose book_id equals id, and only then
     * removes the content itself.
     */
    public static void deleteBook(final Context context, final long id) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = { "_id", "_data", "author", "title", };
        Uri row = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        Cursor c = contentResolver.query(row, projection, null, null, null);
        try {
            if (c.moveToFirst()) {
                String author = c.getString(c.getColumnIndexOrThrow("author"));
                String title = c.getString(c.getColumnIndexOrThrow("title"));
                String book = c.getString(c.getColumnIndexOrThrow("_data"));

                // Delete book
                contentResolver.delete(row, null, null);
                // And its associated bookmarks, label associations and etc.
                contentResolver.delete(Library.Bookmarks.CONTENT_URI, "book_id" + "=" + id, null);
                contentResolver.delete(Library.LabelAssociations.CONTENT_URI, "book_id" + "=" + id,
                        null);
                contentResolver.delete(Library.CollectionAssociations.CONTENT_URI, "book_id" + "="
                        + id, null);

                // Uninstall packaged books, delete the files of other non-asset books
                if (book.startsWith("package:")) {
                    // A _data value starting with "package:" names an installed package.
                    // ACTION_DELETE hands that Uri to the system uninstall screen, and
                    // FLAG_ACTIVITY_NEW_TASK is added because the context may not be an Activity.
                    // If no activity handles the intent, the error is printed and the database
                    // rows deleted above stay deleted.
                    try {
                        Uri uri = Uri.parse(book);
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (!URLUtil.isAssetUrl(book)) {
                    // Books that are neither packages nor asset URLs have their files removed
                    // through LibraryIOUtilities, keyed by author and title rather than by the
                    // _data path. An IOException is printed and swallowed, so the row deletions
                    // stand either way. Asset books only lose their rows.
                    try {
                        LibraryIOUtilities.deleteBook(author, title);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } finally {
            // Closing in finally releases the cursor even when a delete or startActivity throws.
            c.close();
        }
    }

    /**
     * This getter and the four below differ only in the column they pass to getBookStringColumn.
     * Each returns null when the id has no row.
     */
    public static String getBookTitle(final ContentResolver contentResolver, final long id) {
        return getBookStringColumn(contentResolver, id, "title");
    }

    public static String getBookAuthor(final ContentResolver contentResolver, final long id) {
        return getBookStringColumn(contentResolver, id, "author");
    }

    public static String getBookDate(final ContentResolver contentResolver, final long id) {
        return getBookStringColumn(contentResolver, id, "date");
    }

    public static String getBookPublisher(final ContentResolver contentResolver, final long id) {
        return getBookStringColumn(contentResolver, id, "publisher");
    }

    public static String getBookSourceId(final ContentResolver contentResolver, final long id) {
        return getBookStringColumn(contentResolver, id, "source_id");
    }

    /**
     * Only the listed book columns are accepted, since the name goes straight into the projection.
     * A null or unlisted name returns null without querying. "note" is accepted even though no
     * public getter here asks for it.
     */
    private static String getBookStringColumn(final ContentResolver contentResolver, final long id,
            final String column) {
        String result = null;
        if (column == null) {
            // Bad parameter
            return result;
        } else if (column.equals("title") || column.equals("author") || column.equals("date")
                || column.equals("publisher") || column.equals("note") || column.equals("source_id")) {
            // All is well
        } else {
            // Bad parameter
            return result;
        }
        Uri row = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        // _id is included alongside the requested column. A missing row leaves result null, and a
        // row whose column is null also yields null, so callers cannot tell the two cases apart.
        String[] projection = { "_id", column, };
        Cursor c = contentResolver.query(row, projection, null, null, null);
        try {
            if (c.moveToFirst()) {
                result = c.getString(c.getColumnIndexOrThrow(column));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * This getter and the two below pass the Uri-holding columns to getBookUriColumn and return
     * null when the book or the value is missing.
     */
    public static Uri getBookUri(final ContentResolver contentResolver, final long id) {
        return getBookUriColumn(contentResolver, id, "_data");
    }

    public static Uri getBookCoverUri(final ContentResolver contentResolver, final long id) {
        return getBookUriColumn(contentResolver, id, "_cover");
    }

    public static Uri getBookThumbnailCoverUri(final ContentResolver contentResolver, final long id) {
        return getBookUriColumn(contentResolver, id, "_thumb_cover");
    }

    /**
     * Works like getBookStringColumn but with its own whitelist of the three Uri columns, so a
     * text column name such as "title" returns null here.
     */
    private static Uri getBookUriColumn(final ContentResolver contentResolver, final long id, final String column) {
        Uri result = null;
        if (column == null) {
            // Bad parameter
            return result;
        } else if (column.equals("_data") || column.equals("_cover") || column.equals("_thumb_cover")) {
            // All is well
        } else {
            // Bad parameter
            return result;
        }
        Uri row = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        String[] projection = { "_id", column, };
        Cursor c = contentResolver.query(row, projection, null, null, null);
        String path = null;
        try {
            if (c.moveToFirst()) {
                path = c.getString(c.getColumnIndexOrThrow(column));
            }
        } finally {
            c.close();
        }
        // Stored strings are parsed back into Uri objects. For example, a _data value beginning
        // with "package:" becomes a Uri with the package scheme, which is the form deleteBook
        // checks for.
        result = path == null ? null : Uri.parse(path);
        return result;
    }

    /**
     * Returns 0 when the id has no row, so a missing book reads the same as a book rated 0.
     */
    public static float getBookRating(final ContentResolver contentResolver, final long id) {
        float result = 0;
        Uri row = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        String[] projection = { "_id", "rating" };
        Cursor c = contentResolver.query(row, projection, null, null, null);
        try {
            if (c.moveToFirst()) {
                result = c.getFloat(c.getColumnIndexOrThrow("rating"));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Changes every book whose author exactly equals oldName and returns how many rows changed.
     * Single quotes are doubled so the name stays inside the SQL literal; for example, oldName
     * "A'B" gives the selection author='A''B'. oldName must not be null, because
     * escapeSingleQuotes calls replace on it.
     */
    public static int renameAuthor(final ContentResolver contentResolver, final String oldName, final String newName) {
        // Update each book with this author
        String selection = "author" + "=" + "'" + escapeSingleQuotes(oldName) + "'";
        ContentValues values = new ContentValues();
        values.put("author", newName);
        return contentResolver.update(Library.Books.CONTENT_URI, values, selection, null);
    }

    /**
     * Collects the ids of books whose author exactly equals name, then calls deleteBook for each
     * id, so every book also loses its bookmarks, associations and stored content. The returned
     * count is the number of ids visited, each of which was present when the query ran.
     */
    public static int deleteAuthor(final Context context, final String name) {
        int nDeleted = 0;
        ContentResolver contentResolver = context.getContentResolver();

        // Get list of books with this author
        String selection = "author" + "=" + "'" + escapeSingleQuotes(name) + "'";
        String[] projection = new String[] { "_id", };
        Cursor c = contentResolver.query(Library.Books.CONTENT_URI, projection, selection, null, null);
        try {
            if (c.moveToFirst()) {
                do {
                    LibraryContentProviderUtilities.deleteBook(context, c.getLong(c.getColumnIndexOrThrow("_id")));
                    nDeleted++;
                } while (c.moveToNext());
            }

        } finally {
            c.close();
        }
        return nDeleted;
    }

    /**
     * Clears the iscurrent flag through setCurrentBook. The result is false when no book row has
     * this id.
     */
    public static boolean removeFromCurrentBooks(final ContentResolver contentResolver, final long id) {
        return setCurrentBook(contentResolver, id, false);
    }

    /**
     * Sets the iscurrent flag through setCurrentBook. The result is false when no book row has
     * this id.
     */
    public static boolean addToCurrentBooks(final ContentResolver contentResolver, final long id) {
        return setCurrentBook(contentResolver, id, true);
    }

    /**
     * Writes 1 or 0 to iscurrent on the single row. The result is true only when the provider
     * reports at least one updated row, so an unknown id gives false.
     */
    private static boolean setCurrentBook(final ContentResolver contentResolver, final long bookId, final boolean flag) {
        boolean result = false;
        Uri row = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
        ContentValues values = new ContentValues();
        values.put("iscurrent", flag ? 1 : 0);
        int nModified = contentResolver.update(row, values, null, null);
        if (nModified > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Walks books newest first and keeps the created_date of the last row read, which is the x-th
     * newest. For example, with dates 50, 40 and 30 and x = 2, the loop reads 50 and then 40 and
     * returns 40. With x = 5 it stops when the rows run out and returns the oldest date, 30. When
     * x is zero or negative, or there are no books, it returns 0.
     */
    public static long getCreationDateXthLatestDownload(final ContentResolver contentResolver, final int x) {
        long result = 0;
        int i = 0;
        String[] projection = { "_id", "created_date" };
        Cursor c = contentResolver.query(Library.Books.CONTENT_URI, projection, null, null, "created_date" + " DESC");

        try {
            if (c.moveToFirst() && i < x) {
                do {
                    result = c.getLong(c.getColumnIndexOrThrow("created_date"));
                    i++;
                } while (c.moveToNext() && i < x);
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Turns the label's association rows into an OR list of book ids. For example, books 3 and 7
     * give "_id=3 OR _id=7", which can be used as a selection on the books table. When the label
     * has no books, the result is null rather than an empty string.
     */
    public static String getSelectionBooksWithLabel(final ContentResolver contentResolver, final long labelId) {
        String result = null;

        String selection = "label_id" + "=" + labelId;
        // The null projection fetches every association column, and book_id is then looked up by
        // name.
        Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                StringBuilder selectionBooks = new StringBuilder();
                selectionBooks.append("_id").append("=")
                        .append(c.getLong(c.getColumnIndexOrThrow("book_id")));
                while (c.moveToNext()) {
                    selectionBooks.append(" OR ").append("_id").append("=")
                            .append(c.getLong(c.getColumnIndexOrThrow("book_id")));
                }
                result = selectionBooks.toString();
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * The opposite of getSelectionBooksWithLabel: books 3 and 7 give "_id<>3 AND _id<>7", which
     * keeps the books outside the label. When the label has no books, the result is null.
     */
    public static String getSelectionBooksWithoutLabel(final ContentResolver contentResolver, final long labelId) {
        String result = null;

        String selection = "label_id" + "=" + labelId;
        Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                StringBuilder selectionBooks = new StringBuilder();
                selectionBooks.append("_id").append("<>")
                        .append(c.getLong(c.getColumnIndexOrThrow("book_id")));
                while (c.moveToNext()) {
                    selectionBooks.append(" AND ").append("_id").append("<>")
                            .append(c.getLong(c.getColumnIndexOrThrow("book_id")));
                }
                result = selectionBooks.toString();
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Fetches every column of the label row and returns its name, or null when the id has no row.
     */
    public static String getLabelName(final ContentResolver contentResolver, final long id) {
        String result = null;
        Uri row = ContentUris.withAppendedId(Library.Labels.CONTENT_URI, id);
        Cursor c = contentResolver.query(row, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                result = c.getString(c.getColumnIndexOrThrow("name"));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Same as getLabelName but reads from the collections table.
     */
    public static String getCollectionName(final ContentResolver contentResolver, final long id) {
        String result = null;
        Uri row = ContentUris.withAppendedId(Library.Collections.CONTENT_URI, id);
        Cursor c = contentResolver.query(row, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                result = c.getString(c.getColumnIndexOrThrow("name"));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * bookmark must be the bookmark's full row Uri, since no selection is passed. Only spine_index
     * and position change, and the count of updated rows is returned.
     */
    public static int updateBookmarkPosition(final ContentResolver contentResolver, final Uri bookmark,
            final int spineIndex, final float pagePosition) {
        ContentValues values = new ContentValues();
        values.put("spine_index", spineIndex);
        values.put("position", pagePosition);
        return contentResolver.update(bookmark, values, null, null);
    }

    /**
     * Adds a bookmark with no note or chapter and a null title, so the default title is used.
     */
    public static Uri addBookmark(final ContentResolver contentResolver, final long bookId, final int bookSpineIndex,
            final float pagePosition, final boolean isBookmark) {
        return addBookmark(contentResolver, bookId, bookSpineIndex, pagePosition, null, null, null, isBookmark);
    }

    /**
     * A null or empty title is replaced by the default title. note and chapter are put only when
     * non-null, so otherwise they are left out of the insert. created_date records the current
     * time in milliseconds, and isbookmark stores 1 or 0; bookHasBookmarks counts only rows with
     * 1. Returns the Uri the provider gives for the new row.
     */
    public static Uri addBookmark(final ContentResolver contentResolver, final long bookId, final int bookSpineIndex,
            final float pagePosition, final String title, final String note, final String chapter,
            final boolean isBookmark) {
        String myTitle = title;
        if (myTitle == null || myTitle.length() == 0) {
            myTitle = getDefaultBookmarkTitle();
        }
        ContentValues values = new ContentValues();
        values.put("book_id", bookId);
        values.put("spine_index", bookSpineIndex);
        values.put("position", pagePosition);
        values.put("title", myTitle);
        if (note != null) {
            values.put("note", note);
        }
        if (chapter != null) {
            values.put("chapter", chapter);
        }
        values.put("created_date", System.currentTimeMillis());
        values.put("isbookmark", isBookmark ? 1 : 0);

        return contentResolver.insert(Library.Bookmarks.CONTENT_URI, values);
    }

    /**
     * Title given to bookmarks added with a null or empty title.
     */
    private static String getDefaultBookmarkTitle() {
        return "New Bookmark";
    }

    /**
     * title is always written exactly as given, null included. note is written only when non-null,
     * so a null note keeps the stored one.
     */
    public static void updateBookmark(final ContentResolver contentResolver, final long bookmarkId, final String title,
            final String note) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        if (note != null) {
            values.put("note", note);
        }
        Uri row = ContentUris.withAppendedId(Library.Bookmarks.CONTENT_URI, bookmarkId);
        contentResolver.update(row, values, null, null);
    }

    /**
     * Deletes through an _id selection on the bookmarks table rather than through a row Uri; an
     * unknown id deletes nothing.
     */
    public static void deleteBookmark(final ContentResolver contentResolver, final long id) {
        String selection = "_id" + "=" + id;
        contentResolver.delete(Library.Bookmarks.CONTENT_URI, selection, null);
    }

    /**
     * Returns the bookmark's title, or null when the id has no row.
     */
    public static String getBookmarkTitle(final ContentResolver contentResolver, final long id) {
        String result = null;
        String[] projection = { "_id", "title", };
        Cursor c = contentResolver.query(ContentUris.withAppendedId(Library.Bookmarks.CONTENT_URI, id), projection,
                null, null, null);
        try {
            if (c.moveToFirst()) {
                result = c.getString(c.getColumnIndexOrThrow("title"));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Only rows with isbookmark=1 for this book count, so rows added through addBookmark with
     * isBookmark false do not make this return true.
     */
    public static boolean bookHasBookmarks(ContentResolver contentResolver, long id) {
        boolean result = false;

        String[] projection = new String[] { "_id", "isbookmark", "book_id" };
        String selection = "isbookmark" + "=1 AND " + "book_id" + "=" + id;
        Cursor c = contentResolver.query(Library.Bookmarks.CONTENT_URI, projection, selection, null, null);

        try {
            if (c.moveToFirst()) {
                result = true;
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Get-or-create lookup by exact label name. If a label exists, its row Uri is built from the
     * first matching _id. Otherwise a label with this name is inserted and its new Uri returned.
     * name must not be null, because escapeSingleQuotes calls replace on it.
     */
    public static Uri getLabelUri(final ContentResolver contentResolver, final String name) {
        Uri result = null;
        String selection = "name" + "=" + "'" + escapeSingleQuotes(name) + "'";
        Cursor c = contentResolver.query(Library.Labels.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                // Exists, get its id
                result = ContentUris.withAppendedId(Library.Labels.CONTENT_URI,
                        c.getLong(c.getColumnIndexOrThrow("_id")));
            } else {
                // Create new
                ContentValues values = new ContentValues();
                values.put("name", name);
                result = contentResolver.insert(Library.Labels.CONTENT_URI, values);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Doubles each single quote so text can sit inside a '...' SQL literal; for example, it's
     * becomes it''s. A null argument throws NullPointerException.
     */
    private static String escapeSingleQuotes(final String text) {
        return text.replace("'", "''");
    }

    /**
     * Unlike getLabelUri, this returns null when a label with this name already exists and returns
     * the new row Uri only when it inserts one.
     */
    public static Uri createLabel(final ContentResolver resolver, final String name) {
        Uri result = null;
        String selection = "name" + "=" + "'" + escapeSingleQuotes(name) + "'";
        Cursor c = resolver.query(Library.Labels.CONTENT_URI, null, selection, null, null);
        try {
            if (c.getCount() == 0) {
                // Create one
                ContentValues values = new ContentValues();
                values.put("name", name);
                result = resolver.insert(Library.Labels.CONTENT_URI, values);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * True when at least one label has exactly this name; name must not be null.
     */
    public static boolean labelNameExists(final ContentResolver contentResolver, final String name) {
        boolean result = false;
        String selection = "name" + "=" + "'" + escapeSingleQuotes(name) + "'";
        Cursor c = contentResolver.query(Library.Labels.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                result = true;
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Get-or-create for the link between a book and a label. An existing association's row Uri is
     * returned, or a new association row is inserted with both ids. The parameter order here is
     * bookId then labelId, the reverse of labelAssociationExists.
     */
    public static Uri getLabelAssociation(final ContentResolver contentResolver, final long bookId,
            final long labelId) {
        Uri result = null;
        String selection = "book_id" + "=" + "'" + bookId + "'" + " AND "
                + "label_id" + "=" + "'" + labelId + "'";
        Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                // Association exists, get its id
                result = ContentUris.withAppendedId(Library.LabelAssociations.CONTENT_URI,
                        c.getLong(c.getColumnIndexOrThrow("_id")));

            } else {
                // Create association
                ContentValues values = new ContentValues();
                values.put("label_id", labelId);
                values.put("book_id", bookId);
                result = contentResolver.insert(Library.LabelAssociations.CONTENT_URI, values);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Does nothing unless the label row exists. It then deletes the label and every association
     * naming it; the books themselves are not touched.
     */
    public static void deleteLabel(final ContentResolver contentResolver, final long id) {
        Uri row = ContentUris.withAppendedId(Library.Labels.CONTENT_URI, id);
        Cursor c = contentResolver.query(row, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                // Delete label
                contentResolver.delete(row, null, null);
                // Delete each label association
                contentResolver.delete(Library.LabelAssociations.CONTENT_URI, "label_id" + "=" + id,
                        null);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Queries the row first, so an unknown id causes no update. Otherwise only name changes, and
     * no uniqueness check is made against other labels.
     */
    public static void renameLabel(final ContentResolver contentResolver, final long id, final String newName) {
        Uri row = ContentUris.withAppendedId(Library.Labels.CONTENT_URI, id);
        Cursor c = contentResolver.query(row, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("name", newName);
                contentResolver.update(row, values, null, null);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Get-or-create lookup by exact collection name, matching getLabelUri but on the collections
     * table. collectionName must not be null.
     */
    public static Uri getCollectionUri(final ContentResolver contentResolver, final String collectionName) {
        Uri result = null;
        String selection = "name" + "=" + "'" + escapeSingleQuotes(collectionName) + "'";
        Cursor c = contentResolver.query(Library.Collections.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                // Exists, get its id
                result = ContentUris.withAppendedId(Library.Collections.CONTENT_URI,
                        c.getLong(c.getColumnIndexOrThrow("_id")));
            } else {
                // Create new
                ContentValues values = new ContentValues();
                values.put("name", collectionName);
                result = contentResolver.insert(Library.Collections.CONTENT_URI, values);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Get-or-create for the link between a book and a collection. An existing association's Uri is
     * returned, or a new row is inserted with both ids. The parameter order is bookId then
     * collectionId, the reverse of collectionAssociationExists.
     */
    public static Uri getCollectionAssociation(final ContentResolver contentResolver, final long bookId,
            final long collectionId) {
        Uri result = null;
        String selection = "book_id" + "=" + "'" + bookId + "'" + " AND "
                + "collection_id" + "=" + "'" + collectionId + "'";
        Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                // Association exists, get its id
                result = ContentUris.withAppendedId(Library.CollectionAssociations.CONTENT_URI,
                        c.getLong(c.getColumnIndexOrThrow("_id")));

            } else {
                // Create association
                ContentValues values = new ContentValues();
                values.put("collection_id", collectionId);
                values.put("book_id", bookId);
                result = contentResolver.insert(Library.CollectionAssociations.CONTENT_URI, values);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Does nothing unless the collection row exists. It then deletes the collection and every
     * association naming it, leaving the books in place.
     */
    public static void deleteCollection(final ContentResolver contentResolver, final long id) {
        Uri row = ContentUris.withAppendedId(Library.Collections.CONTENT_URI, id);
        Cursor c = contentResolver.query(row, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                // Delete collection
                contentResolver.delete(row, null, null);
                // Delete each collection association
                contentResolver.delete(Library.CollectionAssociations.CONTENT_URI, "collection_id"
                        + "=" + id, null);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Builds an OR list of the collection's book ids, for example "_id=3 OR _id=7", or returns
     * null when the collection has no books.
     */
    public static String getSelectionBooksWithCollection(final ContentResolver contentResolver, final long id) {
        String result = null;

        String selection = "collection_id" + "=" + id;
        Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                StringBuilder selectionBooks = new StringBuilder();
                selectionBooks.append("_id").append("=")
                        .append(c.getLong(c.getColumnIndexOrThrow("book_id")));
                while (c.moveToNext()) {
                    selectionBooks.append(" OR ").append("_id").append("=")
                            .append(c.getLong(c.getColumnIndexOrThrow("book_id")));
                }
                result = selectionBooks.toString();
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Renames only an existing collection row; an unknown id causes no update.
     */
    public static void renameCollection(final ContentResolver contentResolver, final long id, final String newName) {
        Uri row = ContentUris.withAppendedId(Library.Collections.CONTENT_URI, id);
        Cursor c = contentResolver.query(row, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("name", newName);
                contentResolver.update(row, values, null, null);
            }
        } finally {
            c.close();
        }

    }

    /**
     * True when at least one collection has exactly this name; name must not be null.
     */
    public static boolean collectionNameExists(ContentResolver contentResolver, String name) {
        boolean result = false;
        String selection = "name" + "=" + "'" + escapeSingleQuotes(name) + "'";
        Cursor c = contentResolver.query(Library.Collections.CONTENT_URI, null, selection, null, null);

        try {
            if (c.moveToFirst()) {
                result = true;
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Builds an AND list excluding the collection's books, for example "_id<>3 AND _id<>7", or
     * returns null when the collection has no books.
     */
    public static String getSelectionBooksWithoutCollection(final ContentResolver contentResolver, final long id) {
        String result = null;

        String selection = "collection_id" + "=" + id;
        Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                StringBuilder selectionBooks = new StringBuilder();
                selectionBooks.append("_id").append("<>")
                        .append(c.getLong(c.getColumnIndexOrThrow("book_id")));
                while (c.moveToNext()) {
                    selectionBooks.append(" AND ").append("_id").append("<>")
                            .append(c.getLong(c.getColumnIndexOrThrow("book_id")));
                }
                result = selectionBooks.toString();
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Inserts a collection only when no collection has this name, and returns null when one
     * already exists.
     */
    public static Uri createCollection(ContentResolver contentResolver, String name) {
        Uri result = null;
        String selection = "name" + "=" + "'" + escapeSingleQuotes(name) + "'";
        Cursor c = contentResolver.query(Library.Collections.CONTENT_URI, null, selection, null, null);
        try {
            if (c.getCount() == 0) {
                // Create one
                ContentValues values = new ContentValues();
                values.put("name", name);
                result = contentResolver.insert(Library.Collections.CONTENT_URI, values);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Reads the label ids linked to this book and excludes them, for use as a selection on the
     * labels table; labels 2 and 5 give "_id<>2 AND _id<>5". When the book has no labels, the
     * result is null.
     */
    public static String getSelectionLabelsWithoutBook(final ContentResolver contentResolver, final long id) {
        String result = null;

        String selection = "book_id" + "=" + id;
        Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                StringBuilder selectionLabels = new StringBuilder();
                selectionLabels.append("_id").append("<>")
                        .append(c.getLong(c.getColumnIndexOrThrow("label_id")));
                while (c.moveToNext()) {
                    selectionLabels.append(" AND ").append("_id").append("<>")
                            .append(c.getLong(c.getColumnIndexOrThrow("label_id")));
                }
                result = selectionLabels.toString();
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Same as getSelectionLabelsWithoutBook but reads collection_id from the collection
     * associations, giving a selection for the collections table.
     */
    public static String getSelectionCollectionsWithoutBook(final ContentResolver contentResolver, final long id) {
        String result = null;

        String selection = "book_id" + "=" + id;
        Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, selection, null, null);
        try {
            if (c.moveToFirst()) {
                StringBuilder selectionCollections = new StringBuilder();
                selectionCollections.append("_id").append("<>")
                        .append(c.getLong(c.getColumnIndexOrThrow("collection_id")));
                while (c.moveToNext()) {
                    selectionCollections.append(" AND ").append("_id").append("<>")
                            .append(c.getLong(c.getColumnIndexOrThrow("collection_id")));
                }
                result = selectionCollections.toString();
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Substring match on title or author. For example, "war" gives title LIKE '%war%' OR author
     * LIKE '%war%'. Quotes are escaped, but % and _ in the query keep their LIKE wildcard meaning.
     */
    public static String getSelectionBookQuery(String query) {
        String escaped = query == null ? null : escapeSingleQuotes(query);
        return "title" + " LIKE '%" + escaped + "%' OR " + "author" + " LIKE '%" + escaped + "%'";
    }

    /**
     * Substring LIKE match on collection names, built the same way as getSelectionBookQuery.
     */
    public static String getSelectionCollectionQuery(String query) {
        String escaped = query == null ? null : escapeSingleQuotes(query);
        return "name" + " LIKE '%" + escaped + "%'";
    }

    /**
     * Substring LIKE match on label names, built the same way as getSelectionBookQuery.
     */
    public static String getSelectionLabelQuery(String query) {
        String escaped = query == null ? null : escapeSingleQuotes(query);
        return "name" + " LIKE '%" + escaped + "%'";
    }

    /**
     * Argument order is labelId then bookId. The result is true when the count of matching
     * association rows is above zero.
     */
    public static boolean labelAssociationExists(final ContentResolver contentResolver, final long labelId,
            final long bookId) {
        boolean result = false;
        String selection = "label_id" + "=" + labelId + " AND " + "book_id" + "="
                + bookId;
        Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, selection, null, null);

        try {
            if (c.getCount() > 0) {
                result = true;
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Argument order is collectionId then bookId, the reverse of getCollectionAssociation.
     */
    public static boolean collectionAssociationExists(final ContentResolver contentResolver,
            final long collectionId, final long bookId) {
        boolean result = false;
        String selection = "collection_id" + "=" + collectionId + " AND "
                + "book_id" + "=" + bookId;
        Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, selection, null, null);

        try {
            if (c.getCount() > 0) {
                result = true;
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * True when any association row names this collection. It does not check that the linked book
     * rows still exist.
     */
    public static boolean collectionHasBooks(final ContentResolver contentResolver, final long collectionId) {
        boolean result = false;
        String selection = "collection_id" + "=" + collectionId;
        Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, selection, null, null);

        try {
            if (c.getCount() > 0) {
                result = true;
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * True when any association row names this label.
     */
    public static boolean labelHasBooks(final ContentResolver contentResolver, final long labelId) {
        boolean result = false;
        String selection = "label_id" + "=" + labelId;
        Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, selection, null, null);

        try {
            if (c.getCount() > 0) {
                result = true;
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Deletes every association row matching the book and label pair and ignores the count;
     * removeLabelAssociation runs the same delete and reports whether anything was removed.
     */
    public static void removeBookFromLabel(final ContentResolver contentResolver, final long bookId, final long labelId) {
        String selection = "book_id" + "=" + bookId + " AND " + "label_id" + "="
                + labelId;
        contentResolver.delete(Library.LabelAssociations.CONTENT_URI, selection, null);

    }

    /**
     * Deletes the book and collection association rows without reporting a count; see
     * removeCollectionAssociation for the variant that returns a result.
     */
    public static void removeBookFromCollection(final ContentResolver contentResolver, final long bookId,
            final long collectionId) {
        String selection = "book_id" + "=" + bookId + " AND "
                + "collection_id" + "=" + collectionId;
        contentResolver.delete(Library.CollectionAssociations.CONTENT_URI, selection, null);
    }

    /**
     * Returns true when at least one association row was deleted, so a missing link gives false.
     */
    public static boolean removeLabelAssociation(final ContentResolver contentResolver, final long bookId,
            final long labelId) {
        boolean result = false;
        String selection = "book_id" + "=" + bookId + " AND " + "label_id" + "="
                + labelId;
        int nDeleted = contentResolver.delete(Library.LabelAssociations.CONTENT_URI, selection, null);

        if (nDeleted > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Same as removeLabelAssociation but on the collection associations.
     */
    public static boolean removeCollectionAssociation(final ContentResolver contentResolver, final long bookId,
            final long collectionId) {
        boolean result = false;
        String selection = "book_id" + "=" + bookId + " AND "
                + "collection_id" + "=" + collectionId;
        int nDeleted = contentResolver.delete(Library.CollectionAssociations.CONTENT_URI, selection, null);

        if (nDeleted > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Get the list of Feedbooks ids that are downloaded.
     */
    @Deprecated
    public static List<Integer> getDownloadedFeedbooksIds(ContentResolver resolver) {
        // Collects source_id as an int from every book flagged issoucefeedbooks=1, in the order
        // the provider returns them. An empty list means no such book exists.
        List<Integer> result = new ArrayList<Integer>();
        String[] projection = { "_id", "issoucefeedbooks", "source_id", };
        String selection = "issoucefeedbooks" + "=1";
        Cursor c = resolver.query(Library.Books.CONTENT_URI, projection, selection, null, null);
        try {
            if (c.moveToFirst()) {
                do {
                    result.add(c.getInt(c.getColumnIndexOrThrow("source_id")));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns the uri of the book downloaded from Feedbooks with the given id.
     * 
     * @param sourceId The id of the book on Feedbooks
     * @return The uri of the book if it was downloaded, null otherwise
     */
    @Deprecated
    public static Uri getBookFromFeedbooksId(final ContentResolver cr, final long sourceId) {
        // When more than one flagged book has this source id, the Uri is built from the first row
        // the provider returns.
        Uri result = null;
        String[] projection = { "_id", "issoucefeedbooks", "source_id", };
        String selection = "issoucefeedbooks" + "=1" + " AND " + "source_id" + "=" + sourceId;
        Cursor c = cr.query(Library.Books.CONTENT_URI, projection, selection, null, null);
        try {
            if (c.moveToFirst()) {
                // The book exists, get its uri
                result = ContentUris.withAppendedId(Library.Books.CONTENT_URI,
                        c.getLong(c.getColumnIndexOrThrow("_id")));
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Returns true if the Feedbooks id is already downloaded (is present as a source id).
     * 
     * @param sourceId The id of the book on Feedbooks
     * @return True if it was downloaded, false if not
     */
    @Deprecated
    public static boolean isFeedbooksIdDownloaded(final ContentResolver cr, final long sourceId) {
        // Uses the same selection as getBookFromFeedbooksId but only reports whether a row was
        // found.
        boolean result = false;
        String[] projection = { "_id", "issoucefeedbooks", "source_id", };
        String selection = "issoucefeedbooks" + "=1" + " AND " + "source_id" + "=" + sourceId;
        Cursor c = cr.query(Library.Books.CONTENT_URI, projection, selection, null, null);
        try {
            if (c.moveToFirst()) {
                // The book exists, got it
                result = true;
            }
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Returns true if the source id is already downloaded.
     * 
     * @param sourceId The source id of the book
     * @return True if it was downloaded, false if no
     */
    public static boolean isSourceIdDownloaded(final ContentResolver cr, final String sourceId) {
        // Unlike isFeedbooksIdDownloaded, this does not filter on issoucefeedbooks, so a book from
        // any source with an equal source_id counts.
        boolean result = false;
        String[] projection = { "_id", "source_id", };
        // The source id is passed as a parameter, so quotes in it are matched as they are.
        String selection = "source_id" + "=?";
        Cursor c = cr.query(Library.Books.CONTENT_URI, projection, selection, new String[] { sourceId }, null);
        try {
            if (c.moveToFirst()) {
                // The book exists, got it
                result = true;
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns true if a book with the given data uri is already in the database.
     * 
     * @param bookUri The data uri of the book
     * @return True if it was downloaded, false if no
     */
    public static boolean isBookDataDownloaded(final ContentResolver cr, final String bookUri) {
        // Matches only a _data string exactly equal to bookUri; different spellings of the same
        // location are not treated as equal.
        boolean result = false;
        String[] projection = { "_id", "_data", };
        // The data URI is passed as a parameter, as in isSourceIdDownloaded.
        String selection = "_data" + "=?";
        Cursor c = cr.query(Library.Books.CONTENT_URI, projection, selection, new String[] { bookUri }, null);
        try {
            if (c.moveToFirst()) {
                // The book exists, got it
                result = true;
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns true if the book (title, author) is found in the database.
     */
    public static boolean isBookDownloaded(final ContentResolver cr, final String title, final String author) {
        // Both title and author must match exactly. Neither may be null, because
        // escapeSingleQuotes calls replace on each.
        boolean result = false;
        final String[] projection = { "title", "author", };
        final String selection = "title" + "=" + "'" + escapeSingleQuotes(title) + "'" + " AND " + "author"
                + "=" + "'" + escapeSingleQuotes(author) + "'";
        Cursor c = cr.query(Library.Books.CONTENT_URI, projection, selection, null, null);
        try {
            if (c.moveToFirst()) {
                // The book exists, got it
                result = true;
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Returns the uri to the book corresponding to the source id.
     * 
     * @param sourceId The source id of the book
     * @return The uri of the book if it was downloaded, null otherwise
     */
    public static Uri getBookUriFromSourceId(final ContentResolver cr, final String sourceId) {
        // Turns the -1 sentinel from getBookIdFromSourceId into a null Uri; any other id becomes a
        // book row Uri.
        Uri result = null;
        long id = getBookIdFromSourceId(cr, sourceId);
        if (id != -1) {
            result = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        }

        return result;
    }

    /**
     * Returns the id of the book corresponding to the source id.
     * 
     * @param sourceId The source id of the book
     * @return The id of the book if it was found, -1 if it was not found
     */
    public static long getBookIdFromSourceId(final ContentResolver cr, final String sourceId) {
        // Uses a quoted literal with escaped quotes rather than the bound parameter used in
        // isSourceIdDownloaded. When several books share a source id, the first row's id is
        // returned, and -1 means no match. sourceId must not be null.
        long result = -1;
        String[] projection = { "_id", "source_id", };
        String selection = "source_id" + "=" + "'" + escapeSingleQuotes(sourceId) + "'";
        Cursor c = cr.query(Library.Books.CONTENT_URI, projection, selection, null, null);
        try {
            if (c.moveToFirst()) {
                // The book exists, got it
                result = c.getLong(c.getColumnIndexOrThrow("_id"));
            }
        } finally {
            c.close();
        }

        return result;
    }

}
