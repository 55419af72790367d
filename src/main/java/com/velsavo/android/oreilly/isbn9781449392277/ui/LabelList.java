/*
 * Supplies the label version of the AbsLabelList screen. Each override returns a label intent
 * action, extra key, string resource id or provider URI, shows a label toast, or passes a label
 * operation to LibraryContentProviderUtilities with this activity's ContentResolver. A book is
 * identified by an action string plus a Bundle holding the book id, and two overrides turn that
 * pair into the URI of the labels to list and into the screen title. Messages are built by joining
 * a prefix resource, the label or book name and a suffix resource.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.intent.IntentDefinitions;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;

/**
 * Holds no fields; every value comes from resources, IntentDefinitions, Library constants or a
 * provider call made when the method runs.
 */
public class LabelList extends AbsLabelList {

	@Override
	protected String getIntentActionViewBooksInAbsLabel() {
		return IntentDefinitions.ACTION_VIEW_BOOKS_IN_LABEL;
	}

	@Override
	protected String getIntentActionAddBooksToAbsLabel() {
		return IntentDefinitions.ACTION_ADD_BOOKS_TO_LABEL;
	}

	@Override
	protected String getIntentExtraAbsLabelId() {
		return IntentDefinitions.EXTRA_LABEL_ID;
	}

	@Override
	protected int getAbsLabelMenuItemAddAbsLabelTitle() {
		return R.string.label_menu_item_add_label_title;
	}

	@Override
	protected int getAbsLabelMenuItemAddAbsLabelsTitle() {
		return R.string.label_menu_item_add_labels_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemRemoveFromBookTitle() {
		return R.string.label_context_menu_item_remove_from_books_title;
	}

	@Override
	protected int getAlertDialogAddAbsLabelNameHint() {
		return R.string.label_dialog_add_label_name_hint;
	}

	@Override
	protected int getAbsLabelContextMenuItemOpenTitle() {
		return R.string.label_context_menu_item_open_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemAddBookTitle() {
		return R.string.label_context_menu_item_add_book_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemAddBooksTitle() {
		return R.string.label_context_menu_item_add_books_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemDeleteTitle() {
		return R.string.label_context_menu_item_delete_title;
	}

	@Override
	protected int getAbsLabelContextMenuItemRenameTitle() {
		return R.string.label_context_menu_item_rename_title;
	}

	@Override
	protected int getAlertDialogAddAbsLabelDialogTitle() {
		return R.string.label_dialog_add_label_dialog_title;
	}

	@Override
	protected int getAlertDialogRenameAbsLabelDialogTitle() {
		return R.string.alert_dialog_rename_label_dialog_title;
	}

	@Override
	protected int getAlertDialogDeleteAbsLabelDialogTitle() {
		return R.string.alert_dialog_delete_label_dialog_title;
	}

	@Override
	protected String getActionViewAbsLabelsWithBook() {
		return IntentDefinitions.ACTION_VIEW_LABELS_WITH_BOOK;
	}

	@Override
	protected String getActionAddAbsLabelToBook() {
		return IntentDefinitions.ACTION_ADD_LABELS_TO_BOOK;
	}

	@Override
	protected String getInstructionsAddAbsLabelToBook() {
		return getString(R.string.instructions_add_labels_to_book);
	}

	@Override
	protected void showNoAbsLabel() {
		// This toast and the blank-name warning use the long duration, while the confirmation
		// toasts below use the short one.
		Toast.makeText(getApplicationContext(), R.string.toast_no_label,
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void showNoBookWithThisAbsLabel() {
		Toast.makeText(getApplicationContext(),
				R.string.toast_no_book_with_this_label, Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void showAbsLabelBlankName() {
		Toast.makeText(getApplicationContext(), R.string.toast_label_blank_name,
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected void showAbsLabelAdded(String absLabelName) {
		// Example: for the name Fiction the text is the add-label prefix resource, then Fiction,
		// then the suffix resource, with no spaces inserted between them.
		Toast.makeText(
				getApplicationContext(),
				getString(R.string.toast_add_label_prefix) + absLabelName
						+ getString(R.string.toast_add_label_suffix),
				Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void showAbsLabelAlreadyExists(String absLabelName) {
		Toast.makeText(
				getApplicationContext(),
				getString(R.string.toast_label_already_exists_prefix)
						+ absLabelName
						+ getString(R.string.toast_label_already_exists_suffix),
				Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void showAbsLabelRenamedTo(String absLabelName) {
		Toast.makeText(
				getApplicationContext(),
				getString(R.string.toast_label_renamed_to_prefix)
						+ absLabelName
						+ getString(R.string.toast_label_renamed_to_suffix),
				Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void showAbsLabelDeleted(String absLabelName) {
		Toast.makeText(
				getApplicationContext(),
				getString(R.string.toast_label_deleted_prefix) + absLabelName
						+ getString(R.string.toast_label_deleted_suffix),
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * The no-argument overload is the unfiltered labels table, and the two-argument overload below
	 * falls back to it.
	 */
	@Override
	protected Uri getAbsLabelContentUri() {
		return Library.Labels.CONTENT_URI;
	}

	@Override
	protected Uri getAbsLabelContentUri(String action, Bundle extras) {
		// Starting from the full labels URI means any action other than the two book actions lists
		// every label.
		Uri labelContentUri = getAbsLabelContentUri();

		// action must not be null because equals is called on it; extras is read only in the two
		// book branches, and Bundle.getLong yields 0 when EXTRA_BOOK_ID is absent.
		if (action
				.equals(IntentDefinitions.ACTION_VIEW_LABELS_WITH_BOOK)) {
			final long bookId = extras.getLong(IntentDefinitions.EXTRA_BOOK_ID);
			// Viewing the labels of a book narrows the list to labels already on that book.
			labelContentUri = Library.getUriLabelsOnBook(bookId);
		} else if (action
				.equals(IntentDefinitions.ACTION_ADD_LABELS_TO_BOOK) ) {
			final long bookId = extras.getLong(IntentDefinitions.EXTRA_BOOK_ID);
			// Adding labels to a book offers only the labels not yet on it, so a label cannot be
			// picked twice for the same book.
			labelContentUri = Library.getUriLabelsNotOnBook(bookId);
		}

		return labelContentUri;
	}

	@Override
	protected String getAbsLabelTitle(String action, Bundle extras) {
		// This default title is kept unless the action names a book; each book branch reads the
		// book's title through the provider and wraps it in its own prefix and suffix resources.
		String labelTitle = getString(R.string.label_title);
		if (action
				.equals(IntentDefinitions.ACTION_VIEW_LABELS_WITH_BOOK)) {

			final long bookId = extras.getLong(IntentDefinitions.EXTRA_BOOK_ID);
			final String bookTitle = LibraryContentProviderUtilities
					.getBookTitle(getContentResolver(), bookId);

			labelTitle = getString(R.string.label_title_view_labels_with_book_prefix)
					+ bookTitle + getString(R.string.label_title_view_labels_with_book_suffix);

		} else if (action
				.equals(IntentDefinitions.ACTION_ADD_LABELS_TO_BOOK)) {

			final long bookId = extras.getLong(IntentDefinitions.EXTRA_BOOK_ID);
			final String bookTitle = LibraryContentProviderUtilities
					.getBookTitle(getContentResolver(), bookId);

			labelTitle = getString(R.string.label_title_add_labels_to_book_prefix)
					+ bookTitle + getString(R.string.label_title_add_labels_to_book_suffix);

		}

		return labelTitle;

	}

	@Override
	protected String getAbsLabelName() {
		return "name";
	}

	@Override
	protected String getSelectionBookWithAbsLabel(long absLabelId) {
		return LibraryContentProviderUtilities.getSelectionBooksWithLabel(
				getContentResolver(), absLabelId);
	}

	@Override
	protected void renameAbsLabel(long absLabelId, String absLabelName) {
		LibraryContentProviderUtilities.renameLabel(getContentResolver(),
				absLabelId, absLabelName);
	}

	@Override
	protected boolean absLabelExists(String absLabelName) {
		return LibraryContentProviderUtilities.labelNameExists(
				getContentResolver(), absLabelName);
	}

	@Override
	protected String getAbsLabelName(long absLabelId) {
		return LibraryContentProviderUtilities.getLabelName(
				getContentResolver(), absLabelId);
	}

	@Override
	protected void deleteAbsLabel(long absLabelId) {
		LibraryContentProviderUtilities.deleteLabel(
				getContentResolver(), absLabelId);
	}

	@Override
	protected String getSelectionBooksWithoutAbsLabel(long absLabelId) {
		return LibraryContentProviderUtilities.getSelectionBooksWithoutLabel(
				getContentResolver(), absLabelId);			
	}

	/**
	 * Associations between books and labels have their own table, separate from Library.Labels.
	 */
	@Override
	protected Uri getAbsLabelAssociationContentUri() {
		return Library.LabelAssociations.CONTENT_URI;
	}

	@Override
	protected Uri getAbsLabelAssociation(long bookId, long absLabelId) {
		return LibraryContentProviderUtilities.getLabelAssociation(
				getContentResolver(), bookId, absLabelId);
	}

	@Override
	protected Uri createAbsLabel(String absLabelName) {
		return LibraryContentProviderUtilities.createLabel(
				getContentResolver(), absLabelName);		
	}

	@Override
	protected boolean absLabelHasBooks(long absLabelId) {
		return LibraryContentProviderUtilities.labelHasBooks(
				getContentResolver(), absLabelId);
	}

	@Override
	protected String getSelectionAbsLabelQuery(String query) {
		return LibraryContentProviderUtilities.getSelectionLabelQuery(query);
	}

	@Override
	protected boolean removeAbsLabelAssociation(long bookId, long absLabelId) {
		return LibraryContentProviderUtilities.removeLabelAssociation(
				getContentResolver(), bookId, absLabelId);
	}

	/**
	 * The argument order changes here: this hook receives the label id and then the book id, while
	 * getLabelAssociation takes the book id and then the label id.
	 */
	@Override
	protected void handleAddAbsLabelToBook(long absLabelId, long bookId) {
		LibraryContentProviderUtilities
				.getLabelAssociation(getContentResolver(), bookId, absLabelId);
		// The toast reports the pairing only after getLabelAssociation has been called for the
		// pair.
		showAddedLabelToBook(absLabelId, bookId);
	}

	/**
	 * Looks up both names by id when it runs, so the toast shows the current label name and book
	 * title. It uses getText, while showAddAbsLabelToBook uses getString, and string concatenation
	 * turns each resource into plain text.
	 */
	private void showAddedLabelToBook(long labelId, long bookId) {
		final String labelName = LibraryContentProviderUtilities.getLabelName(
				getContentResolver(), labelId);
		final String bookTitle = LibraryContentProviderUtilities
				.getBookTitle(getContentResolver(), bookId);
		Toast.makeText(getApplicationContext(),
				getText(R.string.toast_add_label_to_book_prefix) + labelName
						+ getText(R.string.toast_add_label_to_book_mid)
						+ bookTitle
						+ getText(R.string.toast_add_label_to_book_suffix),
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows the same message as showAddedLabelToBook but for callers that already hold both names,
	 * so no provider lookup is made.
	 */
	@Override
	protected void showAddAbsLabelToBook(String absLabelName, String bookTitle) {
		Toast.makeText(getApplicationContext(), 
				getString(R.string.toast_add_label_to_book_prefix) + absLabelName 
				+ getString(R.string.toast_add_label_to_book_mid) + bookTitle
				+ getString(R.string.toast_add_label_to_book_suffix), 
				Toast.LENGTH_SHORT).show();
	}

}
