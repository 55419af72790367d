/*
 * Launching HomeScreen from the launcher starts the reader on book 1 with a VIEW intent and
 * finishes, and it leaves "16" as the font_size preference. A second launch on the same database
 * must not record the book again. The books table still holds one row with the packaged title,
 * author, asset cover and current flag set.
 */
package com.velsavo.android.oreilly.isbn9781449392277.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.velsavo.android.oreilly.isbn9781449392277.bookview.BookViewActivity;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	/**
	 * Builds with a MAIN/LAUNCHER intent and runs full setup, so the activity's start-up work runs
	 * on each call.
	 */
	private HomeScreen launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(HomeScreen.class, launcher).setup().get();
	}

	// Job 1, the start: the launcher's HomeScreen records the packaged book in the library once,
	// loads the reader's default settings, opens the book in the reader and leaves.
	@Test
	public void launcherStartRecordsThePackagedBookOnceAndOpensIt() {
		HomeScreen home = launch();
		Intent reader = shadowOf(home).getNextStartedActivity();
		assertEquals(BookViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, reader.getAction());
		assertEquals(ContentUris.withAppendedId(Library.Books.CONTENT_URI, 1), reader.getData());
		assertTrue(home.isFinishing());
		assertEquals("16", PreferenceManager.getDefaultSharedPreferences(home).getString("font_size", null));

		// A second start on the same database; importing again would make the row count 2.
		launch();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Library.Books.CONTENT_URI,
				new String[] { "_id", "title", "author", "_cover", "iscurrent" }, null, null, null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getLong(0));
		assertEquals("The Small Garden", c.getString(1));
		assertEquals("Ellen Marsh", c.getString(2));
		assertEquals("file:///android_asset/OEBPS/images/cover.png", c.getString(3));
		// A current flag of 1 makes the packaged book a recent read from the start.
		assertEquals(1, c.getInt(4));
		c.close();
	}
}
