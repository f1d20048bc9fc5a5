package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * The recent searches that the search field suggests, at the authority
 * <package>.suggestion.provider that the list saves its queries to.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public SuggestionProvider() {
        setupSuggestions("net.i_Favorites.TVnews.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
