/*
 * Holds the authority and base content URI of the file system provider, with no paths or columns.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import android.net.Uri;

public class FileSystem {
	public static final String AUTHORITY = "com.velsavo.android.oreilly.isbn9781449392277.provider.filesystem";
	
	public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
}
