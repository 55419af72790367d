/*
 * Drives the reader's tools end to end under Robolectric. Each test calls startReader, which
 * launches HomeScreen as the launcher would, builds BookViewActivity from the intent HomeScreen
 * starts, and waits for the first chapter's HTML. The test then works one tool through the options
 * menu, dialogs, WebView clients or content providers. Background work is awaited in bounded loops
 * that sleep and then idle the main looper, where results are posted. The last HTML the reader's
 * WebView loaded and the packaged assets serve as the expected values.
 */
package com.velsavo.android.oreilly.isbn9781449392277.bookview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences.BookViewPreferences;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences.FontFamilySingleChoiceAdapter;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences.PreviewPreference;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences.PreviewWebView;
import com.velsavo.android.oreilly.isbn9781449392277.provider.BookViewSearchSuggestionsProvider;
import com.velsavo.android.oreilly.isbn9781449392277.provider.FileSystem;
import com.velsavo.android.oreilly.isbn9781449392277.ui.HomeScreen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Issue 7, jobs 9-15: the reader's tools (settings, search, dictionary, export, about, links, image
 * viewer), each reached from the app's start: the launcher's HomeScreen sends the intent that
 * opens the packaged book in BookViewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

	/**
	 * Prefix of the base URLs under which packaged assets are loaded; stripping it gives the path
	 * that asset() can open.
	 */
	private static final String ASSET_PREFIX = "file:///android_asset/";

	/**
	 * Set by startReader. Tests pause and resume it to leave and come back to the reader, and
	 * search() hands it new intents through it.
	 */
	private ActivityController<BookViewActivity> mReaderController;
	private BookViewActivity mReader;
	/**
	 * The reader's content view. Its shadow records each loadDataWithBaseURL call, and chapter()
	 * reads the last one.
	 */
	private BookWebView mWebView;

	/** Starts the app as the launcher does and waits until the reader shows the first chapter. */
	private void startReader() throws Exception {
		// The intent is built as the launcher sends it, so HomeScreen takes its normal start-up
		// path and starts the reader; that started intent is then reused unchanged.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class, launcher).setup().get();
		Intent readerIntent = shadowOf(home).getNextStartedActivity();
		// setup() runs create, start and resume, so the reader is in the foreground before the
		// wait for its chapter.
		mReaderController = Robolectric.buildActivity(BookViewActivity.class, readerIntent).setup();
		mReader = mReaderController.get();
		mWebView = (BookWebView) mReader.findViewById(R.id.book_view);
		// The book is parsed in an AsyncTask: run the main looper until the first chapter loads.
		for (int i = 0; i < 400 && shadowOf(mWebView).getLastLoadDataWithBaseURL() == null; i++) {
			// At most 400 rounds of 25 ms, about 10 s. The sleep gives the background thread time
			// to finish before idle() runs the result it posted.
			Thread.sleep(25);
			idle();
		}
		// Fails here with a clear message if the 10 s budget ran out, instead of letting later
		// asserts fail on a null chapter.
		assertNotNull("the first chapter was not loaded", chapter());
		// The help dialog shown at the first open is closed.
		Dialog help = ShadowDialog.getLatestDialog();
		// getLatestDialog is null when no dialog was shown. Dismissing any shown dialog leaves the
		// way clear for the tool dialogs that later tests fetch as the latest.
		if (help != null) {
			help.dismiss();
		}
	}

	private static void idle() {
		// Runs the main-looper tasks that are already due. Tasks posted with a delay stay queued,
		// which is why the long-press test advances the clock with idleFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Null before any chapter has loaded. Each later load replaces it, so after a navigation this
	 * returns the new chapter.
	 */
	private ShadowWebView.LoadDataWithBaseURL chapter() {
		return shadowOf(mWebView).getLastLoadDataWithBaseURL();
	}

	private void menu(int itemId) {
		// onOptionsItemSelected must return true, meaning the reader handled the item. Idling
		// afterwards lets any dialog or activity start that the item posts take place.
		assertTrue(mReader.onOptionsItemSelected(new RoboMenuItem(itemId)));
		idle();
	}

	/** Opens a table of contents entry, as its row in the TOC dialog does. */
	private void openTocEntry(int which) {
		menu(R.id.bookview_menu_item_toc);
		// which is the zero-based row of the TOC dialog, so 1 opens the second entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	/** The page's injected script reports its pagination through prompt('loadCompleted', ...). */
	private void pageReportsLoadCompleted(String pageCountAndPosition) {
		// The result's listener does nothing; only the boolean the chrome client returns is
		// checked, and it must be true.
		JsPromptResult result = new JsPromptResult(r -> { });
		// The prompt message names the event and the default value carries the page data, e.g.
		// "3,0" in the long-press test.
		assertTrue(shadowOf(mWebView).getWebChromeClient().onJsPrompt(mWebView, chapter().baseUrl,
				"loadCompleted", pageCountAndPosition, result));
	}

	/** The URL the WebView would resolve for an href of the loaded chapter. */
	private String linkInChapter(String href) {
		// The href must appear quoted in the chapter's HTML, so only links the page really
		// contains are resolved.
		assertTrue(chapter().data.contains("\"" + href + "\""));
		String base = chapter().baseUrl;
		// An href with a colon is treated as absolute and returned unchanged. Any other href is
		// appended to the base URL's folder: …/OEBPS/chapter2.xhtml with images/leaf.png gives
		// …/OEBPS/images/leaf.png.
		return href.contains(":") ? href : base.substring(0, base.lastIndexOf('/') + 1) + href;
	}

	private byte[] asset(String path) throws IOException {
		// The path is relative to the assets root, e.g. "OEBPS/images/leaf.png". The bytes are the
		// expected value for exports and served files.
		return readAll(mReader.getAssets().open(path));
	}

	/**
	 * Reads the whole stream in 4 KB chunks. It closes the stream in every case, including when a
	 * read throws.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 only at end of stream; any other count, zero included, is copied and
			// the loop reads again.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Sends the search the search dialog sends and returns the FindActivity the reader starts. */
	private ActivityController<FindActivity> search(String query, int expectedGroups) throws Exception {
		// newIntent delivers the search to the running reader as onNewIntent would, just as the
		// search dialog's intent reaches a live activity.
		mReaderController.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		ShadowActivity.IntentForResult forResult = shadowOf(mReader).getNextStartedActivityForResult();
		// The reader must start the search screen for a result, keyed by the search menu item's
		// id, so that it can later take the picked match.
		assertEquals(R.id.generic_menu_item_search, forResult.requestCode);
		// The plain started-activities list records the same start; reading it gives the intent
		// that FindActivity is built from.
		Intent intent = shadowOf(mReader).getNextStartedActivity();
		assertEquals(FindActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<FindActivity> controller = Robolectric.buildActivity(FindActivity.class, intent)
				.setup();
		// The matches are counted in an AsyncTask; with none found the list gives way to a message.
		FindActivity find = controller.get();
		ExpandableListView list = (ExpandableListView) find.findViewById(R.id.find_activity_list);
		// With expectedGroups > 0 the loop waits until the adapter has that many groups. With 0 it
		// waits until the list view is gone, replaced by the no-match message. The loop runs at
		// most 200 × 25 ms, about 5 s, and the caller asserts the outcome.
		for (int i = 0; i < 200 && (expectedGroups > 0
				? list.getExpandableListAdapter().getGroupCount() < expectedGroups
				: find.findViewById(R.id.find_activity_list) != null); i++) {
			Thread.sleep(25);
			idle();
		}
		return controller;
	}

	/** The recent queries the suggestions provider offers for what has been typed. */
	private List<String> suggestions(String typed) {
		// Queries the provider's suggestion path, as the search framework does, with the typed
		// text as the only selection argument.
		Cursor c = mReader.getContentResolver().query(
				Uri.parse("content://" + BookViewSearchSuggestionsProvider.AUTHORITY + "/"
						+ SearchManager.SUGGEST_URI_PATH_QUERY),
				null, " ?", new String[] { typed }, null);
		List<String> queries = new ArrayList<String>();
		try {
			while (c.moveToNext()) {
				// getColumnIndexOrThrow makes the test fail if the cursor lacks the
				// suggested-query column.
				queries.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_QUERY)));
			}
		} finally {
			c.close();
		}
		return queries;
	}

	@Test
	public void settingsScreenPreviewsAndChangedFontsReachReader() throws Exception {
		startReader();
		// Baseline: before any change the chapter's style script sets the normal weight, so the
		// bold check below proves the change arrived.
		assertTrue(chapter().data.contains("mStyle.fontWeight = 'normal';"));
		menu(R.id.bookview_menu_item_settings);
		Intent settingsIntent = shadowOf(mReader).getNextStartedActivity();
		assertEquals(BookViewPreferences.class.getName(), settingsIntent.getComponent().getClassName());
		// Pausing stands for leaving the reader for the settings screen. The later resume is where
		// the reader must pick up the changed preferences and reload the chapter.
		mReaderController.pause();

		BookViewPreferences settings = Robolectric.buildActivity(BookViewPreferences.class, settingsIntent)
				.setup().get();
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		PreviewWebView preview = null;
		int fontWeightRow = -1;
		int fontFamilyRow = -1;
		// Walks the adapter once to find the preview row and the two preferences by key. Every
		// item that is not the preview is cast to Preference.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof PreviewPreference) {
				// The row is inflated with no view to recycle, and its WebView is kept so the URL
				// it loads after the weight change can be checked.
				preview = (PreviewWebView) adapter.getView(i, null, list)
						.findViewById(R.id.preference_layout_preview_webview);
			} else if ("font_weight".equals(((Preference) item).getKey())) {
				fontWeightRow = i;
			} else if ("font_family".equals(((Preference) item).getKey())) {
				fontFamilyRow = i;
			}
		}
		// The preview row, bound as the list binds it, shows the packaged sample page.
		assertEquals(ASSET_PREFIX + "bookview_preferences_preview.html", shadowOf(preview).getLastLoadedUrl());
		// The sample page must exist in the packaged assets and must not be empty.
		assertTrue(asset("bookview_preferences_preview.html").length > 0);

		// Bold is picked in the font weight list.
		list.performItemClick(adapter.getView(fontWeightRow, null, list), fontWeightRow,
				adapter.getItemId(fontWeightRow));
		AlertDialog weights = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 is the third entry of the weight list, which the summary below shows as Bold.
		shadowOf(weights).clickOnItem(2);
		// The list preference then dismisses its dialog, which stores the value, through a runnable
		// posted to the dialog's window, which Robolectric leaves queued: dismiss it as that would.
		weights.dismiss();
		idle();
		assertEquals("Bold", settings.findPreference("font_weight").getSummary());
		// The preview reloads with its style script in the URL itself, so the new weight can be
		// found in getLastLoadedUrl.
		assertTrue(shadowOf(preview).getLastLoadedUrl().contains("style.fontWeight = 'bold';"));

		// Back in the reader, the chapter is reloaded with the new weight in its style script.
		mReaderController.resume();
		assertTrue(chapter().data.contains("mStyle.fontWeight = 'bold';"));

		// The font family list shows each name in its own font, the stored one checked; each of two
		// picks is stored and reaches the reader.
		String[] families = mReader.getResources().getStringArray(R.array.fontfamily_codes);
		// Tracks the row that must show as checked: the default first, then the previous pick.
		int checked = 0; // georgia, the default
		// Picks row 2 and then row 3, so the second round also proves that the first pick was
		// stored and is shown checked.
		for (int pick : new int[] { 2, 3 }) {
			mReaderController.pause();
			list.performItemClick(adapter.getView(fontFamilyRow, null, list), fontFamilyRow,
					adapter.getItemId(fontFamilyRow));
			AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
			ListView fontList = fonts.getListView();
			assertTrue(fontList.getAdapter() instanceof FontFamilySingleChoiceAdapter);
			// Each row draws its name in a WebView whose HTML uses the family code at the same
			// index of fontfamily_codes.
			View row = fontList.getAdapter().getView(pick, null, fontList);
			assertTrue(shadowOf((WebView) row.findViewById(R.id.select_dialog_font_family_singlechoice_webview))
					.getLastLoadData().data.contains("font-family:" + families[pick]));
			assertTrue(((CheckedTextView) fontList.getAdapter().getView(checked, null, fontList)
					.findViewById(R.id.select_dialog_font_family_singlechoice_text)).isChecked());
			shadowOf(fonts).clickOnItem(pick);
			// Unlike the weight list, a click here closes the dialog at once and the value is in
			// the default shared preferences with no idling.
			assertFalse(fonts.isShowing());
			assertEquals(families[pick], PreferenceManager.getDefaultSharedPreferences(mReader).getString("font_family", null));
			mReaderController.resume();
			// After the resume the chapter's style script must use the code just picked, not the
			// previous one.
			assertTrue(chapter().data.contains("mStyle.fontFamily = '" + families[pick] + "';"));
			checked = pick;
		}
	}

	@Test
	public void searchListsMatchesPerChapterAndOpensPickedMatchHighlighted() throws Exception {
		startReader();
		// Waits for 2 groups, one for each chapter that contains the query.
		ActivityController<FindActivity> controller = search("frost", 2);
		FindActivity find = controller.get();
		ExpandableListView list = (ExpandableListView) find.findViewById(R.id.find_activity_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		// Each group is a map with "title" and "matches" entries, and each match is one child:
		// chapter 3 has 4.
		assertEquals("1. The First Spade", ((Map<?, ?>) adapter.getGroup(0)).get("title"));
		assertEquals("3. Weather", ((Map<?, ?>) adapter.getGroup(1)).get("title"));
		assertEquals("4 match(es)", ((Map<?, ?>) adapter.getGroup(1)).get("matches"));
		assertEquals(4, adapter.getChildrenCount(1));

		// The query is offered again as a suggestion, until the search screen clears the history.
		for (int i = 0; i < 100 && suggestions("fro").isEmpty(); i++) {
			// Up to 100 rounds of 25 ms; this loop only sleeps and does not idle the looper.
			Thread.sleep(25);
		}
		assertEquals(Collections.singletonList("frost"), suggestions("fro"));
		assertTrue(find.onOptionsItemSelected(new RoboMenuItem(R.id.find_activity_menu_item_clear_history)));
		assertTrue(suggestions("fro").isEmpty());

		// The second match of chapter 3 is picked.
		list.expandGroup(1);
		// With group 0 collapsed, the flat order is group 0 (0), group 1 (1), child 0 (2), child 1
		// (3), so row is 3.
		int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
		// performItemClick returns true only when a listener handled the click. FindActivity must
		// then set RESULT_OK and finish.
		assertTrue(list.performItemClick(null, row, 0));
		assertTrue(find.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
		// Activities built separately do not pass results to each other, so the result is handed
		// over by hand. receiveResult matches FindActivity's intent to the reader's earlier start
		// to recover the request code.
		shadowOf(mReader).receiveResult(find.getIntent(), shadowOf(find).getResultCode(),
				shadowOf(find).getResultIntent());
		idle();

		assertEquals(ASSET_PREFIX + "OEBPS/chapter3.xhtml", chapter().baseUrl);
		// The picked child 1 must show up as the span and fragment id ending in 1, so the page
		// scrolls to that match.
		assertTrue(chapter().data.contains("<span id=\"velsavo_match1\" class=\"velsavo_match\">Frost</span>"));
		assertTrue(chapter().data.contains("fragmentId = 'velsavo_match1';"));
		assertEquals(View.VISIBLE, mReader.findViewById(R.id.book_view_close_search_btn).getVisibility());
	}

	@Test
	public void dictionaryLooksUpOnTheWebOrSearchesTheBook() throws Exception {
		startReader();
		menu(R.id.bookview_menu_item_dictionary);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.book_view_dictionary_edit)).setText("spade");
		((ListView) dialog.findViewById(R.id.book_view_dictionary_list_view)).performItemClick(null, 0, 0);
		Intent lookup = shadowOf(mReader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, lookup.getAction());
		assertEquals("http", lookup.getData().getScheme());
		assertEquals("spade", lookup.getData().getQueryParameter("q"));

		menu(R.id.bookview_menu_item_dictionary);
		dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.book_view_dictionary_edit)).setText("frost");
		((ListView) dialog.findViewById(R.id.book_view_dictionary_list_view)).performItemClick(null, 3, 3);
		ShadowActivity.IntentForResult find = shadowOf(mReader).getNextStartedActivityForResult();
		assertEquals(FindActivity.class.getName(), find.intent.getComponent().getClassName());
		assertEquals("frost", find.intent.getStringExtra("searchString"));
	}

	@Test
	public void exportWritesTheBookAsEpubToExternalStorage() throws Exception {
		startReader();
		File out = new File(Environment.getExternalStorageDirectory(), mReader.getString(R.string.export_filename));
		// Deleted first so that the zip read below can only be this export's output. delete simply
		// returns false when the file is absent.
		out.delete();
		AlertDialog done = export();
		assertEquals(mReader.getString(R.string.success_export_book_message), shadowOf(done).getMessage());

		ZipFile epub = new ZipFile(out);
		try {
			// The first entry must be mimetype, as EPUB requires.
			assertEquals("mimetype", epub.entries().nextElement().getName());
			// Each listed entry, a sample of the book, must match its packaged asset byte for
			// byte.
			for (String name : new String[] { "mimetype", "META-INF/container.xml", "OEBPS/content.opf",
					"OEBPS/toc.ncx", "OEBPS/chapter1.xhtml", "OEBPS/chapter4.xhtml", "OEBPS/images/leaf.png" }) {
				ZipEntry entry = epub.getEntry(name);
				assertNotNull(name, entry);
				assertArrayEquals(name, asset(name), readAll(epub.getInputStream(entry)));
			}
		} finally {
			epub.close();
		}
	}

	/** Confirms the export dialog and waits for the dialog that reports the result. */
	private AlertDialog export() throws Exception {
		menu(R.id.bookview_menu_item_export);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button of the confirm dialog starts the export.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The book is written in an AsyncTask, behind a progress dialog.
		List<String> results = Arrays.asList(mReader.getString(R.string.success_export_book_message),
				mReader.getString(R.string.error_failed_export_book_message));
		// Starts from the confirm dialog, whose message is neither result text, so the loop polls
		// at least once. String.valueOf turns a null message into "null", so contains never
		// receives null.
		AlertDialog result = confirm;
		// Up to 200 × 25 ms. Each round reads the latest dialog again, passing over the progress
		// dialog, whose message matches neither result.
		for (int i = 0; i < 200 && !results.contains(String.valueOf(shadowOf(result).getMessage())); i++) {
			Thread.sleep(25);
			idle();
			result = ShadowAlertDialog.getLatestAlertDialog();
		}
		// The dialog returned must still be showing; callers compare its message.
		assertTrue(result.isShowing());
		return result;
	}

	@Test
	public void aboutShowsTheAboutPage() throws Exception {
		startReader();
		menu(R.id.bookview_menu_item_about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		WebView page = (WebView) about.findViewById(R.id.about_webview);
		String url = mReader.getString(R.string.about_uri);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		// Strips the asset prefix from the about URI to open the same page from the assets and
		// check its text.
		assertTrue(new String(asset(url.substring(ASSET_PREFIX.length())), "UTF-8").contains("The Small Garden"));
		// Simulates the page finishing. The about dialog must then hide its progress indicator
		// completely (GONE).
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		assertEquals(View.GONE, about.findViewById(R.id.about_progress).getVisibility());
	}

	@Test
	public void webLinkGoesToBrowserAndInBookLinkIsFollowed() throws Exception {
		startReader();
		WebViewClient client = shadowOf(mWebView).getWebViewClient();
		// An in-book link with a fragment. The client handles it itself (true), loads chapter 3
		// with the fragment passed to its script, and starts no activity.
		assertTrue(client.shouldOverrideUrlLoading(mWebView, linkInChapter("chapter3.xhtml#frost")));
		assertEquals(ASSET_PREFIX + "OEBPS/chapter3.xhtml", chapter().baseUrl);
		assertTrue(chapter().data.contains("fragmentId = 'frost';"));
		assertNull(shadowOf(mReader).getNextStartedActivity());
		// The reader now stands in chapter 3: the page after its end is chapter 4.
		mReader.onNextChapter();
		assertEquals(ASSET_PREFIX + "OEBPS/chapter4.xhtml", chapter().baseUrl);

		// An absolute link, which linkInChapter returns unchanged because it contains a colon.
		String web = linkInChapter("http://example.com/gardens/");
		assertTrue(client.shouldOverrideUrlLoading(mWebView, web));
		Intent browser = shadowOf(mReader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(web), browser.getData());
		// Opening the browser must not change the chapter that is shown.
		assertEquals(ASSET_PREFIX + "OEBPS/chapter4.xhtml", chapter().baseUrl);
	}

	@Test
	public void longPressOnImageHandsItToViewerThroughFileSystemProvider() throws Exception {
		startReader();
		openTocEntry(1);
		assertEquals(ASSET_PREFIX + "OEBPS/chapter2.xhtml", chapter().baseUrl);
		String image = linkInChapter("images/leaf.png");
		// Reports the page as laid out, as the page's script would after chapter 2 loads, before
		// the touch is sent.
		pageReportsLoadCompleted("3,0");

		// The hit test reports an image at the resolved asset URL, which is what the long press
		// acts on.
		shadowOf(mWebView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
		long down = SystemClock.uptimeMillis();
		// A lone ACTION_DOWN at (160, 200) with no UP, so the view's long-press timer is left to
		// fire.
		mWebView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 200, 0));
		// Advances the looper clock by the long-press timeout plus a 200 ms margin, so the delayed
		// long-press callback runs; plain idle() would leave it queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));

		Intent viewer = shadowOf(mReader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/*", viewer.getType());
		// The image is passed on as a content URI of the FileSystem provider, not as the asset
		// URL.
		assertEquals(FileSystem.AUTHORITY, viewer.getData().getAuthority());
		ContentResolver resolver = mReader.getContentResolver();
		// Read through the descriptor the provider opens (ParcelFileDescriptor.close() needs java.io
		// opened to Robolectric, which this build does not do; closing the stream frees the file).
		ParcelFileDescriptor served = resolver.openFileDescriptor(viewer.getData(), "r");
		// The bytes served through the provider's descriptor must equal the packaged image.
		assertArrayEquals(asset("OEBPS/images/leaf.png"), readAll(new FileInputStream(served.getFileDescriptor())));
		assertEquals("image/png", resolver.getType(viewer.getData()));
	}

	@Test
	public void fileSystemProviderServesOnlyTheBookCache() throws Exception {
		startReader();
		ContentResolver resolver = mReader.getContentResolver();
		File filesDir = mReader.getFilesDir();
		// A one-byte file in the files folder, outside the book cache that the provider may serve.
		File outside = new File(filesDir, "outside.txt");
		FileOutputStream out = new FileOutputStream(outside);
		out.write(1);
		out.close();
		// Three requests must each raise FileNotFoundException: a path outside the cache, a path
		// that climbs out of .cache through "..", and the .cache folder itself.
		for (String path : new String[] { outside.getPath(), filesDir + "/.cache/../outside.txt",
				filesDir + "/.cache" }) {
			try {
				resolver.openInputStream(Uri.parse(FileSystem.CONTENT_URI + "/" + path)).close();
				// Reached only when the open succeeded, which fails the test with the path that
				// was served.
				fail("served " + path);
			} catch (FileNotFoundException expected) {
			}
		}
		// getType must give no MIME type for a path outside the cache.
		assertNull(resolver.getType(Uri.parse(FileSystem.CONTENT_URI + "/" + outside.getPath())));
	}

	@Test
	public void searchWithoutMatchAndEmptyDictionaryInputAndFailedExport() throws Exception {
		startReader();
		// A search that finds nothing shows the no-match view and returns nothing.
		FindActivity find = search("zucchini", 0).get();
		// With no match the list view is removed, and the screen stays open to show the message.
		assertNull(find.findViewById(R.id.find_activity_list));
		assertFalse(find.isFinishing());
		// A search screen started without the search string and book lists closes at once.
		assertTrue(Robolectric.buildActivity(FindActivity.class, new Intent()).setup().get().isFinishing());

		// Empty dictionary input starts nothing and leaves the dialog open.
		menu(R.id.bookview_menu_item_dictionary);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ListView) dialog.findViewById(R.id.book_view_dictionary_list_view)).performItemClick(null, 1, 1);
		assertNull(shadowOf(mReader).getNextStartedActivity());
		assertTrue(dialog.isShowing());
		// Cancelled so that the export's dialogs become the latest ones that export() reads.
		dialog.cancel();
		idle();

		// The export file cannot be written: the failure is reported.
		File out = new File(Environment.getExternalStorageDirectory(), mReader.getString(R.string.export_filename));
		out.delete();
		// A directory at the export file's path makes writing the file fail. mkdirs must succeed
		// for this case to be set up.
		assertTrue(out.mkdirs());
		assertEquals(mReader.getString(R.string.error_failed_export_book_message), shadowOf(export()).getMessage());
	}
}
