/*
 * Exercises the book grid under Robolectric: cover loading, the sort order kept in preferences,
 * search and its suggestions, pick and shortcut results, the book context menu and opening a book
 * stored as a bare path. Each test starts from the library that setUp builds. It holds the
 * packaged book at id 1 and a second book with a readable thumbnail, whose title sorts first by
 * default. Activities are built through a subclass that creates dialogs before they are prepared.
 * Clicks are followed by draining the main looper, so posted work has finished before the
 * assertions run. Tests that check covers first replace the async executor with one that runs each
 * task on the calling thread.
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
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.BookViewActivity;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImageUtilities;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 20: BookList, the grid of books, and the book context menu of AbsBookList. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {

	/** Restores Android's dialog order under Robolectric (see LabelListTest.FrameworkOrderLabelList). */
	public static class FrameworkOrderBookList extends BookList {
		/**
		 * Creates each dialog before it is prepared, as Android does, so the dialog's views exist
		 * when the screen fills them in.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			return LabelListTest.created(super.onCreateDialog(id));
		}
	}

	/**
	 * Set again in setUp for each test, so no test depends on another's context.
	 */
	private Application mApp;
	private ContentResolver mResolver;
	/** The packaged book "The Small Garden" by Ellen Marsh, recorded as at the app's first start. */
	private final long mBookId = 1;
	/** A book a test adds, with a thumbnail. */
	private long mOtherId;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mResolver = mApp.getContentResolver();
		AppConfiguration.importPackagedBooks(mApp);
		ContentValues values = new ContentValues();
		values.put(Library.Books.TITLE, "Another Season");
		values.put(Library.Books.AUTHOR, "Zed Abel");
		values.put(Library.Books._DATA, "file:///sdcard/Books/another_season.epub");
		// The thumbnail is the app's cover_uri string resource, so this book has a cover that can
		// be read, while the packaged book's cell keeps the unknown cover.
		values.put(Library.Books._THUMB_COVER, mApp.getString(R.string.cover_uri));
		// The id is parsed from the URI the insert returns.
		mOtherId = ContentUris.parseId(mResolver.insert(Library.Books.CONTENT_URI, values));
	}

	/**
	 * Drains the main looper so messages posted by clicks and loaders run now.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds through the dialog-order subclass and runs setup, taking the activity through create,
	 * start and resume, so the grid exists on return.
	 */
	private static BookList start(Intent intent) {
		return Robolectric.buildActivity(FrameworkOrderBookList.class, intent).setup().get();
	}

	/**
	 * Returns null when the activity's layout has no grid, as when a single book is opened
	 * straight into the reader.
	 */
	private static AdapterView<?> grid(Activity activity) {
		return (AdapterView<?>) activity.findViewById(R.id.grid_list_view);
	}

	/**
	 * Items of the grid's adapter are cursors already moved to the row. The title column is looked
	 * up by name and throws if it is absent.
	 */
	private static String titleAt(AdapterView<?> grid, int position) {
		Cursor c = (Cursor) grid.getAdapter().getItem(position);
		return c.getString(c.getColumnIndexOrThrow(Library.Books.TITLE));
	}

	private static void clickOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Counts the rows matching a raw selection with no arguments. The cursor is closed in finally,
	 * so a failing count still releases it.
	 */
	private static int count(Uri uri, String selection) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void gridShowsTheBooksWithTheirCoversAndKeepsTheSortOrder() {
		// With this executor the background part of each cover task runs at once, while its result
		// still goes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BookList activity = start(new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI));
		assertEquals("Books", ((TextView) activity.findViewById(R.id.shelf_title)).getText().toString());
		AdapterView<?> grid = grid(activity);
		assertEquals(2, grid.getAdapter().getCount());
		// In the default order the added book comes before the packaged one.
		assertEquals("Another Season", titleAt(grid, 0));

		// The cover is loaded in the background after the cells are shown; a book without one keeps
		// the unknown cover
		ImageView cover = (ImageView) grid.getChildAt(0).findViewById(R.id.shelves_list_row_icon);
		// Before the looper runs, the cell's tag still holds the cover URI, marking a load not yet
		// delivered.
		assertEquals(mApp.getString(R.string.cover_uri), cover.getTag());
		// After a second of looper time the tag is cleared and the cell shows the 300-pixel-wide
		// cover. The packaged book's cell keeps the 90-pixel-wide unknown cover.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		cover = (ImageView) grid.getChildAt(0).findViewById(R.id.shelves_list_row_icon);
		assertNull(cover.getTag());
		assertEquals(300, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
		ImageView unknown = (ImageView) grid.getChildAt(1).findViewById(R.id.shelves_list_row_icon);
		assertEquals(90, ((BitmapDrawable) unknown.getDrawable()).getBitmap().getWidth());

		shadowOf(activity).clickMenuItem(R.id.book_menu_item_sort);
		// The second sort choice orders by author, which puts the packaged book first and stores
		// "author ASC" under book_sort_order.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		idle();
		assertEquals("The Small Garden", titleAt(grid(activity), 0));
		assertEquals("author ASC", PreferenceManager.getDefaultSharedPreferences(mApp).getString("book_sort_order", null));

		// The next list opened without extras uses the kept order
		assertEquals("The Small Garden", titleAt(grid(start(new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI))), 0));
	}

	@Test
	public void aCoverThatCannotBeReadKeepsTheUnknownCoverAndTheNextCoversStillLoad() {
		// Cover tasks run on the calling thread here too, so only the looper decides when results
		// show.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ContentValues values = new ContentValues();
		values.put(Library.Books.TITLE, "A Lost Cover");
		values.put(Library.Books._DATA, "file:///sdcard/Books/a_lost_cover.epub");
		// The cover points at a file that does not exist. The title sorts first, so this book
		// takes cell 0.
		values.put(Library.Books._THUMB_COVER, "file:///sdcard/Books/missing_cover.png");
		mResolver.insert(Library.Books.CONTENT_URI, values);
		BookList activity = start(new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ImageView lost = (ImageView) grid(activity).getChildAt(0).findViewById(R.id.shelves_list_row_icon);
		// The failed load still clears the tag and leaves the 90-pixel unknown cover. The next
		// cell gets its 300-pixel cover, so one unreadable cover does not stop the ones after it.
		assertNull(lost.getTag());
		assertEquals(90, ((BitmapDrawable) lost.getDrawable()).getBitmap().getWidth());
		ImageView cover = (ImageView) grid(activity).getChildAt(1).findViewById(R.id.shelves_list_row_icon);
		assertNull(cover.getTag());
		assertEquals(300, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void searchListsTheMatchingBooksAndASuggestionOpensTheBook() {
		// The query travels in the "query" extra, the value of SearchManager.QUERY. Only the
		// packaged book matches, and its item id is that book's row id.
		BookList activity = start(new Intent(Intent.ACTION_SEARCH).putExtra("query", "garden"));
		assertEquals("Books matching \"garden\"", ((TextView) activity.findViewById(R.id.shelf_title)).getText().toString());
		assertEquals(1, grid(activity).getAdapter().getCount());
		assertEquals(mBookId, grid(activity).getAdapter().getItemId(0));

		// Turning the device keeps the query
		activity = Robolectric.buildActivity(FrameworkOrderBookList.class, new Intent(Intent.ACTION_SEARCH).putExtra("query", "garden"))
				.setup().recreate().get();
		// recreate() destroys and rebuilds the activity as a configuration change does, and the
		// title and count must come back the same.
		assertEquals("Books matching \"garden\"", ((TextView) activity.findViewById(R.id.shelf_title)).getText().toString());
		assertEquals(1, grid(activity).getAdapter().getCount());

		// A quote in the query is kept inside the SQL string
		activity = start(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Abel's"));
		// The apostrophe query matches nothing instead of failing, and the empty result shows the
		// "No book" toast.
		assertEquals(0, grid(activity).getAdapter().getCount());
		assertEquals("No book", ShadowToast.getTextOfLatestToast());

		// A suggestion (book_searchable) names the book; its VIEW intent opens it in the reader
		Cursor suggestions = mResolver.query(Uri.parse("content://" + Library.AUTHORITY + "/search_suggest_query/garden"),
				null, null, null, null);
		// The suggestion path ends with the query text. The one row gives the title as its text
		// and the book id as a string in the intent data id column.
		assertTrue(suggestions.moveToFirst());
		assertEquals(1, suggestions.getCount());
		assertEquals("The Small Garden", suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String id = suggestions.getString(suggestions.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		suggestions.close();
		// Appending that id to the books URI gives the VIEW intent a chosen suggestion sends. A
		// single-book URI makes the list start the reader and finish.
		activity = start(new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(Library.Books.CONTENT_URI, id)));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(Library.Books.CONTENT_URI, mBookId), open.getData());
		assertTrue(activity.isFinishing());
		// The book opens alone, with no list behind it
		assertNull(grid(activity));

		// A URI of no known type shows the list
		activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/my_downloads/1")));
		// A content URI the list does not know falls back to the full grid of both books.
		assertEquals(2, grid(activity).getAdapter().getCount());
	}

	@Test
	public void pickReturnsTheBookAndCreateShortcutReturnsAShortcutToTheReader() {
		Intent pick = new Intent(Intent.ACTION_PICK).setDataAndType(Library.Books.CONTENT_URI, Library.Books.CONTENT_TYPE);
		// The manifest resolves PICK on the books type to BookList.
		assertEquals(BookList.class.getName(), mApp.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
		BookList activity = start(pick);
		// Position 1 is the packaged book in the default order, so the result is RESULT_OK with
		// that book's URI.
		shadowOf(grid(activity)).performItemClick(1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(ContentUris.withAppendedId(Library.Books.CONTENT_URI, mBookId), shadowOf(activity).getResultIntent().getData());

		Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		// CREATE_SHORTCUT also resolves to BookList.
		assertEquals(BookList.class.getName(), mApp.getPackageManager().resolveActivity(create, 0).activityInfo.name);
		activity = start(create);
		// Position 0 is the added book. The result holds its title as the name, a VIEW intent to
		// the reader for its URI, and a 60 by 72 icon.
		shadowOf(grid(activity)).performItemClick(0);
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Another Season", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(BookViewActivity.class.getName(), shortcut.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
		assertEquals(ContentUris.withAppendedId(Library.Books.CONTENT_URI, mOtherId), shortcut.getData());
		Bitmap icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		assertEquals(60, icon.getWidth());
		assertEquals(72, icon.getHeight());
	}

	@Test
	public void contextMenuOpensRemovesFromCurrentAndDeletesABookWithItsLinks() {
		BookList activity = start(new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI));

		// The context item gives position 1 and the packaged book's id, the way the grid's long
		// press would.
		activity.onContextItemSelected(LabelListTest.contextItem(R.id.book_context_menu_item_open, 1, mBookId));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(Library.Books.CONTENT_URI, mBookId), open.getData());

		// After the import the packaged book is the only one matching the current selection.
		// Removing it from recent reads brings that count to zero.
		assertEquals(1, count(Library.Books.CONTENT_URI, Library.Books.CURRENT_SELECTION));
		activity.onContextItemSelected(LabelListTest.contextItem(R.id.book_context_menu_item_remove_current, 1, mBookId));
		assertEquals("\"The Small Garden\" removed from recent reads", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(Library.Books.CONTENT_URI, Library.Books.CURRENT_SELECTION));

		// Gives the book a bookmark, a label it shares with the other book and a collection, so
		// the delete has links to clear.
		LibraryContentProviderUtilities.addBookmark(mResolver, mBookId, 1, 0.5f, true);
		long label = ContentUris.parseId(LibraryContentProviderUtilities.createLabel(mResolver, "Garden"));
		LibraryContentProviderUtilities.getLabelAssociation(mResolver, mBookId, label);
		LibraryContentProviderUtilities.getLabelAssociation(mResolver, mOtherId, label);
		long collection = ContentUris.parseId(LibraryContentProviderUtilities.createCollection(mResolver, "Favourites"));
		LibraryContentProviderUtilities.getCollectionAssociation(mResolver, mBookId, collection);

		activity.onContextItemSelected(LabelListTest.contextItem(R.id.book_context_menu_item_delete, 1, mBookId));
		// Deleting asks for confirmation first; this presses OK and drains the looper.
		clickOk();
		assertEquals("Deleted \"The Small Garden\"", ShadowToast.getTextOfLatestToast());
		assertNull(LibraryContentProviderUtilities.getBookTitle(mResolver, mBookId));
		// The grid refreshes to one book, and no bookmark, label or collection row still names the
		// deleted id.
		assertEquals(1, grid(activity).getAdapter().getCount());
		assertEquals(0, count(Library.Bookmarks.CONTENT_URI, "book_id=" + mBookId));
		assertEquals(0, count(Library.LabelAssociations.CONTENT_URI, "book_id=" + mBookId));
		assertEquals(0, count(Library.CollectionAssociations.CONTENT_URI, "book_id=" + mBookId));
		// The other book keeps its label
		assertTrue(LibraryContentProviderUtilities.labelAssociationExists(mResolver, label, mOtherId));
	}

	@Test
	public void pickedCoverBecomesTheBooksCoverAndThumbnail() {
		BookList activity = start(new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI));
		activity.onContextItemSelected(LabelListTest.contextItem(R.id.book_context_menu_item_pick_cover, 1, mBookId));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());

		// The picked image comes back as a 300 by 400 bitmap in the "data" extra.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
		idle();
		// After the looper drains, the book has a file URI cover and a thumbnail, and both files
		// exist on disk.
		Uri cover = LibraryContentProviderUtilities.getBookCoverUri(mResolver, mBookId);
		Uri thumb = LibraryContentProviderUtilities.getBookThumbnailCoverUri(mResolver, mBookId);
		assertEquals("file", cover.getScheme());
		assertTrue(new File(cover.getPath()).isFile());
		assertTrue(new File(thumb.getPath()).isFile());
	}

	@Test
	public void detailsRenameRateAndSetLabelsAndCollections() {
		// Two labels and one collection exist, and only "Garden" is on the packaged book.
		long garden = ContentUris.parseId(LibraryContentProviderUtilities.createLabel(mResolver, "Garden"));
		long read = ContentUris.parseId(LibraryContentProviderUtilities.createLabel(mResolver, "Read"));
		long favourites = ContentUris.parseId(LibraryContentProviderUtilities.createCollection(mResolver, "Favourites"));
		LibraryContentProviderUtilities.getLabelAssociation(mResolver, mBookId, garden);
		BookList activity = start(new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI));

		activity.onContextItemSelected(LabelListTest.contextItem(R.id.book_context_menu_item_edit, 1, mBookId));
		AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("The Small Garden", shadowOf(details).getTitle().toString());
		// The details dialog's content is a list of rows, which the test taps by fixed position: 2
		// renames, 4 rates, 8 opens the labels and 9 the collections. Adding or moving a row
		// shifts these positions.
		ListView rows = (ListView) shadowOf(details).getView();

		shadowOf(rows).performItemClick(2);
		EditText title = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.book_dialog_rename_book_edit);
		assertEquals("The Small Garden", title.getText().toString());
		title.setText("The Walled Garden");
		clickOk();
		assertEquals("The Walled Garden", LibraryContentProviderUtilities.getBookTitle(mResolver, mBookId));

		shadowOf(rows).performItemClick(4);
		((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.book_dialog_rate_book_ratingbar)).setRating(4);
		clickOk();
		// The rating is stored as exactly 4, checked with zero tolerance.
		assertEquals(4f, LibraryContentProviderUtilities.getBookRating(mResolver, mBookId), 0f);

		// Labels: "Garden" is checked; checking "Read" and unchecking "Garden" swaps them
		shadowOf(rows).performItemClick(8);
		idle();
		ShadowAlertDialog labels = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("Garden", labels.getItems()[0].toString());
		// Label items are toggled by position: 0 is "Garden", already checked, and 1 is "Read".
		// Two clicks therefore swap them before OK.
		labels.clickOnItem(0);
		labels.clickOnItem(1);
		clickOk();
		assertFalse(LibraryContentProviderUtilities.labelAssociationExists(mResolver, garden, mBookId));
		assertTrue(LibraryContentProviderUtilities.labelAssociationExists(mResolver, read, mBookId));

		shadowOf(rows).performItemClick(9);
		idle();
		// "Favourites" is the only collection, so item 0 checks it.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		clickOk();
		assertTrue(LibraryContentProviderUtilities.collectionAssociationExists(mResolver, favourites, mBookId));
	}

	/**
	 * Native graphics mode makes bitmaps really drawn and encoded, so the pixels read back are the
	 * ones saved.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pickedCoverOfThumbnailSizeIsDrawnInsideTheThumbnailsShadowMargin() throws Exception {
		BookList activity = start(new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI));
		activity.onContextItemSelected(LabelListTest.contextItem(R.id.book_context_menu_item_pick_cover, 1, mBookId));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The red image is exactly the thumbnail size, so any change in the saved file comes from
		// the margin the thumbnail adds.
		Bitmap picked = Bitmap.createBitmap(ImageUtilities.getThumbnailCoverWidth(), ImageUtilities.getThumbnailCoverHeight(),
				Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.RED);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		idle();
		// The saved thumbnail file is read back as bytes and decoded into a bitmap.
		byte[] png = Files.readAllBytes(new File(LibraryContentProviderUtilities.getBookThumbnailCoverUri(mResolver, mBookId).getPath()).toPath());
		Bitmap thumb = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The corner is in the shadow margin, where only the faint end of the shadow shows
		assertTrue(Color.alpha(thumb.getPixel(0, 0)) < 0x20);
		// The centre is still pure red, so the picked image is drawn whole inside the margin.
		assertEquals(Color.RED, thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2));
	}

	@Test
	public void aBookStoredAsAPlainFilePathOpensInTheReader() {
		ContentValues values = new ContentValues();
		values.put(Library.Books.TITLE, "Plain Path");
		// The data path has no URI scheme, and opening the book must still start the reader with
		// the book's content URI.
		values.put(Library.Books._DATA, "/sdcard/Books/plain_path.epub");
		long id = ContentUris.parseId(mResolver.insert(Library.Books.CONTENT_URI, values));
		BookList activity = start(new Intent(Intent.ACTION_VIEW, Library.Books.CONTENT_URI));
		activity.onContextItemSelected(LabelListTest.contextItem(R.id.book_context_menu_item_open, 1, id));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(BookViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(ContentUris.withAppendedId(Library.Books.CONTENT_URI, id), open.getData());
	}
}
