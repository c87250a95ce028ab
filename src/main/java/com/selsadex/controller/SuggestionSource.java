package com.selsadex.controller;

import android.content.Context;

import java.util.ArrayList;

/**
 * Supplies the suggestions a SearchListAdapter shows for the text typed so far. Called on a
 * background thread, so it may block on the web service.
 */
public interface SuggestionSource {

	/**
	 * The matches for query; an empty list when there are none.
	 */
	ArrayList<?> getSuggestions(Context context, String query);
}
