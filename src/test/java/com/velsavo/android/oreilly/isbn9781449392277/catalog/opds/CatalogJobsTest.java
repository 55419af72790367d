/*
 * Exercises the catalog screens against a local CatalogServer that serves three generated .epub
 * files in pages of two, with chosen paths behind a login. Each test builds the screens one at a
 * time from the intents the previous screen started. It waits by idling the main looper until
 * background loads post their results. Some tests replace the AsyncTask executor with a
 * PausedExecutorService to hold a load between steps, such as a state save or a change of the
 * server's password. The server is stopped after each test.
 */
package com.velsavo.android.oreilly.isbn9781449392277.catalog.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.BookViewActivity;
import com.velsavo.android.oreilly.isbn9781449392277.catalog.CatalogBaseAdapter;
import com.velsavo.android.oreilly.isbn9781449392277.download.DownloadBookActivity;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Catalog;
import com.velsavo.android.oreilly.isbn9781449392277.ui.CredentialsActivity;
import com.velsavo.android.oreilly.isbn9781449392277.ui.HomeScreen;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.HttpManager;

import catalogserver.CatalogServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 16-18: "Get more", the catalog screens, custom catalogs and catalog login (entry and feed), on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogJobsTest {

	/**
	 * Holds each test's generated books folder; JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private CatalogServer mServer;

	@After
	public void stopServer() {
		if (mServer != null) {
			// Runs after every test, including failing ones, so the server's port does not stay
			// bound.
			mServer.stop();
		}
	}

	@Test
	public void getMoreBrowsesPagesSearchesAndShowsDetails() throws Exception {
		String root = startServer();

		// The reader's "Get more" sends the root catalog URI to the root catalog screen
		Intent readerIntent = shadowOf(Robolectric.buildActivity(HomeScreen.class).setup().get()).getNextStartedActivity();
		BookViewActivity reader = Robolectric.buildActivity(BookViewActivity.class, readerIntent).setup().get();
		assertTrue(reader.onOptionsItemSelected(new RoboMenuItem(R.id.bookview_menu_item_getmore)));
		Intent getMore = shadowOf(reader).getNextStartedActivity();
		assertEquals(OpdsRootCatalogActivity.class.getName(), getMore.getComponent().getClassName());
		// The menu sends the app's configured root URI; the test then points the same intent at
		// the local server.
		assertEquals(reader.getString(R.string.root_catalog_uri), getMore.getDataString());

		// Root navigation feed -> "All books"
		Activity rootActivity = start(OpdsRootCatalogActivity.class, getMore.setData(Uri.parse(root)));
		ListView navigation = loaded(rootActivity, R.id.shelves_list_view);
		assertEquals(2, navigation.getAdapter().getCount());
		click(navigation, 0);
		Intent allBooks = nextStarted(rootActivity);
		assertEquals(OpdsCatalogActivity.class.getName(), allBooks.getComponent().getClassName());
		// The first navigation row leads to the root URL plus "books".
		assertEquals(root + "books", allBooks.getDataString());

		// The acquisition grid: first page (2 books), then the next one as the grid's scroll listener
		// sees its last row shown
		Activity books = start(OpdsCatalogActivity.class, allBooks);
		AbsListView grid = loaded(books, R.id.grid_list_view);
		assertEquals("All books", ((TextView) books.findViewById(R.id.shelf_title)).getText().toString());
		// The server pages by two, so a count of 3 means the second page was fetched and appended
		// to the first.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals("Weather Three", ((TextView) grid.getAdapter().getView(2, null, grid)
				.findViewById(R.id.shelves_list_row_title)).getText().toString());

		// Search from the menu; the search intent then opens the results
		assertTrue(shadowOf(books).clickMenuItem(R.id.generic_menu_item_search));
		Activity results = start(OpdsCatalogActivity.class, new Intent(Intent.ACTION_SEARCH)
				.putExtra(SearchManager.QUERY, "weather"));
		AbsListView found = loaded(results, R.id.grid_list_view);
		// Only one of the three titles contains the query.
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Search: weather", ((TextView) results.findViewById(R.id.shelf_title)).getText().toString());

		// Details of a priced book: cover, description, publisher, date, subjects; "Buy for" opens the browser
		grid.performItemClick(null, 0, 0);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Garden One", shadowOf(details).getTitle().toString());
		// The details dialog holds a ListView whose header views carry the cover and the text
		// fields; header 0 must be the cover image.
		List<View> headers = shadowOf((ListView) shadowOf(details).getView()).getHeaderViews();
		ImageView cover = (ImageView) headers.get(0);
		// The cover is loaded in the background, so the test waits until the image view has a
		// drawable.
		waitFor(() -> cover.getDrawable() != null);
		String text = texts(headers);
		// All header texts are checked as one string, which also serves as the failure message.
		assertTrue(text, text.contains("Four short essays") && text.contains("Hollow Lane Press")
				&& text.contains("2011") && text.contains("Gardening"));
		String buy = details.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
		// The button label must carry the price from the book's price meta.
		assertTrue(buy, buy.startsWith("Buy for ") && buy.contains("4.99"));
		clickButton(details, DialogInterface.BUTTON_POSITIVE);
		Intent browser = shadowOf(books).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The buy link of the first book is the root URL plus "buy/0".
		assertEquals(root + "buy/0", browser.getDataString());

		// A free book: "Download" leads to the download-not-available dialog in this build
		grid.performItemClick(null, 1, 1);
		details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download", details.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		clickButton(details, DialogInterface.BUTTON_POSITIVE);
		Intent download = shadowOf(books).getNextStartedActivity();
		assertEquals(DownloadBookActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(root + "book/1.epub", download.getDataString());
		// Starting the download screen with that URI must show the not-available dialog.
		start(DownloadBookActivity.class, download);
		assertEquals(rootActivity.getString(R.string.error_download_not_available_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void customCatalogsAreAddedOpenedEditedAndRemoved() throws Exception {
		String root = startServer();
		Activity rootActivity = start(OpdsRootCatalogActivity.class, new Intent().setData(Uri.parse(root)));
		loaded(rootActivity, R.id.shelves_list_view);
		assertTrue(shadowOf(rootActivity).clickMenuItem(R.id.catalog_menu_item_custom));
		Activity custom = start(OpdsCustomCatalogActivity.class, shadowOf(rootActivity).getNextStartedActivity());
		ListView list = (ListView) custom.findViewById(R.id.shelves_list_view);

		// Add: without a title the dialog is refused and comes back; with one the catalog is stored
		assertTrue(shadowOf(custom).clickMenuItem(R.id.catalog_menu_item_add));
		AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
		// The URL is typed without its scheme; the stored row later holds the full root URL with
		// its scheme.
		field(add, R.id.catalog_dialog_add_url).setText(root.substring("http://".length()));
		// With no title typed, the positive button brings up the missing-field dialog instead of
		// storing anything.
		clickButton(add, DialogInterface.BUTTON_POSITIVE);
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(custom.getString(R.string.catalog_dialog_add_missing_field_title), shadowOf(missing).getTitle().toString());
		// Closing the warning must leave the add dialog showing, with what was typed kept in it.
		clickButton(missing, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(add.isShowing());
		field(add, R.id.catalog_dialog_add_title).setText("Stand-in");
		clickButton(add, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, list.getAdapter().getCount()); // the catalog and the "add" row
		// The adapter's item id is the provider's row id, which row() uses to read the stored
		// entry directly.
		long id = list.getAdapter().getItemId(0);
		assertEquals("Stand-in|" + root, row(custom, id));

		// Open
		click(list, 0);
		Intent opened = nextStarted(custom);
		assertEquals(OpdsCatalogActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(root, opened.getDataString());

		// Edit
		assertTrue(custom.onContextItemSelected(contextItem(R.id.catalog_context_item_edit, id)));
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		// The edit dialog must come filled with the stored title.
		assertEquals("Stand-in", field(edit, R.id.catalog_dialog_add_title).getText().toString());
		field(edit, R.id.catalog_dialog_add_title).setText("Renamed");
		clickButton(edit, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Renamed|" + root, row(custom, id));

		// Remove
		assertTrue(custom.onContextItemSelected(contextItem(R.id.catalog_context_item_remove, id)));
		// Confirms the removal; row() then finds no entry for the id.
		clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, row(custom, id));
		// Only the "add" row remains.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void protectedEntryAsksForCredentialsThenOpens() throws Exception {
		// Gives the server /subject/ as a protected path; the second root entry leads under it.
		String root = startServer("/subject/");
		mServer.setCredentials("reader", "s3cret");
		Activity rootActivity = start(OpdsRootCatalogActivity.class, new Intent().setData(Uri.parse(root)));
		click(loaded(rootActivity, R.id.shelves_list_view), 1); // "Gardening", protected

		Intent login = nextStarted(rootActivity);
		assertEquals(CredentialsActivity.class.getName(), login.getComponent().getClassName());
		// The credentials screen gets the refused URL as its data and the server's register link
		// as an extra.
		assertEquals(root + "subject/Gardening", login.getDataString());
		assertEquals(root + "register", login.getStringExtra("REGISTER_URL"));

		Activity credentials = start(CredentialsActivity.class, login);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		field(dialog, R.id.credentials_username).setText("reader");
		field(dialog, R.id.credentials_password).setText("s3cret");
		clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		// A successful sign-in finishes the credentials screen and opens the catalog at the same
		// URL.
		assertTrue(credentials.isFinishing());
		Intent opened = shadowOf(credentials).getNextStartedActivity();
		assertEquals(OpdsCatalogActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(root + "subject/Gardening", opened.getDataString());

		Activity subject = start(OpdsCatalogActivity.class, opened);
		AbsListView grid = loaded(subject, R.id.grid_list_view);
		waitFor(() -> grid.getAdapter().getCount() == 3); // both protected pages
		assertEquals("Gardening", ((TextView) subject.findViewById(R.id.shelf_title)).getText().toString());
	}

	@Test
	public void protectedSearchAsksForCredentialsInTheCatalogThenPages() throws Exception {
		String root = startServer("/search", "/books");
		mServer.setCredentials("user", "password");
		Activity rootActivity = start(OpdsRootCatalogActivity.class, new Intent().setData(Uri.parse(root)));
		loaded(rootActivity, R.id.shelves_list_view);
		assertTrue(shadowOf(rootActivity).clickMenuItem(R.id.generic_menu_item_search));
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "marsh");

		// The 401 opens the catalog's sign-in dialog, whose register link is the one the server sent
		Activity results = start(OpdsCatalogActivity.class, search);
		// Passing null leaves the dialog unfilled. The register link is clicked instead, which
		// must finish the catalog and open the register URL.
		signIn(results, null).findViewById(R.id.credentials_register).performClick();
		assertTrue(results.isFinishing());
		assertEquals(root + "register", shadowOf(results).getNextStartedActivity().getDataString());

		// A wrong password brings the dialog back; the right one loads both pages of results
		results = start(OpdsCatalogActivity.class, search);
		// A wrong password must bring the dialog back, which the next signIn waits for; the right
		// password then loads both result pages.
		signIn(results, "wrong");
		signIn(results, "password");
		AbsListView grid = loaded(results, R.id.grid_list_view);
		waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals("Search: marsh", ((TextView) results.findViewById(R.id.shelf_title)).getText().toString());
	}

	/** Waits for the catalog's sign-in dialog and, given a password, signs in as "user" with it; returns its view. */
	private static View signIn(Activity catalog, String password) throws InterruptedException {
		// reset clears the recorded latest dialog after it is read, so the next signIn or
		// waitForDialog waits for a new dialog and does not find this one again.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog.reset();
		assertEquals(catalog.getString(R.string.credential_dialog_title), shadowOf(dialog).getTitle().toString());
		// The register link must be offered, since the server sent one with its refusal.
		assertEquals(View.VISIBLE, shadowOf(dialog).getView().findViewById(R.id.credentials_register).getVisibility());
		if (password != null) {
			field(dialog, R.id.credentials_username).setText("user");
			field(dialog, R.id.credentials_password).setText(password);
			clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
		}
		return shadowOf(dialog).getView();
	}

	@Test
	public void unreachableServerAndNonAtomPageShowTheirDialogs() throws Exception {
		String root = startServer();
		int closedPort;
		// Binding port 0 gets a free port, and the socket closes at the end of the block, so
		// nothing is listening on that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		start(OpdsCatalogActivity.class, new Intent().setData(Uri.parse("http://127.0.0.1:" + closedPort + "/")));
		waitForDialog(R.string.error_failed_load_catalog_title);

		// The register path does not answer with an Atom feed, so the parse-error dialog is
		// expected.
		start(OpdsCatalogActivity.class, new Intent().setData(Uri.parse(root + "register")));
		waitForDialog(R.string.error_catalog_parse_title);
	}

	@Test
	public void refusedNextPageIsFetchedOnceAfterSignInAndFailedOneSurvivesRotation() throws Exception {
		String root = startServer("/books");
		mServer.setCredentials("user", "password");
		// The shared HttpManager is given the server's credentials for the root, so the first page
		// loads with no dialog.
		HttpManager.getInstance().setCredentials(root, "user", "password");
		// The server's password then changes before the second page is fetched, so that fetch is
		// refused.
		Activity books = startWithNextPageFailing(root, "again").get();
		AbsListView grid = loaded(books, R.id.grid_list_view);
		@SuppressWarnings("unchecked")
		CatalogBaseAdapter<OpdsEntry> adapter = (CatalogBaseAdapter<OpdsEntry>) grid.getAdapter();

		// While sign-in waits: a filter matching nothing shows the empty row, which the first row
		// reuses once the filter is cleared
		adapter.getFilter().filter("zzz");
		// One row, the empty-result row, while the filter matches nothing.
		waitFor(() -> adapter.getCount() == 1);
		View empty = adapter.getView(0, null, grid);
		adapter.getFilter().filter(null);
		waitFor(() -> adapter.getCount() == 2);
		// The empty row is passed as the view to recycle for row 0, which must bind a book into
		// it.
		adapter.getView(0, empty, grid);

		// Signing in fetches the refused page, once
		signIn(books, "again");
		waitFor(() -> adapter.getCount() >= 3);
		// Waits for at least 3 and then asserts exactly 3, so a second fetch of the same page
		// would show up as extra rows.
		assertEquals(3, adapter.getCount());
		assertEquals("Weather Three", adapter.getItem(2).getTitle().getText());

		// The server goes away after a first page: the failed thumbnail is not tried again, and a
		// rotation keeps the page
		ActivityController<OpdsCatalogActivity> controller = startWithNextPageFailing(root, null);
		waitForDialog(R.string.error_failed_load_catalog_title);
		OpdsEntry entry = (OpdsEntry) loaded(controller.get(), R.id.grid_list_view).getAdapter().getItem(0);
		waitFor(() -> entry.isCheckedThumbnail());
		// recreate runs the destroy-and-create cycle of a rotation; the grid must still hold the
		// first page's 2 entries.
		controller.recreate();
		assertEquals(2, ((AbsListView) controller.get().findViewById(R.id.grid_list_view)).getAdapter().getCount());
	}

	@Test
	public void pageLoadStoppedBySavedStateIsStartedAgainOnlyOnce() throws Exception {
		String root = startServer();
		PausedExecutorService tasks = new PausedExecutorService();
		// Holds AsyncTask background work until the test runs it.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<OpdsCatalogActivity> controller = Robolectric.buildActivity(OpdsCatalogActivity.class,
				new Intent().setData(Uri.parse(root + "books"))).setup();
		// Runs only the first queued background task, without idling, so its result is not shown
		// yet.
		tasks.runNext();
		// Saving state before the first page is shown stops its load; resuming starts it again
		controller.saveInstanceState(new Bundle()).pause().resume();
		// Restores the default executor so loads started from here on run normally; runAll then
		// drains the work that was held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		tasks.runAll();
		AbsListView grid = loaded(controller.get(), R.id.grid_list_view);
		waitFor(() -> grid.getAdapter().getCount() == 3);
		// A later pause and resume with no new save loads nothing
		controller.pause().resume();
		// The progress indicator stays hidden, which shows that no new load was started.
		assertEquals(View.GONE, controller.get().findViewById(R.id.shelf_progress_circular).getVisibility());
	}

	/**
	 * Opens all books and reads their first page; then the server's password becomes the given
	 * one or, given none, the server stops, before anything more is fetched.
	 */
	private ActivityController<OpdsCatalogActivity> startWithNextPageFailing(String root, String password) {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<OpdsCatalogActivity> controller = Robolectric.buildActivity(OpdsCatalogActivity.class,
				new Intent().setData(Uri.parse(root + "books"))).setup();
		// Runs only the first task, then idles so the first page is shown before the server
		// changes.
		tasks.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		if (password != null) {
			mServer.setCredentials("user", password);
		} else {
			mServer.stop();
			// Cleared so the @After step does not stop the server again.
			mServer = null;
		}
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Drains the held work, which includes the next-page fetch that now fails.
		tasks.runAll();
		return controller;
	}

	// The stand-in and its books

	private String startServer(String... protectedPaths) throws IOException {
		// Three books: a.epub priced, b.epub and c.epub free, distinct titles.
		File folder = mTmp.newFolder("books");
		writeBook(new File(folder, "a.epub"), "Garden One", "4.99 USD");
		writeBook(new File(folder, "b.epub"), "Garden Two", null);
		writeBook(new File(folder, "c.epub"), "Weather Three", null);
		mServer = new CatalogServer(0, folder, protectedPaths);
		// Page size 2 with three books gives a first page of 2 and a second page of 1.
		mServer.setPageSize(2);
		mServer.start();
		// The root URL ends with a slash, so tests append paths such as "books" directly.
		return "http://127.0.0.1:" + mServer.getPort() + "/";
	}

	/** The packaged book zipped as an .epub (mimetype stored first), with its own title, id and price. */
	private static void writeBook(File file, String title, String price) throws IOException {
		// A relative path, so the tests must run with the project folder as the working directory.
		Path assets = new File("src/main/assets").toPath();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
				Stream<Path> walk = Files.walk(assets)) {
			byte[] mimetype = Files.readAllBytes(assets.resolve("mimetype"));
			ZipEntry entry = new ZipEntry("mimetype");
			CRC32 crc = new CRC32();
			crc.update(mimetype);
			// A STORED entry needs its size and CRC set before it is written, and EPUB requires
			// mimetype first and uncompressed.
			entry.setMethod(ZipEntry.STORED);
			entry.setSize(mimetype.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(mimetype);
			// Only files under META-INF and OEBPS are added, so the top-level mimetype is not
			// added a second time.
			for (Path path : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
				// Zip entry names use "/" whatever the platform's separator is.
				String name = assets.relativize(path).toString().replace(File.separatorChar, '/');
				if (!name.startsWith("META-INF/") && !name.startsWith("OEBPS/")) {
					continue;
				}
				byte[] data = Files.readAllBytes(path);
				// Only the package document is rewritten. The packaged title and identifier are
				// replaced so each book differs, and a price meta is inserted before the cover
				// meta when a price is given.
				if (name.endsWith(".opf")) {
					String opf = new String(data, StandardCharsets.UTF_8)
							.replace("The Small Garden", title)
							.replace("urn:uuid:6f1c2a7e-3b5d-4e8a-9c41-2d7f0b9e5a13", "urn:test:" + file.getName());
					if (price != null) {
						opf = opf.replace("<meta name=\"cover\"", "<meta name=\"price\" content=\"" + price + "\"/><meta name=\"cover\"");
					}
					data = opf.getBytes(StandardCharsets.UTF_8);
				}
				// Entries after mimetype use the default compression, which needs no size or CRC
				// up front.
				zip.putNextEntry(new ZipEntry(name));
				zip.write(data);
			}
		}
	}

	// Driving the screens

	private static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup() runs create, start and resume before the activity is returned.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Waits for the catalog's first page to be shown in the list or grid with that id. */
	@SuppressWarnings("unchecked")
	private static <V extends AbsListView> V loaded(Activity activity, int id) throws InterruptedException {
		// Waits until the view with that id is an AbsListView with an adapter. The unchecked cast
		// on return means the caller's view type must match.
		waitFor(() -> activity.findViewById(id) instanceof AbsListView
				&& ((AbsListView) activity.findViewById(id)).getAdapter() != null);
		return (V) activity.findViewById(id);
	}

	private static void click(AbsListView list, int position) {
		// Binds a fresh row so the click listener gets a real view and the row's own id.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	private static Intent nextStarted(Activity activity) throws InterruptedException {
		// peek waits without taking the intent; get then takes it off the list.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void clickButton(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles so that whatever the click posts, such as a new dialog or a started activity,
		// takes place before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText field(AlertDialog dialog, int id) {
		return (EditText) shadowOf(dialog).getView().findViewById(id);
	}

	private static RoboMenuItem contextItem(int itemId, long rowId) {
		return new RoboMenuItem(itemId) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				// Only the row id is filled in; the target view is null and the position is 0.
				return new AdapterContextMenuInfo(null, 0, rowId);
			}
		};
	}

	/** "title|url" of a custom catalog row, or null when there is none. */
	private static String row(Activity activity, long id) {
		try (Cursor c = activity.getContentResolver().query(
				Uri.withAppendedPath(Catalog.CatalogEntries.CONTENT_URI, String.valueOf(id)), null, null, null, null)) {
			// Reads the title and url columns of the first row, or gives null when the provider
			// returns none.
			return c.moveToFirst() ? c.getString(c.getColumnIndex("title")) + "|" + c.getString(c.getColumnIndex("url")) : null;
		}
	}

	private static String texts(List<View> views) {
		StringBuilder text = new StringBuilder();
		for (View view : views) {
			// For each header, its own text if it is a TextView, plus the text of any text2 child;
			// each text found ends with a newline.
			for (int id : new int[] { View.NO_ID, R.id.text2 }) {
				View v = id == View.NO_ID ? view : view.findViewById(id);
				if (v instanceof TextView) {
					text.append(((TextView) v).getText()).append('\n');
				}
			}
		}
		return text.toString();
	}

	private static void waitForDialog(int titleId) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The title comes from the dialog's own context, which resolves the string id.
		assertEquals(dialog.getContext().getString(titleId), shadowOf(dialog).getTitle().toString());
		// Reset so that a later wait needs a fresh dialog.
		ShadowAlertDialog.reset();
	}

	/** Runs the main looper until the condition holds (background tasks post their results there). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A 20 s deadline; a timeout fails with "timed out" instead of hanging.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idles before each check so that results posted by background tasks are in place, and
			// sleeps 10 ms between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}
}
