/*
 * Drives the author screen end to end under Robolectric. It seeds the library with the packaged
 * book and two added books, so one author has two books and another author has one. It then opens
 * the author list from the book list's menu and checks opening, renaming and deleting an author in
 * that order. The rename changes the second row before the delete removes the first, so the later
 * assertions depend on the earlier steps having run. The helpers add books through the content
 * resolver, read authors out of the list adapter's map rows, and confirm the newest dialog.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 21: AuthorList, reached from BookList's menu. */
@RunWith(RobolectricTestRunner.class)
public class AuthorListTest {

	/** Restores Android's dialog order under Robolectric (see LabelListTest.FrameworkOrderLabelList). */
	public static class FrameworkOrderAuthorList extends AuthorList {
		/**
		 * Builds each dialog before Android prepares it, so the rename dialog's edit field exists
		 * when the screen fills it in.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			return LabelListTest.created(super.onCreateDialog(id));
		}
	}

	private static long addBook(ContentResolver resolver, String title, String author) {
		ContentValues values = new ContentValues();
		values.put(Library.Books.TITLE, title);
		values.put(Library.Books.AUTHOR, author);
		values.put(Library.Books._DATA, "file:///sdcard/Books/" + title.replace(' ', '_') + ".epub");
		return ContentUris.parseId(resolver.insert(Library.Books.CONTENT_URI, values));
	}

	/**
	 * Rows of this adapter are maps, not cursors, so the author is read under the key "AUTHOR". A
	 * wrong key yields null and the equality checks fail.
	 */
	private static String authorAt(ListView list, int position) {
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("AUTHOR");
	}

	/**
	 * Presses OK on the newest dialog, then drains the main looper so the work the click posts has
	 * run before the caller checks toasts or the list.
	 */
	private static void clickOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void authorsAreListedOpenedRenamedAndDeleted() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		// On a fresh database the import gives the packaged book id 1, which the delete check at
		// the end reads back.
		AppConfiguration.importPackagedBooks(app); // "The Small Garden" by Ellen Marsh
		addBook(resolver, "Winter Beds", "Ellen Marsh");
		// Only this book's id is kept, because after the rename its stored author is read back by
		// id.
		long other = addBook(resolver, "Another Season", "Pat O'Hara");

		BookList books = Robolectric.buildActivity(BookList.class,
				new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI)).setup().get();
		shadowOf(books).clickMenuItem(R.id.book_menu_item_author_list);
		Intent started = shadowOf(books).getNextStartedActivity();
		assertEquals(AuthorList.class.getName(), started.getComponent().getClassName());
		// The started intent is replayed into the dialog-order subclass rather than AuthorList
		// itself, so the rename dialog has its views.
		AuthorList activity = Robolectric.buildActivity(FrameworkOrderAuthorList.class, started).setup().get();
		assertEquals("Authors", ((TextView) activity.findViewById(R.id.shelf_title)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.shelves_list_view);
		// Three books collapse to two rows, one per distinct author, in the order asserted below.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Ellen Marsh", authorAt(list, 0));
		assertEquals("Pat O'Hara", authorAt(list, 1));

		// Open: the books by this author
		shadowOf(list).performItemClick(0);
		// Tapping row 0 starts a book list filtered by author, with the name carried as a string
		// extra rather than in the data URI.
		Intent byAuthor = shadowOf(activity).getNextStartedActivity();
		assertEquals("velsavo.intent.action.VIEW_BOOKS_BY_AUTHOR", byAuthor.getAction());
		assertEquals("Ellen Marsh", byAuthor.getStringExtra("velsavo.intent.extra.AUTHOR_NAME"));
		BookList ellens = Robolectric.buildActivity(BookList.class, byAuthor).setup().get();
		assertEquals("Ellen Marsh", ((TextView) ellens.findViewById(R.id.shelf_title)).getText().toString());
		// The filtered grid holds both books by the first author.
		assertEquals(2, ((AdapterView<?>) ellens.findViewById(R.id.grid_list_view)).getAdapter().getCount());

		// Rename: every book of the author follows
		activity.onContextItemSelected(LabelListTest.contextItem(R.id.author_context_menu_item_rename, 1, 1));
		// The context item targets position 1, and the dialog opens filled with that row's author.
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.author_dialog_rename_author_edit);
		assertEquals("Pat O'Hara", name.getText().toString());
		name.setText("Pat O'Hare");
		clickOk();
		assertEquals("Author \"Pat O'Hara\" renamed to \"Pat O'Hare\"", ShadowToast.getTextOfLatestToast());
		// The rename is applied to the stored book row, not only to the list row.
		assertEquals("Pat O'Hare", LibraryContentProviderUtilities.getBookAuthor(resolver, other));
		// The list view is looked up again after the change before its rows are read.
		list = (ListView) activity.findViewById(R.id.shelves_list_view);
		assertEquals("Pat O'Hare", authorAt(list, 1));

		// Delete: all the author's books go
		activity.onContextItemSelected(LabelListTest.contextItem(R.id.author_context_menu_item_delete, 0, 0));
		clickOk();
		assertEquals("Deleted all the books of \"Ellen Marsh\"", ShadowToast.getTextOfLatestToast());
		// Deleting the first author removes the packaged book, so id 1 has no title any more.
		assertNull(LibraryContentProviderUtilities.getBookTitle(resolver, 1));
		list = (ListView) activity.findViewById(R.id.shelves_list_view);
		// One row is left, and the renamed author has moved up to position 0.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Pat O'Hare", authorAt(list, 0));
	}
}
