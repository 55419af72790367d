/*
 * Sends the register broadcast twice, each time running the main looper so the receiver handles
 * it, then reads the books table back. The one row must carry the package path, the title, author,
 * publisher and date string resources, and a PNG cover thumbnail as a base64 data URI that decodes
 * to a bitmap. The open-book intent built from that row must target HomeScreen and carry the
 * library's URI.
 */
package com.velsavo.android.oreilly.isbn9781449392277;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Base64;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IntentUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: the manifest's RegisterReceiver records this book in the library the broadcast names. */
@RunWith(RobolectricTestRunner.class)
public class RegisterReceiverTest {

	private static void register(Application app) {
		app.sendBroadcast(new Intent("velsavo.intent.REGISTER")
				.putExtra("EXTRA_BOOKS_CONTENT_URI", Library.Books.CONTENT_URI.toString()));
		// Idling the main looper lets the receiver run before the method returns, so the next
		// broadcast or query sees its insert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerBroadcastRecordsTheBookOnce() {
		Application app = RuntimeEnvironment.getApplication();
		register(app);
		// A second identical broadcast; the count of 1 below shows it adds no duplicate row.
		register(app);

		Cursor c = app.getContentResolver().query(Library.Books.CONTENT_URI, null, null, null, null);
		try {
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals("package:com.velsavo.android.oreilly.isbn9781449392277", c.getString(c.getColumnIndexOrThrow("_data")));
			assertEquals(app.getString(R.string.title), c.getString(c.getColumnIndexOrThrow("title")));
			assertEquals(app.getString(R.string.author), c.getString(c.getColumnIndexOrThrow("author")));
			assertEquals(app.getString(R.string.publisher), c.getString(c.getColumnIndexOrThrow("publisher")));
			assertEquals(app.getString(R.string.date), c.getString(c.getColumnIndexOrThrow("date")));
			String thumb = c.getString(c.getColumnIndexOrThrow("_thumb_cover"));
			assertTrue(thumb.startsWith("data:image/png;base64,"));
			// Strips the 22-character prefix; Base64.decode throws IllegalArgumentException on bad
			// input, and decodeByteArray returns null when the bytes are no image.
			byte[] png = Base64.decode(thumb.substring("data:image/png;base64,".length()));
			assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));

			// Opening the recorded book starts this app again, handing it the library
			Intent open = IntentUtilities.getOpenBookIntent(app, c.getLong(c.getColumnIndexOrThrow("_id")));
			assertEquals("com.velsavo.android.oreilly.isbn9781449392277.ui.HomeScreen", open.getComponent().getClassName());
			assertEquals(Library.Books.CONTENT_URI.toString(), open.getStringExtra("EXTRA_BOOKS_CONTENT_URI"));
		} finally {
			// Closing in finally releases the cursor even when an assertion fails.
			c.close();
		}
	}
}
