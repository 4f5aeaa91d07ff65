package com.bolero.movieviewtv;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent YouTube searches, offered as suggestions in the search box.
 */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "com.bolero.movieviewtv.MySuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	/**
	 * The code that saves searches must use the same AUTHORITY and MODE, or its entries are not
	 * found here.
	 */
	public MySuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
