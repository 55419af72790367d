/*
 * Answers a register broadcast by adding this book to a books content provider whose URI arrives
 * as an intent extra. It runs only when AppConfiguration.IS_STAND_ALONE is set and the extra is
 * present. It first queries the provider for a row whose _data matches this package's path and
 * inserts a new row only when none is found. The row takes its title, author, publisher and date
 * from string resources, plus the current time and, when one can be built, a PNG thumbnail of the
 * cover stored as a data URI.
 */
package com.velsavo.android.oreilly.isbn9781449392277;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Base64;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.Debug;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.IOUtilities;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.ImageUtilities;

import java.io.ByteArrayOutputStream;

public class RegisterReceiver extends BroadcastReceiver {

	public static final String ACTION_REGISTER = "velsavo.intent.REGISTER";;
	
	/**
	 * Content uri of Books provider from Velsavo core.
	 */
	public static final String EXTRA_BOOKS_CONTENT_URI = "EXTRA_BOOKS_CONTENT_URI";
	
    private static final String TAG = "RegisterReceiver";

    private static final boolean LOCAL_LOGV = true;
    
	@Override
	public void onReceive(
			Context context, 
			Intent intent) {
		if (LOCAL_LOGV) Debug.log(TAG, "onReceive()");

		if (!AppConfiguration.IS_STAND_ALONE) return;
		
		ContentResolver resolver = context.getContentResolver();

		String booksUriStr = intent.getStringExtra(EXTRA_BOOKS_CONTENT_URI);
		if (booksUriStr != null) {
			Uri booksUri = Uri.parse(booksUriStr);

			// The same value is the lookup key and the stored _data, so a second broadcast finds
			// the row written by the first and inserts nothing.
			String bookPath = "package:com.velsavo.android.oreilly.isbn9781449392277";

			// check if book entry exists in Velsavo already
			boolean exists = false;
			Cursor c = resolver.query(booksUri, null, "_data=?", new String[] {
				bookPath
			}, null);
			// A null cursor counts as no match, so the insert still runs.
			if (c != null) {
				try {
					if (c.getCount() > 0) {
						exists = true;
					}
				} finally {
					c.close();
				}
			}

			if (!exists) {
				// if book does not exist then create it
				ContentValues values = new ContentValues();
				values.put(
						"title", 
						context.getString(R.string.title));
				values.put(
						"author", 
						context.getString(R.string.author));
				values.put(
						"publisher", 
						context.getString(R.string.publisher));
				values.put(
						"date", 
						context.getString(R.string.date));
				values.put(
						"created_date", 
						System.currentTimeMillis());
				values.put(
						"_data", 
						bookPath);

				// Any failure while loading, shrinking or encoding the cover is only printed, and
				// the row is then inserted without _thumb_cover.
				try {
					Bitmap largeBitmap = IOUtilities.getBitmapFromLocalUri(
							context, 
							context.getString(R.string.cover_uri));

					Bitmap thumbnailBitmap = ImageUtilities.createThumbnailBookCover(largeBitmap);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// PNG is lossless, so the quality argument of 0 has no effect.
					thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);

					String base64Image = Base64.encode(
							baos.toByteArray());

					// The prefix turns the Base64 text into a data URI, so the stored value
					// carries its own MIME type.
					String dataURI = "data:image/png;base64," + base64Image;

					values.put(
							"_thumb_cover", 
							dataURI);
				} catch (Exception e) {
					e.printStackTrace();
				}

				resolver.insert(
						booksUri, 
						values);
			}
		}
	}

}
