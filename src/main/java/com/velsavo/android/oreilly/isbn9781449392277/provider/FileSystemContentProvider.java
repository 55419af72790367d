package com.velsavo.android.oreilly.isbn9781449392277.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Gives read-only access to the files of the book cache (files/.cache) to other apps, such as an
 * image viewer. A URI is the authority followed by the absolute path of the file:
 * content://AUTHORITY//abs/path.
 */
public class FileSystemContentProvider extends ContentProvider {

	private static final String BOOKCACHEDIR = ".cache";

	private static final HashMap<String, String> sMimeTypes = new HashMap<String, String>();
	static {
		sMimeTypes.put("png", "image/png");
		sMimeTypes.put("gif", "image/gif");
		sMimeTypes.put("jpg", "image/jpeg");
		sMimeTypes.put("jpeg", "image/jpeg");
		sMimeTypes.put("svg", "image/svg+xml");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		final File file = new File(uri.getPath());
		try {
			final String base = new File(getContext().getFilesDir(), BOOKCACHEDIR).getCanonicalPath();
			// Canonical paths resolve ".." and links before the test. The added separator keeps a
			// sibling such as ".cache2" from matching, and refuses the cache directory itself.
			if (!file.getCanonicalPath().startsWith(base + File.separator)) {
				throw new FileNotFoundException("Not in the book cache: " + uri);
			}
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		// Always read-only, whatever mode is asked for.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		final String path = uri.getPath();
		final int dot = path != null ? path.lastIndexOf('.') : -1;
		// The extension after the last dot, lower-cased: "B.JPG" gives image/jpeg. An unknown or
		// missing extension gives null.
		return dot < 0 ? null : sMimeTypes.get(path.substring(dot + 1).toLowerCase());
	}

	// Only files are served: no rows to query and nothing to change.
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
