package com.selsadex.xtremum.widget.sidemenubar;

import com.selsadex.xtremum.R;
import com.selsadex.xtremum.controller.LocationSearchAdapter;

/**
 * Replaces the suggestion adapter so it is seeded with the current CITY and STATE, then puts the
 * given text into the location field.
 */
public final class SearchSettingsFragment$9 implements Runnable {
	
	public SearchSettingsFragment$9(SearchSettingsFragment fragment, String text) {
		this.fragment = fragment;
		this.text = text;
	}
	
	@Override
	public final void run() {
		fragment.locationInput.setAdapter(new LocationSearchAdapter(fragment.activity, 
				R.layout.layout_autocomplete_item_location,
				fragment.preferences.getString("CITY") + ", " + fragment.preferences.getString("STATE")
				));
		fragment.locationInput.setText(text);
	}

	final SearchSettingsFragment fragment;
	final String text;
}
