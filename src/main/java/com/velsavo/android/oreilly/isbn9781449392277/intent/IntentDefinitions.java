package com.velsavo.android.oreilly.isbn9781449392277.intent;

/**
 * String constants for the intents used between the app's screens. The values are part of the
 * contract with any receiver, so changing one breaks existing callers.
 */
public class IntentDefinitions {

    /**
     * Holds only constants and is not meant to be instantiated.
     */
    private IntentDefinitions() {
    }

    // Action

    /**
     * View books in a collection
     */
    public static final String ACTION_VIEW_BOOKS_IN_COLLECTION = "velsavo.intent.action.VIEW_BOOKS_IN_COLLECTION";

    /**
     * View books with a label
     */
    public static final String ACTION_VIEW_BOOKS_IN_LABEL = "velsavo.intent.action.VIEW_BOOKS_IN_LABEL";

    /**
     * View books by an author
     */
    public static final String ACTION_VIEW_BOOKS_BY_AUTHOR = "velsavo.intent.action.VIEW_BOOKS_BY_AUTHOR";

    /**
     * View collections that contain a book
     */
    public static final String ACTION_VIEW_COLLECTIONS_WITH_BOOK = "velsavo.intent.action.VIEW_COLLECTIONS_WITH_BOOK";

    /**
     * View labels that contain a book
     */
    public static final String ACTION_VIEW_LABELS_WITH_BOOK = "velsavo.intent.action.VIEW_LABELS_WITH_BOOK";

    /**
     * Add collections to a book
     */
    public static final String ACTION_ADD_COLLECTIONS_TO_BOOK = "velsavo.intent.action.ADD_COLLECTIONS_TO_BOOK";

    /**
     * Add labels to a book
     */
    public static final String ACTION_ADD_LABELS_TO_BOOK = "velsavo.intent.action.ADD_LABELS_TO_BOOK";

    /**
     * Add books to a collection
     */
    public static final String ACTION_ADD_BOOKS_TO_COLLECTION = "velsavo.intent.action.ADD_BOOKS_TO_COLLECTION";

    /**
     * Add books to a label
     */
    public static final String ACTION_ADD_BOOKS_TO_LABEL = "velsavo.intent.action.ADD_BOOKS_TO_LABEL";

    // Extra

    public static final String EXTRA_BOOK_ID = "velsavo.intent.extra.BOOK_ID";

    /**
     * Key for the collection id when viewing books in a collection or adding books to it.
     */
    public static final String EXTRA_COLLECTION_ID = "velsavo.intent.extra.COLLECTION_ID";

    /**
     * Key for the author name used with ACTION_VIEW_BOOKS_BY_AUTHOR.
     */
    public static final String EXTRA_AUTHOR_NAME = "velsavo.intent.extra.AUTHOR_NAME";

    /**
     * Key for the label id when viewing books with a label or adding books to it.
     */
    public static final String EXTRA_LABEL_ID = "velsavo.intent.extra.LABEL_ID";
}
