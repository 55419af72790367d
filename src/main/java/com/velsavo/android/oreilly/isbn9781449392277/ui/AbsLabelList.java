package com.velsavo.android.oreilly.isbn9781449392277.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.intent.IntentDefinitions;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.view.ShelvesListView;

/**
 * The list screen shared by labels and collections. The subclass supplies the URIs, the data
 * operations, the intent strings, the string resources and the toasts; this class does the screen.
 * It runs in one of these modes, chosen by the intent action: VIEW (also when there is no action),
 * SEARCH, "with book" (the labels on a book) and "add to book" (the labels not yet on a book, a
 * click adds the label to the book).
 */
public abstract class AbsLabelList extends Activity {
	private static final String TAG = "AbsLabelList";
	private static final boolean LOCAL_LOGV = false;

	private String mAction;
	private Bundle mExtras;
	private long mBookId;
	private Uri mContentUri;
	private String mSelection;
	private Cursor mCursor;
	private ContentObserver mContentsObserver;

	/**
	 * Id of the label a rename or delete dialog acts on; -1 means no label is selected.
	 */
	private long mAbsLabelId = -1;

	protected abstract Uri getAbsLabelContentUri();
	protected abstract Uri getAbsLabelContentUri(String action, Bundle extras);
	protected abstract Uri getAbsLabelAssociationContentUri();
	protected abstract String getAbsLabelTitle(String action, Bundle extras);
	protected abstract String getAbsLabelName();
	protected abstract String getAbsLabelName(long absLabelId);
	protected abstract String getSelectionBookWithAbsLabel(long absLabelId);
	protected abstract String getSelectionBooksWithoutAbsLabel(long absLabelId);
	protected abstract String getSelectionAbsLabelQuery(String query);
	protected abstract void renameAbsLabel(long absLabelId, String absLabelName);
	protected abstract boolean absLabelExists(String absLabelName);
	protected abstract void deleteAbsLabel(long absLabelId);
	protected abstract Uri createAbsLabel(String absLabelName);
	protected abstract boolean absLabelHasBooks(long absLabelId);
	protected abstract Uri getAbsLabelAssociation(long bookId, long absLabelId);
	protected abstract boolean removeAbsLabelAssociation(long bookId, long absLabelId);
	protected abstract void handleAddAbsLabelToBook(long absLabelId, long bookId);

	protected abstract String getIntentActionViewBooksInAbsLabel();
	protected abstract String getIntentActionAddBooksToAbsLabel();
	protected abstract String getIntentExtraAbsLabelId();
	protected abstract String getActionViewAbsLabelsWithBook();
	protected abstract String getActionAddAbsLabelToBook();
	protected abstract String getInstructionsAddAbsLabelToBook();

	protected abstract int getAbsLabelMenuItemAddAbsLabelTitle();
	protected abstract int getAbsLabelMenuItemAddAbsLabelsTitle();
	protected abstract int getAbsLabelContextMenuItemOpenTitle();
	protected abstract int getAbsLabelContextMenuItemAddBookTitle();
	protected abstract int getAbsLabelContextMenuItemAddBooksTitle();
	protected abstract int getAbsLabelContextMenuItemRenameTitle();
	protected abstract int getAbsLabelContextMenuItemDeleteTitle();
	protected abstract int getAbsLabelContextMenuItemRemoveFromBookTitle();
	protected abstract int getAlertDialogAddAbsLabelDialogTitle();
	protected abstract int getAlertDialogAddAbsLabelNameHint();
	protected abstract int getAlertDialogRenameAbsLabelDialogTitle();
	protected abstract int getAlertDialogDeleteAbsLabelDialogTitle();

	protected abstract void showNoAbsLabel();
	protected abstract void showNoBookWithThisAbsLabel();
	protected abstract void showAbsLabelBlankName();
	protected abstract void showAbsLabelAdded(String absLabelName);
	protected abstract void showAbsLabelAlreadyExists(String absLabelName);
	protected abstract void showAbsLabelRenamedTo(String absLabelName);
	protected abstract void showAbsLabelDeleted(String absLabelName);
	protected abstract void showAddAbsLabelToBook(String absLabelName, String bookTitle);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// restore state if provided
		if (savedInstanceState != null) {
			// Restored so a rename or delete dialog shown again after a restart acts on the same
			// label.
			mAbsLabelId = savedInstanceState.getLong("absLabelId");
		}

		final Intent intent = getIntent();
		// The hooks compare the action with equals, so a missing action is read as VIEW
		mAction = (intent.getAction() != null) ? intent.getAction() : Intent.ACTION_VIEW;
		mExtras = intent.getExtras();
		if (LOCAL_LOGV) Log.v(TAG, "onCreate action=" + mAction);
		// These modes take the book id from the extras; other modes leave mBookId at 0.
		if (isWithBook() || isAddToBook()) {
			mBookId = mExtras.getLong(IntentDefinitions.EXTRA_BOOK_ID);
		}

		// Set the view
		setContentView(R.layout.shelves_list_view);

		// Set the shelf title
		setTitle(getAbsLabelTitle(mAction, mExtras));

		// The list URI depends on the mode.
		mContentUri = getAbsLabelContentUri(mAction, mExtras);
		if (Intent.ACTION_SEARCH.equals(mAction)) {
			// Only SEARCH narrows the rows; other modes leave mSelection null, which lists every
			// row of mContentUri.
			mSelection = getSelectionAbsLabelQuery(mExtras.getString(SearchManager.QUERY));
		}

		if (isAddToBook()) {
			Toast.makeText(getApplicationContext(), getInstructionsAddAbsLabelToBook(),
					Toast.LENGTH_LONG).show();
		}

		// Set the content of the view
		setView();

		// Watch the labels and their associations for changes
		registerContentObservers();
	}

	private boolean isWithBook() {
		return mAction.equals(getActionViewAbsLabelsWithBook());
	}

	private boolean isAddToBook() {
		return mAction.equals(getActionAddAbsLabelToBook());
	}

	private void setView() {
		// managedQuery ties the cursor to the activity's lifecycle.
		mCursor = managedQuery(mContentUri, null, mSelection, null, null);
		// Only a toast: the empty list is still set up so later additions show in it.
		if (mCursor.getCount() == 0) {
			showNoAbsLabel();
		}

		// The only column shown in each row.
		final String[] from = { getAbsLabelName() };
		final int[] to = { R.id.shelves_list_menu_row_title };
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.shelves_list_row,
				mCursor, from, to);

		final ShelvesListView listView = (ShelvesListView) findViewById(R.id.shelves_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (isAddToBook()) {
					// The id handed to the listener is the cursor row's _id, which is the label
					// id.
					handleAddAbsLabelToBook(id, mBookId);
				}
				else {
					openAbsLabel(id);
				}
			}
		});
		registerForContextMenu(listView);
	}

	/**
	 * Shows the books carrying the label, or says there are none.
	 */
	private void openAbsLabel(long absLabelId) {
		if (absLabelHasBooks(absLabelId)) {
			startActivity(new Intent(this, BookList.class)
							.setAction(getIntentActionViewBooksInAbsLabel())
							.setData(Library.Books.CONTENT_URI)
							.putExtra(getIntentExtraAbsLabelId(), absLabelId));
		}
		else {
			showNoBookWithThisAbsLabel();
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// The layout's own title view wins; the window title is used only when the layout has
		// none.
		final TextView titleTextView = (TextView) findViewById(R.id.shelf_title);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
		else {
			super.setTitle(title);
		}
	}

	private void registerContentObservers() {
		// A Handler made here posts onChange to the main thread, where the list cursor is
		// requeried.
		mContentsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				mCursor.requery();
			}
		};
		final ContentResolver resolver = getContentResolver();
		// true: changes notified on descendant URIs, such as a single row, also arrive.
		resolver.registerContentObserver(getAbsLabelContentUri(), true, mContentsObserver);
		// The "with book" and "add to book" lists change when an association does
		resolver.registerContentObserver(getAbsLabelAssociationContentUri(), true, mContentsObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistered so the destroyed activity gets no more requery calls.
		getContentResolver().unregisterContentObserver(mContentsObserver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("absLabelId", mAbsLabelId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean success = true;
		try {
			getMenuInflater().inflate(R.menu.labelcollection_menu, menu);
			menu.findItem(R.id.labelcollection_menu_item_add_labelcollection)
				.setTitle(getAbsLabelMenuItemAddAbsLabelTitle());
			// Adding several existing labels to the book is offered only in the "with book" list
			menu.findItem(R.id.labelcollection_menu_item_add_labelcollections)
				.setTitle(getAbsLabelMenuItemAddAbsLabelsTitle())
				.setVisible(isWithBook());
		}
		catch (InflateException ie) {
			// false: the menu is not shown when inflating fails.
			success = false;
		}
		return success;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.labelcollection_menu_item_add_labelcollection:
			showDialog(R.id.labelcollection_menu_item_add_labelcollection);
			break;

		case R.id.labelcollection_menu_item_add_labelcollections:
			// Opens this same screen in "add to book" mode for the current book.
			startActivity(new Intent(this, getClass())
							.setAction(getActionAddAbsLabelToBook())
							.setData(getAbsLabelContentUri())
							.putExtra(IntentDefinitions.EXTRA_BOOK_ID, mBookId));
			break;

		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}

	/**
	 * Dialog ids reuse the menu item ids that open them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids not handled below give null.
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch (id) {
		case R.id.labelcollection_menu_item_add_labelcollection:
			// Create a dialog asking the user for the new label name
			dialog = createNameDialog(getAlertDialogAddAbsLabelDialogTitle(), false);
			break;

		case R.id.labelcollection_context_menu_item_rename:
			// Create a dialog asking the user for the label new name
			dialog = createNameDialog(getAlertDialogRenameAbsLabelDialogTitle(), true);
			break;

		case R.id.labelcollection_context_menu_item_delete:
			// Create a dialog asking the user for a delete confirmation
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getAlertDialogDeleteAbsLabelDialogTitle());
			builder.setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					onDeleteAbsLabel();
				}
			});
			builder.setNegativeButton(R.string.generic_dialog_cancel, null);
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	/** The add and rename dialogs: one name field, whose text goes to onRenameAbsLabel or onAddAbsLabel. */
	private Dialog createNameDialog(int titleId, final boolean rename) {
		// rename decides both the hint and which handler gets the text.
		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.labelcollection_dialog_add, null);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.labelcollection_dialog_add_name_edit);
		if (!rename) {
			editText.setHint(getAlertDialogAddAbsLabelNameHint());
		}
		return new AlertDialog.Builder(this)
			.setTitle(titleId)
			.setView(textEntryView)
			.setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					final String name = editText.getText().toString();
					// Cleared because showDialog reuses the dialog, so the next add starts empty;
					// onPrepareDialog fills it again for rename.
					editText.setText("");
					if (rename) {
						onRenameAbsLabel(name);
					} else {
						onAddAbsLabel(name);
					}
				}
			})
			.setNegativeButton(R.string.generic_dialog_cancel, null)
			.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// The dialog is built once and reused, so the current name is filled in each time it is
		// shown.
		case R.id.labelcollection_context_menu_item_rename:
			((EditText) dialog.findViewById(R.id.labelcollection_dialog_add_name_edit))
				.setText(getAbsLabelName(mAbsLabelId));
			break;
		}
	}

	private void onAddAbsLabel(String name) {
		// A name of only spaces is refused; any other name is used as typed, spaces kept.
		if (name.trim().length() == 0) {
			showAbsLabelBlankName();
		}
		else if (absLabelExists(name)) {
			showAbsLabelAlreadyExists(name);
		}
		else {
			final Uri absLabelUri = createAbsLabel(name);
			showAbsLabelAdded(name);
			// A label made from a book's list is put on that book
			if (absLabelUri != null && (isWithBook() || isAddToBook())) {
				// parseId reads the trailing id of the new row's URI.
				getAbsLabelAssociation(mBookId, ContentUris.parseId(absLabelUri));
				showAddAbsLabelToBook(name,
						LibraryContentProviderUtilities.getBookTitle(getContentResolver(), mBookId));
			}
		}
	}

	private void onRenameAbsLabel(String name) {
		// The id is taken and reset first, so each pick from the context menu acts at most once;
		// -1 does nothing.
		final long absLabelId = mAbsLabelId;
		mAbsLabelId = -1;
		if (absLabelId != -1) {
			renameAbsLabel(absLabelId, name);
			showAbsLabelRenamedTo(name);
		}
	}

	private void onDeleteAbsLabel() {
		final long absLabelId = mAbsLabelId;
		mAbsLabelId = -1;
		if (absLabelId != -1) {
			// The name must be read before the label is gone
			final String name = getAbsLabelName(absLabelId);
			deleteAbsLabel(absLabelId);
			showAbsLabelDeleted(name);
		}
	}

	/**
	 * The open item adds the label to the book in "add to book" mode; the remove item removes the
	 * label from the book in "with book" mode and adds books to the label otherwise.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		getMenuInflater().inflate(R.menu.labelcollection_context, menu);
		menu.findItem(R.id.labelcollection_context_menu_item_open).setTitle(
				isAddToBook() ? getAbsLabelContextMenuItemAddBookTitle()
						: getAbsLabelContextMenuItemOpenTitle());
		menu.findItem(R.id.labelcollection_context_menu_item_rename)
			.setTitle(getAbsLabelContextMenuItemRenameTitle());
		menu.findItem(R.id.labelcollection_context_menu_item_delete)
			.setTitle(getAbsLabelContextMenuItemDeleteTitle());
		menu.findItem(R.id.labelcollection_context_menu_item_remove_from_book).setTitle(
				isWithBook() ? getAbsLabelContextMenuItemRemoveFromBookTitle()
						: getAbsLabelContextMenuItemAddBooksTitle());
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The list row id, which is the label id.
		final long id = menuInfo.id;
		boolean success = true;

		switch (item.getItemId()) {
		case R.id.labelcollection_context_menu_item_open:
			if (isAddToBook()) {
				handleAddAbsLabelToBook(id, mBookId);
			}
			else {
				openAbsLabel(id);
			}
			break;

		case R.id.labelcollection_context_menu_item_rename:
			// Stored for the dialog's button and kept across restarts by onSaveInstanceState.
			mAbsLabelId = id;
			showDialog(R.id.labelcollection_context_menu_item_rename);
			break;

		case R.id.labelcollection_context_menu_item_delete:
			mAbsLabelId = id;
			showDialog(R.id.labelcollection_context_menu_item_delete);
			break;

		case R.id.labelcollection_context_menu_item_remove_from_book:
			if (isWithBook()) {
				// The list updates through the association observer, not here.
				removeAbsLabelAssociation(mBookId, id);
			}
			else {
				// Go to the BookList listing the books without this label
				startActivity(new Intent(this, BookList.class)
								.setAction(getIntentActionAddBooksToAbsLabel())
								.setData(Library.Books.CONTENT_URI)
								.putExtra(getIntentExtraAbsLabelId(), id));
			}
			break;

		default:
			success = super.onContextItemSelected(item);
			break;
		}

		return success;
	}
}
