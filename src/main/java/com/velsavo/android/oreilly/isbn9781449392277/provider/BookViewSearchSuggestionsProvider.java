/*
 * Keeps a history of recent search queries for the platform's search suggestions, set up once in
 * the constructor.
 */
package com.velsavo.android.oreilly.isbn9781449392277.provider;

import android.content.SearchRecentSuggestionsProvider;

public class BookViewSearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.velsavo.android.oreilly.isbn9781449392277.provider.BookViewSearchSuggestions";
	
	public final static int MODE = DATABASE_MODE_QUERIES;
	
	public BookViewSearchSuggestionsProvider() {
		super();
		// This runs before the provider serves any request, and AUTHORITY must match the authority
		// the provider is declared under.
		setupSuggestions(AUTHORITY, MODE);
	}
}
