package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.velsavo.android.oreilly.isbn9781449392277.RegisterReceiver;
import com.velsavo.android.oreilly.isbn9781449392277.bookview.BookViewActivity;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;

import java.util.List;

public final class IntentUtilities {

    private IntentUtilities() {}

    /**
     * Open a book file or external application.
     * 
     * @param context The application's context.
     * @param bookId The identifier of the book to open or learn about.
     */
    public static void doOpenBook(Context context, long bookId) {

        // This is null for a negative id or when the book row is missing.
        final Intent openIntent = getOpenBookIntent(context, bookId);

        // try to open the book
        if (openIntent != null) {
            try {
                // An external book package that is not installed throws ActivityNotFoundException
                // here. That leads to a market search for the package.
                context.startActivity(openIntent);
            } catch (ActivityNotFoundException e) {

                // If the intent cannot be resolved, find the package and search on market
                try {
                    // The stored URI with "package:" removed is used as the package name to search
                    // for.
                    Uri bookUri = LibraryContentProviderUtilities.getBookUri(
                            context.getContentResolver(), bookId);

                    final String packageName = bookUri.toString().replace("package:", "");
                    final Intent marketIntent = getMarketSearchIntent(context, packageName);

                    if (marketIntent != null) {
                        // If no app handles market links, the second exception is swallowed and
                        // nothing opens.
                        context.startActivity(marketIntent);
                    }

                } catch (ActivityNotFoundException e2) {

                }
            }
        }
    }

    /**
     * Get the intent to use to open a book.
     * 
     * @param context The application's context.
     * @param bookId The identifier of the book to open.
     * @return The intent to open the book or null.
     */
    public static Intent getOpenBookIntent(Context context, long bookId) {

        Intent intent = null;

        // Only negative ids mean "no book"; an id of 0 is still looked up.
        if (bookId > -1) {
            final Uri bookUri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
            intent = getOpenBookIntent(context, bookUri);
        }

        return intent;
    }

    /**
     * Get the intent to use to open a book.
     * 
     * @param context The application's context.
     * @param bookUri The uri of the book to open.
     * @return The intent to open the book or null.
     */
    public static Intent getOpenBookIntent(Context context, Uri bookUri) {

        Intent intent = null;
        Cursor cursor = null;
        final ContentResolver contentResolver = context.getContentResolver();

        if (bookUri != null) {
            cursor = contentResolver.query(bookUri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        Uri uri = Uri.parse(cursor.getString(cursor
                                .getColumnIndexOrThrow("_data")));

                        // A "package:" value marks a book that is its own app. Any other value
                        // opens in BookViewActivity.
                        if ("package".equals(uri.getScheme())) {
                            intent = new Intent(Intent.ACTION_MAIN);
                            final String packageName = uri.toString().replace("package:", "");
                            // For example, "package:com.example.book" launches
                            // com.example.book.ui.HomeScreen and passes it the library's books URI
                            // as a string.
                            intent.setClassName(packageName, packageName + ".ui.HomeScreen");
                            intent.putExtra(RegisterReceiver.EXTRA_BOOKS_CONTENT_URI,
                                    Library.Books.CONTENT_URI.toString());
                        } else {
                            intent = new Intent(context, BookViewActivity.class)
                                    .setAction(Intent.ACTION_VIEW).setData(bookUri);
                        }
                    }
                } finally {
                    // The cursor is closed even if the "_data" column lookup throws.
                    cursor.close();
                }
            }
        }

        return intent;
    }

    /**
     * Builds an intent searching the market for the given package.
     * 
     * @param packageName The package to search for.
     * @return The market search intent.
     */
    public static Intent getMarketSearchIntent(Context context, String packageName) {
        return new Intent(Intent.ACTION_VIEW).setData(Uri
                .parse("market://search?q=pname:" + packageName));
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY only counts activities in CATEGORY_DEFAULT, the same ones
        // startActivity can use.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

}
