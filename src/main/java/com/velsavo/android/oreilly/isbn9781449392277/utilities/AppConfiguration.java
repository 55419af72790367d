/*
 * Gathers build switches and small helpers. Every feature flag is derived from the single private
 * VERSION constant, so changing that one value switches downloads, imports, updates, ads and the
 * support-us option together. The helpers build market intents, a serif CSS block and a script
 * that recolors spans, and they insert the packaged book into the library provider.
 */
package com.velsavo.android.oreilly.isbn9781449392277.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.provider.Library;
import com.velsavo.android.oreilly.isbn9781449392277.provider.LibraryContentProviderUtilities;

import java.util.Date;

public final class AppConfiguration {

	private enum Version {
		PREMIUM, STANDARD, DEMO, STAND_ALONE
	}

	/**
	 * With STAND_ALONE selected, IS_STAND_ALONE and ENABLE_CSS_DEFAULT are true. ENABLE_ADS is
	 * also true, because it is false only for PREMIUM. IS_PREMIUM, SHOW_UPDATES,
	 * ENABLE_SUPPORT_US, ENABLE_DOWNLOAD, HOME_DOWNLOAD_PROMPT and ENABLE_IMPORT are all false.
	 */
	private static final Version VERSION = Version.STAND_ALONE;

	private static final boolean LOCAL_LOGV = false;

	public static final boolean IS_DEBUG = false;

	private static final String TAG = "AppConfiguration";

	public static final String VERSION_SUFFIX = "-standard";

	public static final String APP_VERSION = "1.2.10";

	public static final boolean IS_PREMIUM = VERSION == Version.PREMIUM;

	public static final boolean IS_STAND_ALONE = VERSION == Version.STAND_ALONE;

	public static final boolean ENABLE_CSS_DEFAULT = IS_STAND_ALONE;

	public static final boolean SHOW_UPDATES = VERSION == Version.PREMIUM
			|| VERSION == Version.STANDARD;

	public static final boolean IS_ARCHOS5 = false;

	public static final boolean ENABLE_SUPPORT_US = VERSION == Version.DEMO
			|| VERSION == Version.STANDARD;

	public static final boolean ENABLE_DOWNLOAD = VERSION == Version.PREMIUM
			|| VERSION == Version.STANDARD;

	public static final boolean HOME_DOWNLOAD_PROMPT = VERSION == Version.DEMO;

	public static final boolean ENABLE_IMPORT = VERSION == Version.PREMIUM
			|| VERSION == Version.STANDARD;

	public static final boolean ENABLE_EXPORT = true;

	public static final boolean ENABLE_ADS = VERSION != Version.PREMIUM;

	public static final int HEIGHT_OFFSET = 0;

	/**
	 * The private constructor stops instantiation, since the class holds only static members.
	 */
	private AppConfiguration() {
	}

	public static final Intent downloadVelsavoPremiumIntent() {
		return new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://search?q=pname:com.android.velsavo")); //$NON-NLS-1$
	}

	public static final Intent downloadVelsavoIntent() {
		return new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://search?q=velsavo%20reader")); //$NON-NLS-1$
	}

	public static final int getMaxNcxDepth() {
		return 10;
	}

	/**
	 * Returns a builder rather than a string so callers can append more markup; each call builds a
	 * new one.
	 */
	public static final StringBuilder getCssStringBuilder() {
		StringBuilder css = new StringBuilder();
		css.append("<style type='text/css'>") //$NON-NLS-1$
				.append("em {font-family: serif;}") //$NON-NLS-1$
				.append("strong {font-family: serif;}") //$NON-NLS-1$
				.append("body {font-family: serif;}") //$NON-NLS-1$
				.append("</style>"); //$NON-NLS-1$
		return css;
	}

	/**
	 * Builds a script that walks each span of the document, stopping when spans[i] is undefined.
	 * chapterHeader spans get the background color plus a 1px border in the font color,
	 * translation spans get only the background color, and count spans get the background color,
	 * the font color and a 100% line height. Other spans are left as they are. Both colors are
	 * inserted as given inside single quotes, so they must be CSS color values with no quote
	 * character.
	 */
	public static final StringBuilder getColorJavascriptStringBuilder(
			String fontColor, String backgroundColor) {
		StringBuilder javascript = new StringBuilder();
		javascript
				.append("if(document.getElementsByTagName('span')) {") //$NON-NLS-1$
				.append("var spans = document.getElementsByTagName('span');") //$NON-NLS-1$
				.append("var length = spans.length;") //$NON-NLS-1$
				.append("for( var i = 0, span; span = spans[i] ; i++ ) {") //$NON-NLS-1$
				
				.append("if(span.className == 'chapterHeader') {") //$NON-NLS-1$
				.append("span.style.backgroundColor = '") //$NON-NLS-1$
				.append(backgroundColor).append("'; ") //$NON-NLS-1$
				.append("span.style.border = '1px solid ") //$NON-NLS-1$
				.append(fontColor).append("'; ") //$NON-NLS-1$
				.append("}") //$NON-NLS-1$
				
				.append("else if(span.className == 'translation') {") //$NON-NLS-1$
				.append("span.style.backgroundColor = '") //$NON-NLS-1$
				.append(backgroundColor).append("'; ") //$NON-NLS-1$
				.append("}") //$NON-NLS-1$
				.append("else if(span.className == 'count') {") //$NON-NLS-1$
				.append("span.style.backgroundColor = '") //$NON-NLS-1$
				.append(backgroundColor).append("'; ") //$NON-NLS-1$
				.append("span.style.color = '").append(fontColor) //$NON-NLS-1$
				.append("'; ") //$NON-NLS-1$
				.append("span.style.lineHeight = '100%';") //$NON-NLS-1$
				.append("}") //$NON-NLS-1$
				.append("}") //$NON-NLS-1$
				.append("}"); //$NON-NLS-1$
		return javascript;
	}

	/**
	 * Inserts one Books row describing the packaged title. created_date is set to the current time
	 * in milliseconds since the epoch, and the other text fields come from string resources. The
	 * new row is then added to the current books.
	 */
	public static final void importPackagedBooks(Context context) {
		final ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();

		values.put("title", context.getString(R.string.title));
		values.put("author", context.getString(R.string.author));
		values.put(
				"_data",
				Uri.parse(
						"velsavo:///com.velsavo.android.oreilly.isbn9781449392277").toString());
		values.put("created_date", new Date().getTime());
		values.put("date", context.getString(R.string.date));
		values.put("publisher", context.getString(R.string.publisher));
		values.put("_cover", Uri.parse(context.getString(R.string.cover_uri)).toString());
		// ContentUris.parseId reads the id from the last path segment, so the next step relies on
		// insert returning the new row's URI.
		Uri uri = cr.insert(Library.Books.CONTENT_URI, values);
		LibraryContentProviderUtilities.addToCurrentBooks(cr,
				ContentUris.parseId(uri));
	}

}
