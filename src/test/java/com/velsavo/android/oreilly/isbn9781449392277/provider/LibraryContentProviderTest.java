/*
 * Checks that a book row inserted through the library provider's content URI can be queried back,
 * by the returned row URI, with its title and author.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import com.velsavo.android.oreilly.isbn9781449392277.VelsavoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryContentProviderTest {

	@Test
	public void bookRowIsWrittenAndReadBack() {
		// The test first confirms that the environment started the project's own Application
		// subclass.
		assertTrue(RuntimeEnvironment.getApplication() instanceof VelsavoApplication);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Library.Books.TITLE, "A Test Title");
		values.put(Library.Books.AUTHOR, "Some Author");
		values.put(Library.Books._DATA, "/sdcard/test.epub");
		Uri uri = resolver.insert(Library.Books.CONTENT_URI, values);
		// The projection lists title and then author, so column indexes 0 and 1 follow that order.
		Cursor c = resolver.query(uri, new String[] { Library.Books.TITLE, Library.Books.AUTHOR }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("A Test Title", c.getString(0));
		assertEquals("Some Author", c.getString(1));
		c.close();
	}
}
