/*
 * Tests the label and collection list screens. The cases cover adding, renaming and deleting a
 * label, opening a label or collection into the filtered book list, adding books to a label, and
 * each book's own label list. The static helpers here are also used by the author and book list
 * tests: created, idle and contextItem. setUp imports the packaged book and uses id 1 for it. Name
 * dialogs are confirmed by typing into the newest dialog and pressing OK, then draining the main
 * looper so toasts and list refreshes have happened before assertions.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 6: the label and collection screens (AbsLabelList through LabelList and CollectionList). */
@RunWith(RobolectricTestRunner.class)
public class LabelListTest {
	/**
	 * The extra under which the per-book label screens take a book id; used both to start one and
	 * to check the intent it starts.
	 */
	private static final String EXTRA_BOOK_ID = "velsavo.intent.extra.BOOK_ID";

	private Application mApp;
	private ContentResolver mResolver;
	/** The packaged book, recorded as the app does at its first start. */
	private long mBookId;

	/**
	 * Android's Activity.showDialog runs the dialog's onCreate before onPrepareDialog; Robolectric's
	 * shadow does not, so the prepared dialog has no views yet. create() restores Android's order.
	 */
	public static class FrameworkOrderLabelList extends LabelList {
		/**
		 * Passes the dialog the screen builds through created, so its views exist before it is
		 * prepared.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			return LabelListTest.created(super.onCreateDialog(id));
		}
	}

	/**
	 * A null dialog, returned for an id the screen does not handle, passes through untouched. Any
	 * other dialog has create() run now, so its content view is set up. The same instance is
	 * returned.
	 */
	static Dialog created(Dialog dialog) {
		if (dialog != null) {
			dialog.create();
		}
		return dialog;
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mResolver = mApp.getContentResolver();
		AppConfiguration.importPackagedBooks(mApp);
		// On a fresh database the import gives the packaged book id 1.
		mBookId = 1;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A context menu item as the list's long press hands it over. */
	static MenuItem contextItem(int itemId, final int position, final long id) {
		// The fake item returns adapter menu info with a null target view and the given position
		// and id. Screens can read the position and id from it, but a read of the target view gets
		// null.
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, id);
			}
		};
	}

	/** Types into the name dialog last shown and presses OK. */
	static void enterName(String name) {
		// The cast to AlertDialog is what gives access to the OK button.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.labelcollection_dialog_add_name_edit)).setText(name);
		// Pressing OK runs the add or rename handler with the typed name; idling then lets its
		// toast and list refresh show.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void addFromMenu(Activity activity, String name) {
		// The menu item opens the name dialog, which enterName then fills and confirms.
		shadowOf(activity).clickMenuItem(R.id.labelcollection_menu_item_add_labelcollection);
		enterName(name);
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.shelves_list_view);
	}

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		// Sets the intent's component to the given class, so an intent with only an action still
		// starts that activity.
		return Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	/** The intent BookList's menu item starts (job 22). */
	private static Intent fromBookListMenu(int itemId, Class<?> expected) {
		// Builds a fresh book list, taps the menu item, checks that it starts the expected class
		// with a VIEW action, and returns that intent so the caller can start the screen from it.
		BookList books = Robolectric.buildActivity(BookList.class,
				new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI)).setup().get();
		shadowOf(books).clickMenuItem(itemId);
		Intent started = shadowOf(books).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started;
	}

	@Test
	public void labelIsAddedRenamedAndDeletedFromTheScreen() {
		// The dialog-order subclass is needed because the rename step reads the edit field of the
		// prepared dialog.
		LabelList activity = Robolectric.buildActivity(FrameworkOrderLabelList.class,
				fromBookListMenu(R.id.book_menu_item_label_list, LabelList.class)).setup().get();
		assertEquals("Labels", ((TextView) activity.findViewById(R.id.shelf_title)).getText().toString());
		// Opening with no labels shows this toast at once.
		assertEquals("No label yet", ShadowToast.getTextOfLatestToast());

		// A name of only spaces counts as empty: it is refused with a toast and no row is added.
		addFromMenu(activity, "   ");
		assertEquals("The label name is empty", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(activity).getAdapter().getCount());

		addFromMenu(activity, "Garden");
		assertEquals("Label \"Garden\" added", ShadowToast.getTextOfLatestToast());
		addFromMenu(activity, "Garden");
		// A second "Garden" is refused, so the list still has one row.
		assertEquals("Label \"Garden\" already exists", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(activity).getAdapter().getCount());
		long id = list(activity).getAdapter().getItemId(0);

		activity.onContextItemSelected(contextItem(R.id.labelcollection_context_menu_item_rename, 0, id));
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename dialog reuses the add dialog's name field and opens filled with the current
		// name.
		assertEquals("Garden", ((EditText) rename.findViewById(R.id.labelcollection_dialog_add_name_edit)).getText().toString());
		enterName("Flowers");
		assertEquals("Label renamed to \"Flowers\"", ShadowToast.getTextOfLatestToast());
		assertEquals("Flowers", LibraryContentProviderUtilities.getLabelName(mResolver, id));

		// The label is put on a book before the delete, so the test can check that deleting also
		// removes the label's book links.
		LibraryContentProviderUtilities.getLabelAssociation(mResolver, mBookId, id);
		activity.onContextItemSelected(contextItem(R.id.labelcollection_context_menu_item_delete, 0, id));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the looper after OK so the delete, its toast and the list refresh have run.
		idle();
		assertEquals("Label \"Flowers\" deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(activity).getAdapter().getCount());
		assertNull(LibraryContentProviderUtilities.getLabelName(mResolver, id));
		assertFalse(LibraryContentProviderUtilities.labelHasBooks(mResolver, id));
	}

	@Test
	public void openingALabelWithBooksListsThemInBookList() {
		// "Empty" has no books, while "Garden" is on the packaged book.
		long garden = ContentUris.parseId(LibraryContentProviderUtilities.createLabel(mResolver, "Garden"));
		LibraryContentProviderUtilities.createLabel(mResolver, "Empty");
		LibraryContentProviderUtilities.getLabelAssociation(mResolver, mBookId, garden);
		LabelList activity = start(LabelList.class, new Intent(Intent.ACTION_VIEW, Library.Labels.CONTENT_URI));

		// Sorted by name: "Empty" then "Garden"
		shadowOf(list(activity)).performItemClick(0);
		// Tapping a label without books shows a toast and starts nothing.
		assertEquals("No book has this label", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(list(activity)).performItemClick(1);
		// Tapping a label with books starts BookList with the books URI as data and the label id
		// in an extra. The -1 default would show that the extra is missing.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookList.class.getName(), started.getComponent().getClassName());
		assertEquals("velsavo.intent.action.VIEW_BOOKS_IN_LABEL", started.getAction());
		assertEquals(Library.Books.CONTENT_URI, started.getData());
		assertEquals(garden, started.getLongExtra("velsavo.intent.extra.LABEL_ID", -1));

		BookList books = Robolectric.buildActivity(BookList.class, started).setup().get();
		assertEquals("Garden", ((TextView) books.findViewById(R.id.shelf_title)).getText().toString());
		AdapterView<?> grid = (AdapterView<?>) books.findViewById(R.id.grid_list_view);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(mBookId, grid.getAdapter().getItemId(0));

		// Its "add books" lists the books without the label; a tap adds one
		long other = addBook("Another Season");
		// The added book has no label, so the "add books" list offers it.
		shadowOf(books).clickMenuItem(R.id.book_menu_view_labelcollection_item_add_books);
		Intent add = shadowOf(books).getNextStartedActivity();
		assertEquals("velsavo.intent.action.ADD_BOOKS_TO_LABEL", add.getAction());
		BookList without = Robolectric.buildActivity(BookList.class, add).setup().get();
		AdapterView<?> withoutGrid = (AdapterView<?>) without.findViewById(R.id.grid_list_view);
		// Only the new book lacks the label, so the list shows one row.
		assertEquals(1, withoutGrid.getAdapter().getCount());
		shadowOf(withoutGrid).performItemClick(0);
		// Drains the looper so the association is written and the grids refresh.
		idle();
		assertTrue(LibraryContentProviderUtilities.labelAssociationExists(mResolver, garden, other));
		assertEquals("Label \"Garden\" added to \"Another Season\"", ShadowToast.getTextOfLatestToast());
		// Both grids follow the change: the book leaves the list of books without the label, and
		// the label's own grid grows to two.
		assertEquals(0, withoutGrid.getAdapter().getCount());
		assertEquals(2, grid.getAdapter().getCount());
	}

	/**
	 * Adds a book by a fixed author and returns the row id parsed from the returned URI.
	 */
	private long addBook(String title) {
		ContentValues values = new ContentValues();
		values.put(Library.Books.TITLE, title);
		values.put(Library.Books.AUTHOR, "Zed Abel");
		values.put(Library.Books._DATA, "file:///sdcard/Books/" + title.replace(' ', '_') + ".epub");
		return ContentUris.parseId(mResolver.insert(Library.Books.CONTENT_URI, values));
	}

	@Test
	public void collectionScreenAddsAndOpensACollection() {
		CollectionList activity = Robolectric.buildActivity(CollectionList.class,
				fromBookListMenu(R.id.book_menu_item_collection_list, CollectionList.class)).setup().get();
		assertEquals("Collections", ((TextView) activity.findViewById(R.id.shelf_title)).getText().toString());
		addFromMenu(activity, "Favourites");
		assertEquals("Collection \"Favourites\" added", ShadowToast.getTextOfLatestToast());
		// The new collection is the only row, so position 0 gives its id.
		long id = list(activity).getAdapter().getItemId(0);
		LibraryContentProviderUtilities.getCollectionAssociation(mResolver, mBookId, id);

		shadowOf(list(activity)).performItemClick(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("velsavo.intent.action.VIEW_BOOKS_IN_COLLECTION", started.getAction());
		// The collection id travels in its own extra, with -1 marking an absent one.
		assertEquals(id, started.getLongExtra("velsavo.intent.extra.COLLECTION_ID", -1));
		BookList books = Robolectric.buildActivity(BookList.class, started).setup().get();
		assertEquals(1, ((AdapterView<?>) books.findViewById(R.id.grid_list_view)).getAdapter().getCount());
	}

	@Test
	public void labelIsAddedToABookFromTheBooksLabels() {
		long garden = ContentUris.parseId(LibraryContentProviderUtilities.createLabel(mResolver, "Garden"));
		long read = ContentUris.parseId(LibraryContentProviderUtilities.createLabel(mResolver, "Read"));
		LibraryContentProviderUtilities.getLabelAssociation(mResolver, mBookId, garden);

		LabelList withBook = start(LabelList.class, new Intent("velsavo.intent.action.VIEW_LABELS_WITH_BOOK")
				.putExtra(EXTRA_BOOK_ID, mBookId));
		// The title names the book, and only labels already on it are listed, here one.
		assertEquals("Labels of \"The Small Garden\"",
				((TextView) withBook.findViewById(R.id.shelf_title)).getText().toString());
		assertEquals(1, list(withBook).getAdapter().getCount());

		// "Add labels" opens the labels the book does not have yet
		shadowOf(withBook).clickMenuItem(R.id.labelcollection_menu_item_add_labelcollections);
		Intent started = shadowOf(withBook).getNextStartedActivity();
		assertEquals("velsavo.intent.action.ADD_LABELS_TO_BOOK", started.getAction());
		assertEquals(mBookId, started.getLongExtra(EXTRA_BOOK_ID, -1));
		LabelList addTo = Robolectric.buildActivity(LabelList.class, started).setup().get();
		assertEquals(1, list(addTo).getAdapter().getCount());
		// The "add labels" list shows only the labels the book lacks, leaving just "Read".
		assertEquals(read, list(addTo).getAdapter().getItemId(0));

		shadowOf(list(addTo)).performItemClick(0);
		idle();
		assertTrue(LibraryContentProviderUtilities.labelAssociationExists(mResolver, read, mBookId));
		assertEquals("Label \"Read\" added to \"The Small Garden\"", ShadowToast.getTextOfLatestToast());
		// Once added, "Read" leaves the add list, and the book's own list grows to two.
		assertEquals(0, list(addTo).getAdapter().getCount());
		assertEquals(2, list(withBook).getAdapter().getCount());

		// A label made from the book's list is put on the book too
		addFromMenu(withBook, "New");
		// Names sort "Garden", "New", "Read", so the new label is at position 1.
		long created = list(withBook).getAdapter().getItemId(1);
		assertEquals("New", LibraryContentProviderUtilities.getLabelName(mResolver, created));
		assertTrue(LibraryContentProviderUtilities.labelAssociationExists(mResolver, created, mBookId));
		assertEquals("Label \"New\" added to \"The Small Garden\"", ShadowToast.getTextOfLatestToast());

		// "Remove from book" takes a label off the book, not out of the library
		withBook.onContextItemSelected(contextItem(R.id.labelcollection_context_menu_item_remove_from_book, 0, garden));
		// Drains the looper so the removal and the list refresh have run.
		idle();
		assertFalse(LibraryContentProviderUtilities.labelAssociationExists(mResolver, garden, mBookId));
		assertEquals("Garden", LibraryContentProviderUtilities.getLabelName(mResolver, garden));
		// The book's list goes from three labels to two, while the label itself stays in the
		// library.
		assertEquals(2, list(withBook).getAdapter().getCount());
	}
}
