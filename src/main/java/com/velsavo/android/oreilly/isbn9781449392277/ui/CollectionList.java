/*
 * Collection-specific hooks for the label list screen in AbsLabelList. It supplies the collection
 * content and association URIs, the selections and provider calls routed through
 * LibraryContentProviderUtilities, and the intent actions and extra key. It also supplies the
 * string resource ids and the toast messages. The two action-aware methods choose the URI and
 * title from the launching action and the book id in its extras.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.intent.IntentDefinitions;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;

public class CollectionList extends AbsLabelList {

	@Override
	protected Uri getAbsLabelContentUri() {
		// Default URI covering every collection; the two-argument overload starts from it.
		return Library.Collections.CONTENT_URI;
	}

	@Override
	protected Uri getAbsLabelContentUri(final String action,
			final Bundle extras) {
		// Any action other than the two book-specific ones keeps this default and lists every
		// collection.
		Uri contentUri = getAbsLabelContentUri();
		// The action must be non-null here. Extras are read only in the two book branches, where
		// they must be non-null; a missing EXTRA_BOOK_ID reads as 0.
		if (action.equals(IntentDefinitions.ACTION_VIEW_COLLECTIONS_WITH_BOOK)) {
			final long bookId = extras.getLong(IntentDefinitions.EXTRA_BOOK_ID);
			// Narrows the list to collections that already contain this book.
			contentUri = Library.getUriCollectionsOnBook(bookId);
		}
		else if (action.equals(IntentDefinitions.ACTION_ADD_COLLECTIONS_TO_BOOK)) {
			final long bookId = extras.getLong(IntentDefinitions.EXTRA_BOOK_ID);
			// Narrows the list to collections that do not contain this book yet, so only addable
			// ones are offered.
			contentUri = Library.getUriCollectionsNotOnBook(bookId);
		}
		return contentUri;
	}

	@Override
	protected String getAbsLabelTitle(final String action, final Bundle extras) {
		// Plain title used for any action other than the two book-specific ones.
		String title = getString(R.string.collection_title);
		if (action.equals(IntentDefinitions.ACTION_VIEW_COLLECTIONS_WITH_BOOK)) {
			final long bookId = extras.getLong(IntentDefinitions.EXTRA_BOOK_ID);
			final String bookTitle  = LibraryContentProviderUtilities
				.getBookTitle(getContentResolver(), bookId);
			// Title is prefix resource + book title + suffix resource. For example, a book titled
			// "Dune" gives prefix + "Dune" + suffix, with any spacing coming from the resources.
			title = getString(R.string.collection_title_view_collections_with_book_prefix) +
					bookTitle + getString(R.string.collection_title_view_collections_with_book_suffix);
		}
		else if (action.equals(IntentDefinitions.ACTION_ADD_COLLECTIONS_TO_BOOK)) {
			final long bookId = extras.getLong(IntentDefinitions.EXTRA_BOOK_ID);
			final String bookTitle = LibraryContentProviderUtilities
				.getBookTitle(getContentResolver(), bookId);
			// Same prefix + title + suffix pattern, with the add-to-book resources.
			title = getString(R.string.collection_title_add_collections_to_book_prefix) +
					bookTitle + getString(R.string.collection_title_add_collections_to_book_suffix);
		}
		return title;
	}

	@Override
	protected String getAbsLabelName() {
		// Fixed key handed to the base class; it is not looked up from resources.
		return "name";
	}

	@Override
	protected String getSelectionBookWithAbsLabel(final long id) {
		// Builds a selection string for the books in collection id; the resolver is passed because
		// the helper queries the provider.
		return LibraryContentProviderUtilities.getSelectionBooksWithCollection(getContentResolver(), id);
	}

	@Override
	protected void renameAbsLabel(final long id, final String name) {
		LibraryContentProviderUtilities.renameCollection(getContentResolver(), id, name);
	}

	@Override
	protected boolean absLabelExists(final String name) {
		// Lets the base class reject a new or renamed collection whose name is already taken.
		return LibraryContentProviderUtilities.collectionNameExists(getContentResolver(), name);
	}

	@Override
	protected String getAbsLabelName(final long id) {
		return LibraryContentProviderUtilities.getCollectionName(getContentResolver(), id);
	}

	@Override
	protected void deleteAbsLabel(final long id) {
		LibraryContentProviderUtilities.deleteCollection(getContentResolver(), id);
	}

	@Override
	protected String getSelectionBooksWithoutAbsLabel(final long absLabelId) {
		return LibraryContentProviderUtilities
			.getSelectionBooksWithoutCollection(getContentResolver(), absLabelId);
	}

	@Override
	protected Uri getAbsLabelAssociationContentUri() {
		return Library.CollectionAssociations.CONTENT_URI;
	}

	@Override
	protected Uri getAbsLabelAssociation(final long bookId, final long id) {
		// Returns a Uri for the association of this book with collection id.
		return LibraryContentProviderUtilities.getCollectionAssociation(getContentResolver(), bookId, id);
	}

	@Override
	protected Uri createAbsLabel(final String name) {
		// Returns the Uri of the newly created collection row.
		return LibraryContentProviderUtilities.createCollection(getContentResolver(), name);
	}

	@Override
	protected boolean absLabelHasBooks(final long id) {
		return (LibraryContentProviderUtilities.collectionHasBooks(getContentResolver(), id));
	}

	@Override
	protected String getSelectionAbsLabelQuery(final String query) {
		// Unlike the other selection helpers, this one is built from the query text alone, without
		// the resolver.
		return LibraryContentProviderUtilities.getSelectionCollectionQuery(query);
	}

	@Override
	protected boolean removeAbsLabelAssociation(final long bookId, final long id) {
		return (LibraryContentProviderUtilities
			.removeCollectionAssociation(getContentResolver(), bookId, id));
	}

	@Override
	protected String getIntentActionViewBooksInAbsLabel() {
		return IntentDefinitions.ACTION_VIEW_BOOKS_IN_COLLECTION;
	}

	@Override
	protected String getIntentActionAddBooksToAbsLabel() {
		return IntentDefinitions.ACTION_ADD_BOOKS_TO_COLLECTION;
	}

	@Override
	protected String getIntentExtraAbsLabelId() {
		return IntentDefinitions.EXTRA_COLLECTION_ID;
	}

	@Override
	protected int getAbsLabelMenuItemAddAbsLabelTitle() {
		return R.string.collection_menu_item_add_collection_title;
	}

	@Override
	protected int getAbsLabelMenuItemAddAbsLabelsTitle() {
		return R.string.collection_menu_item_add_collections_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemRemoveFromBookTitle() {
		return R.string.collection_context_menu_item_remove_from_books_title;
	}

	@Override
	protected int getAlertDialogAddAbsLabelNameHint() {
		return R.string.alert_dialog_add_collection_name_hint;
	}

	@Override
	protected int getAbsLabelContextMenuItemOpenTitle() {
		return R.string.collection_context_menu_item_open_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemAddBookTitle() {
		return R.string.collection_context_menu_item_add_book_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemAddBooksTitle() {
		return R.string.collection_context_menu_item_add_books_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemDeleteTitle() {
		return R.string.collection_context_menu_item_delete_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemRenameTitle() {
		return R.string.collection_context_menu_item_rename_title;
	}

	@Override
	protected int getAlertDialogAddAbsLabelDialogTitle() {
		return R.string.alert_dialog_add_collection_dialog_title;
	}

	@Override
	protected int getAlertDialogRenameAbsLabelDialogTitle() {
		return R.string.alert_dialog_rename_collection_dialog_title;
	}

	@Override
	protected int getAlertDialogDeleteAbsLabelDialogTitle() {
		return R.string.alert_dialog_delete_collection_dialog_title;
	}


	@Override
	protected String getActionViewAbsLabelsWithBook() {
		return IntentDefinitions.ACTION_VIEW_COLLECTIONS_WITH_BOOK;
	}

	@Override
	protected String getActionAddAbsLabelToBook() {
		return IntentDefinitions.ACTION_ADD_COLLECTIONS_TO_BOOK;
	}

	@Override
	protected String getInstructionsAddAbsLabelToBook() {
		// Unlike the other text hooks, this returns the resolved string rather than a resource id.
		return getString(R.string.instructions_add_collections_to_book);
	}

	@Override
	protected void showNoAbsLabel() {
		// A long toast is used for the no-collection and blank-name messages; short toasts are
		// used for the rest.
		Toast.makeText(getApplicationContext(), R.string.toast_no_collection,
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void showNoBookWithThisAbsLabel() {
		Toast.makeText(getApplicationContext(), R.string.toast_no_book_with_this_collection,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void showAbsLabelBlankName() {
		Toast.makeText(getApplicationContext(),
				R.string.toast_collection_blank_name,
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void showAbsLabelAdded(String name) {
		// Message is prefix + collection name + suffix.
		Toast.makeText(getApplicationContext(),
				getString(R.string.toast_add_collection_prefix) + 
				name + getString(R.string.toast_add_collection_suffix),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void showAbsLabelAlreadyExists(String name) {
		Toast.makeText(getApplicationContext(),
				getString(R.string.toast_collection_already_exists_prefix) + name +
				getString(R.string.toast_collection_already_exists_suffix),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void showAbsLabelRenamedTo(String name) {
		Toast.makeText(getApplicationContext(),
				getString(R.string.toast_collection_renamed_to_prefix) + name +
				getString(R.string.toast_collection_renamed_to_suffix),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void showAbsLabelDeleted(String name) {
		Toast.makeText(getApplicationContext(),
				getString(R.string.toast_collection_deleted_prefix) + name +
				getString(R.string.toast_collection_deleted_suffix),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void showAddAbsLabelToBook(String name, String bookTitle) {
		// Message is prefix + book title + mid + collection name + suffix, so the book comes first
		// in the sentence.
		Toast.makeText(getApplicationContext(),
				getString(R.string.toast_add_book_to_collection_prefix) + bookTitle +
				getString(R.string.toast_add_book_to_collection_mid) + name +
				getString(R.string.toast_add_book_to_collection_suffix),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void handleAddAbsLabelToBook(long id, long bookId) {
		// Calls the same helper as getAbsLabelAssociation for this book and collection; the
		// returned Uri is not kept here.
		LibraryContentProviderUtilities.getCollectionAssociation(getContentResolver(), bookId, id);
		showAddedCollectionToBook(id, bookId);
	}

	/**
	 * Rebuilds the same message as showAddAbsLabelToBook, but from ids: the name and title are
	 * looked up in the provider first.
	 */
	private void showAddedCollectionToBook(final long id, final long bookId) {
		final String name = LibraryContentProviderUtilities.getCollectionName(getContentResolver(), id);
		final String bookTitle = LibraryContentProviderUtilities.getBookTitle(getContentResolver(), bookId);
		// getText returns CharSequence values; concatenating them with + yields a String for the
		// toast.
		Toast.makeText(getApplicationContext(),
				getText(R.string.toast_add_book_to_collection_prefix) + bookTitle +
				getText(R.string.toast_add_book_to_collection_mid) + name +
				getText(R.string.toast_add_book_to_collection_suffix),
				Toast.LENGTH_SHORT).show();
	}

}
