package com.velsavo.android.oreilly.isbn9781449392277.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.ui.HomeScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The reader's jobs 1-8 (GAPS.md §7) on the packaged sample book, started as the app starts it:
 * the launcher opens HomeScreen, which sends the intent that opens the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class BookViewActivityTest {

	/**
	 * Each chapter loads with this base URL followed by its number and .xhtml, for example
	 * chapter3.xhtml.
	 */
	private static final String CHAPTER = "file:///android_asset/OEBPS/chapter";

	private ActivityController<BookViewActivity> mController;
	private BookViewActivity mReader;
	private BookWebView mWebView;

	/** Starts HomeScreen as the launcher does and returns the intent it sends to the reader. */
	private Intent launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class, launcher).setup().get();
		return shadowOf(home).getNextStartedActivity();
	}

	private void startReader() {
		mController = Robolectric.buildActivity(BookViewActivity.class, launch()).setup();
		mReader = mController.get();
		mWebView = (BookWebView) mReader.findViewById(R.id.book_view);
	}

	/** The book is parsed in an AsyncTask: run the main looper until the first chapter is loaded. */
	private void openReader() throws InterruptedException {
		startReader();
		waitForChapter();
	}

	private void waitForChapter() throws InterruptedException {
		// Up to 400 rounds of 50 ms, about 20 s. The sleep lets the parsing thread work, and idle
		// runs what it posts to the main looper.
		for (int i = 0; i < 400 && lastLoad() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no chapter loaded", lastLoad());
	}

	private ShadowWebView.LoadDataWithBaseURL lastLoad() {
		return shadowOf(mWebView).getLastLoadDataWithBaseURL();
	}

	private String chapter() {
		return lastLoad().baseUrl;
	}

	private float startPosition() {
		// startPosition is written into the page script as a float literal. The pattern admits a
		// sign, a decimal point and an exponent, such as 1.0E-4.
		Matcher m = Pattern.compile("startPosition = ([-0-9.E]+);").matcher(lastLoad().data);
		assertTrue(m.find());
		return Float.parseFloat(m.group(1));
	}

	/** Plays the page script's part: it reports pagination done through prompt('loadCompleted', 'pages,position'). */
	private void loadCompleted(int pages, float position) {
		// The result's listener does nothing: only onJsPrompt's return value matters here, and
		// true means the reader took the prompt.
		JsPromptResult result = new JsPromptResult(r -> { });
		assertTrue(shadowOf(mWebView).getWebChromeClient().onJsPrompt(mWebView, chapter(), "loadCompleted",
				pages + "," + position, result));
	}

	private void key(int keyCode) {
		// onKeyUp is called directly, so only the web view's own key handling is exercised.
		mWebView.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	private void tap(float x) {
		// Robolectric's WebView measures itself 0 x 0: give it a phone screen's frame.
		if (mWebView.getWidth() == 0) {
			// A 480 x 800 frame puts taps at 120 in the left half and taps at 360 in the right
			// half.
			mWebView.setRight(480);
			mWebView.setBottom(800);
		}
		long now = SystemClock.uptimeMillis();
		float y = mWebView.getHeight() / 2f;
		mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up comes 10 ms after the down at the same point, so the pair is a tap rather than a
		// drag or a long press.
		mWebView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void menu(int id) {
		// Every item these tests pick must be claimed by the reader, which returns true.
		assertTrue(mReader.onOptionsItemSelected(new RoboMenuItem(id)));
	}

	/** Dialog buttons answer through a message on the main looper. */
	private void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Menu preparedMenu() {
		// A fresh menu each time, so the enabled states come only from onPrepareOptionsMenu.
		Menu menu = new MenuBuilder(mReader);
		mReader.onCreateOptionsMenu(menu);
		assertTrue(mReader.onPrepareOptionsMenu(menu));
		return menu;
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Dialog shownDialogTitled(int titleId) {
		String title = mReader.getString(titleId);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The shown list can still hold dismissed dialogs, so only a dialog that is still
			// showing counts.
			if (title.equals(String.valueOf(shadowOf(d).getTitle())) && d.isShowing()) {
				return d;
			}
		}
		return null;
	}

	private Cursor bookmarks() {
		// Columns come back in this order and are read as 0, 1 and 2 below.
		return mReader.getContentResolver().query(Library.Bookmarks.CONTENT_URI,
				new String[] { "title", "chapter", "spine_index" }, "isbookmark=1", null, null);
	}

	// Job 1: the book opens from the assets with its cover, first chapter and help; the reading
	// position is saved on pause and restored at the next opening.
	@Test
	public void bookOpensFromAssetsAndRestoresTheSavedPosition() throws Exception {
		startReader();
		View cover = mReader.findViewById(R.id.book_view_cover);
		assertEquals(View.VISIBLE, cover.getVisibility());
		assertNotNull(((ImageView) cover.findViewById(R.id.book_view_cover_image)).getDrawable());
		waitForChapter();
		assertEquals(View.GONE, cover.getVisibility());
		assertEquals(CHAPTER + "1.xhtml", chapter());
		assertTrue(lastLoad().data.contains("The First Spade"));
		assertNotNull(shownDialogTitled(R.string.bookview_dialog_help_title));

		// With four pages, one page down reaches page 2, which is saved as 2 / 4 = 0.5. That is
		// the position expected after reopening.
		loadCompleted(4, 0);
		key(KeyEvent.KEYCODE_PAGE_DOWN);
		// Destroying the activity runs onPause, where the position is saved, before the reader
		// opens again.
		mController.pause().stop().destroy();

		openReader();
		assertEquals(CHAPTER + "1.xhtml", chapter());
		assertEquals(0.5f, startPosition(), 0f);
	}

	// Job 2: paging by keys and taps; past the chapter's last page the web view calls
	// onNextChapter, before its first page onPreviousChapter (opening that chapter at its end).
	// Before the book's first page and past its last chapter the stand-alone reader stays put.
	@Test
	public void pagesAndChaptersTurnByKeysAndTaps() throws Exception {
		openReader();
		loadCompleted(2, 0);
		assertEquals(1, mWebView.getCurrentPage());
		ShadowWebView.LoadDataWithBaseURL first = lastLoad();
		// Page 1 of chapter 1 has nothing before it, so no new load may happen.
		key(KeyEvent.KEYCODE_PAGE_UP);
		assertSame(first, lastLoad());
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, mWebView.getCurrentPage());
		// A right-half tap on page 2 of 2 goes past the last page into chapter 2, which opens at
		// position 0.
		tap(360);
		assertEquals(CHAPTER + "2.xhtml", chapter());
		assertEquals(0f, startPosition(), 0f);

		loadCompleted(3, 0);
		// A left-half tap on page 1 opens chapter 1 at position 1, its end. The script then
		// reports page 2 of 2.
		tap(120);
		assertEquals(CHAPTER + "1.xhtml", chapter());
		assertEquals(1f, startPosition(), 0f);
		loadCompleted(2, 1);
		assertEquals(2, mWebView.getCurrentPage());
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, mWebView.getCurrentPage());

		// Three calls from chapter 1 reach chapter 4, the last one. A fourth call loads nothing
		// and shows no finish dialog.
		mReader.onNextChapter();
		mReader.onNextChapter();
		mReader.onNextChapter();
		assertEquals(CHAPTER + "4.xhtml", chapter());
		ShadowWebView.LoadDataWithBaseURL last = lastLoad();
		mReader.onNextChapter();
		assertSame(last, lastLoad());
		assertNull(shownDialogTitled(R.string.alert_dialog_finish_book_dialog_title));
	}

	// Job 3: a table of contents entry opens its chapter, at the entry's fragment.
	@Test
	public void tableOfContentsOpensTheChapter() throws Exception {
		openReader();
		menu(R.id.bookview_menu_item_toc);
		AlertDialog toc = dialog();
		ListAdapter adapter = toc.getListView().getAdapter();
		// Five entries for four chapters: entry 2, Watering, is a fragment inside chapter 2.
		assertEquals(5, adapter.getCount());
		assertEquals("Watering", adapter.getItem(2));
		shadowOf(toc).clickOnItem(2);
		assertEquals(CHAPTER + "2.xhtml", chapter());
		assertTrue(lastLoad().data.contains("fragmentId = 'watering';"));

		// The reader now stands in chapter 2: the next chapter is chapter 3.
		mReader.onNextChapter();
		assertEquals(CHAPTER + "3.xhtml", chapter());
	}

	// Job 4: bookmarks are added with the dialog's title, listed, renamed and deleted.
	@Test
	public void bookmarksAreAddedListedRenamedAndDeleted() throws Exception {
		openReader();
		menu(R.id.bookview_menu_item_add_bookmark);
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.book_view_dialog_add_bookmark_title_edit)).setText("Spade");
		click(add, AlertDialog.BUTTON_POSITIVE);
		assertEquals(mReader.getString(R.string.toast_bookmark_added), ShadowToast.getTextOfLatestToast());
		Cursor c = bookmarks();
		assertTrue(c.moveToFirst());
		assertEquals("Spade", c.getString(0));
		// chapter holds the chapter's title, and spine_index holds its zero-based place in the
		// spine.
		assertEquals("1. The First Spade", c.getString(1));
		assertEquals(0, c.getInt(2));
		c.close();

		// Moving to chapter 2 first shows that picking the bookmark really jumps back to chapter
		// 1.
		mReader.onNextChapter();
		menu(R.id.bookview_menu_item_bookmark_list);
		AlertDialog list = dialog();
		assertEquals(1, list.getListView().getAdapter().getCount());
		shadowOf(list).clickOnItem(0);
		assertEquals(CHAPTER + "1.xhtml", chapter());

		menu(R.id.bookview_menu_item_edit_bookmark);
		// Picking an entry opens the rename dialog, filled with the current title.
		shadowOf(dialog()).clickOnItem(0);
		AlertDialog rename = dialog();
		EditText title = (EditText) rename.findViewById(R.id.book_view_dialog_add_bookmark_title_edit);
		assertEquals("Spade", title.getText().toString());
		title.setText("Digging");
		click(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals(mReader.getString(R.string.toast_bookmark_renamed), ShadowToast.getTextOfLatestToast());
		c = bookmarks();
		assertTrue(c.moveToFirst());
		assertEquals("Digging", c.getString(0));
		c.close();

		menu(R.id.bookview_menu_item_delete_bookmark);
		AlertDialog delete = dialog();
		shadowOf(delete).clickOnItem(0);
		click(delete, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Deleted 1 bookmark(s)", ShadowToast.getTextOfLatestToast());
		c = bookmarks();
		assertEquals(0, c.getCount());
		c.close();
	}

	// Job 5: the seek bar picks a place in the whole book, weighted by chapter size.
	@Test
	public void seekBarGoesToAPositionInTheBook() throws Exception {
		openReader();
		menu(R.id.bookview_menu_item_goto);
		AlertDialog go = dialog();
		((SeekBar) go.findViewById(R.id.book_view_goto_seekbar)).setProgress(75);
		assertEquals("3. Weather", ((TextView) go.findViewById(R.id.book_view_goto_text1)).getText().toString());
		assertEquals("75.00%", ((TextView) go.findViewById(R.id.book_view_goto_text2)).getText().toString());
		click(go, AlertDialog.BUTTON_POSITIVE);
		// Chapters are 1151, 1235, 1094 and 984 bytes: 75% lies in chapter 3, at (0.75 - 2386/4464) / (1094/4464).
		assertEquals(CHAPTER + "3.xhtml", chapter());
		assertEquals((0.75f - 2386f / 4464) / (1094f / 4464), startPosition(), 0.001f);
	}

	// Job 6: back returns to the place left by a jump, forward goes to the jump's target again.
	@Test
	public void backAndForwardFollowTheHistory() throws Exception {
		openReader();
		loadCompleted(4, 0);
		key(KeyEvent.KEYCODE_PAGE_DOWN);
		menu(R.id.bookview_menu_item_toc);
		// Entry 3 lies in chapter 3. The jump records the place it left, chapter 1 at 0.5, for
		// back to return to.
		shadowOf(dialog()).clickOnItem(3);
		assertEquals(CHAPTER + "3.xhtml", chapter());
		Menu menu = preparedMenu();
		assertTrue(menu.findItem(R.id.bookview_menu_item_back).isEnabled());
		assertFalse(menu.findItem(R.id.bookview_menu_item_forward).isEnabled());

		menu(R.id.bookview_menu_item_back);
		assertEquals(CHAPTER + "1.xhtml", chapter());
		assertEquals(0.5f, startPosition(), 0f);
		menu = preparedMenu();
		assertFalse(menu.findItem(R.id.bookview_menu_item_back).isEnabled());
		assertTrue(menu.findItem(R.id.bookview_menu_item_forward).isEnabled());

		menu(R.id.bookview_menu_item_forward);
		assertEquals(CHAPTER + "3.xhtml", chapter());
	}

	// Job 7: the progress dialog shows the chapter, its page and the share of the book read.
	@Test
	public void progressDialogShowsChapterAndBookPercentages() throws Exception {
		openReader();
		mReader.onNextChapter();
		loadCompleted(4, 0);
		key(KeyEvent.KEYCODE_PAGE_DOWN);
		menu(R.id.bookview_menu_item_progress);
		AlertDialog progress = dialog();
		assertEquals("2. Seeds and Patience",
				((TextView) progress.findViewById(R.id.book_view_dialog_progress_chapter)).getText().toString());
		// Page 2 of 4 is 50%.
		assertEquals("Chapter: 50.00% (2 / 4)",
				((TextView) progress.findViewById(R.id.book_view_dialog_progress_chapter_progress)).getText().toString());
		// (1151 + 0.5 * 1235) / 4464 bytes
		assertEquals("Book: 39.62%",
				((TextView) progress.findViewById(R.id.book_view_dialog_progress_overall_progress)).getText().toString());
	}

	// Job 8: the menu switches the page between the day and the night colours, and keeps the choice.
	@Test
	public void dayNightThemeSwitches() throws Exception {
		openReader();
		menu(R.id.bookview_menu_item_switch_day_night_theme);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(mReader).getBoolean("use_night_theme", false));
		// The new colours reach the page already loaded through a javascript: URL, without
		// reloading the chapter.
		String script = shadowOf(mWebView).getLastLoadedUrl();
		assertTrue(script.startsWith("javascript:"));
		assertTrue(script.contains("style.backgroundColor = '#000000'"));
		mReader.onNextChapter();
		// The next chapter's page already carries the night colours, so the choice holds across
		// loads.
		assertTrue(lastLoad().data.contains("style.backgroundColor = '#000000'"));

		menu(R.id.bookview_menu_item_switch_day_night_theme);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mReader).getBoolean("use_night_theme", true));
		assertTrue(shadowOf(mWebView).getLastLoadedUrl().contains("style.backgroundColor = '#FFFFFF'"));
	}

	// Page loads that overlap leave no progress dialog up once the page has finished.
	@Test
	public void overlappingPageLoadsLeaveNoProgressDialog() throws Exception {
		openReader();
		WebViewClient client = shadowOf(mWebView).getWebViewClient();
		// Two starts for one finish: that single finish must leave no progress dialog, however
		// many starts came before.
		client.onPageStarted(mWebView, chapter(), null);
		client.onPageStarted(mWebView, chapter(), null);
		client.onPageFinished(mWebView, chapter());
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		}
	}

	// A book row that is missing gives the "book not found" dialog, whose OK leaves the reader.
	@Test
	public void missingBookShowsBookNotFound() throws Exception {
		launch();
		// Every book row is deleted after the first launch, and the reader is then opened through
		// a second launch.
		RuntimeEnvironment.getApplication().getContentResolver().delete(Library.Books.CONTENT_URI, null, null);
		openReader();
		Dialog notFound = shownDialogTitled(R.string.error_book_not_found_title);
		assertNotNull(notFound);
		// Leaving the screen saves its state although the book has no data.
		mController.saveInstanceState(new Bundle());
		click(notFound, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(mReader.isFinishing());
	}

	// Menu rules: no menu before the book is parsed; the bookmark list/edit/delete group stays
	// disabled while the book has no bookmark (its saved reading position is not one); an empty
	// bookmark title becomes the book percentage; unticking the help box stops the help at startup.
	@Test
	public void menuAndDialogRules() throws Exception {
		startReader();
		assertFalse(mReader.onPrepareOptionsMenu(new MenuBuilder(mReader)));
		waitForChapter();
		Menu menu = preparedMenu();
		assertFalse(menu.findItem(R.id.bookview_menu_item_bookmark_list).isEnabled());
		assertFalse(menu.findItem(R.id.bookview_menu_item_edit_bookmark).isEnabled());
		assertFalse(menu.findItem(R.id.bookview_menu_item_delete_bookmark).isEnabled());
		assertTrue(menu.findItem(R.id.bookview_menu_item_add_bookmark).isEnabled());

		menu(R.id.bookview_menu_item_add_bookmark);
		// Confirmed with no title typed. At the very start of the book the percentage is 0.00%.
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		Cursor c = bookmarks();
		assertTrue(c.moveToFirst());
		assertEquals("0.00%", c.getString(0));
		c.close();
		menu = preparedMenu();
		assertTrue(menu.findItem(R.id.bookview_menu_item_bookmark_list).isEnabled());
		assertTrue(menu.findItem(R.id.bookview_menu_item_delete_bookmark).isEnabled());

		Dialog help = shownDialogTitled(R.string.bookview_dialog_help_title);
		((CheckBox) help.findViewById(R.id.book_view_help_checkbox)).setChecked(false);
		help.dismiss();
		mController.pause().stop().destroy();
		openReader();
		assertNull(shownDialogTitled(R.string.bookview_dialog_help_title));
	}
}
