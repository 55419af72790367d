package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import android.net.Uri;

/**
 * Class to carry the result of a book import.
 */
public final class ImportBookResult {

    /**
     * Class to carry the result of a book import.
     * 
     * @param title The book's title.
     * @param author The book's author.
     * @param bookUri The book's URI.
     * @param alreadyImported If the book was already imported in the library.
     */
    public ImportBookResult(String title, String author, Uri bookUri,
            boolean alreadyImported) {
        // Values are stored as given, with no null checks. The fields stay public and can be
        // changed after construction.
        this.title = title;
        this.author = author;
        this.bookUri = bookUri;
        this.alreadyImported = alreadyImported;
    }

    /** The title of the book. */
    public String title;

    /** The author of the book. */
    public String author;

    /** The URI of the book. */
    public Uri bookUri;

    /** If the book was already imported. */
    public boolean alreadyImported;

}
