/*
 * Starts the app as the launcher would, hands the intent HomeScreen sends to BookViewActivity,
 * then runs the main looper until the web view holds a chapter. It then reads the library's book
 * count and the opened book's title, opens the table of contents through the options menu and
 * prints its entries with the loaded chapter's base URL. Nothing is asserted, and the order
 * matters: the reader needs HomeScreen's intent, and the contents dialog needs the parsed book.
 */
package com.velsavo.android.oreilly.isbn9781449392277;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;

import com.velsavo.android.oreilly.isbn9781449392277.bookview.BookViewActivity;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.BookWebView;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.ui.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the launcher would and prints what the reader shows. Not a test: run it with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The launcher's intent; Robolectric has created VelsavoApplication before this runs.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class, launcher).setup().get();
		// The intent HomeScreen started is the one that names the book row the reader opens.
		Intent readerIntent = shadowOf(home).getNextStartedActivity();
		BookViewActivity reader = Robolectric.buildActivity(BookViewActivity.class, readerIntent).setup().get();

		// The book is parsed in an AsyncTask: let the main looper run until the first chapter loads.
		BookWebView webView = (BookWebView) reader.findViewById(R.id.book_view);
		ShadowWebView shadowWebView = shadowOf(webView);
		// At most 400 rounds of 50 ms, about 20 seconds; if no chapter arrives the loop just ends
		// and the report shows "(none)".
		for (int i = 0; i < 400 && shadowWebView.getLastLoadDataWithBaseURL() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Cursor c = reader.getContentResolver().query(Library.Books.CONTENT_URI, new String[] { "title" },
				null, null, null);
		StringBuilder out = new StringBuilder();
		out.append("Reader started with: ").append(readerIntent.getData()).append('\n');
		out.append("Books in the library: ").append(c.getCount()).append('\n');
		c.close();
		// Querying the reader's own data URI gives just the opened book's row, so an empty cursor
		// prints "(none)".
		c = reader.getContentResolver().query(readerIntent.getData(), new String[] { "title" }, null, null, null);
		out.append("Book title: ").append(c.moveToFirst() ? c.getString(0) : "(none)").append('\n');
		c.close();

		reader.onOptionsItemSelected(new RoboMenuItem(R.id.bookview_menu_item_toc));
		// Selecting the contents item shows an alert dialog, so the latest one is the table of
		// contents.
		AlertDialog toc = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = toc.getListView().getAdapter();
		out.append("Table of contents:\n");
		for (int i = 0; i < adapter.getCount(); i++) {
			out.append("  ").append(adapter.getItem(i)).append('\n');
		}
		toc.dismiss();

		ShadowWebView.LoadDataWithBaseURL chapter = shadowWebView.getLastLoadDataWithBaseURL();
		out.append("Chapter loaded: ").append(chapter == null ? "(none)" : chapter.baseUrl).append('\n');
		System.out.println(out);
	}
}
