package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent searches offered by the search boxes. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.petro.gas.reading.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
