package com.selsadex.xtremum.widget.sidemenubar;

import android.view.View;

import com.selsadex.xtremum.MasterSearchFragment;

/**
 * Refreshes the location hint, then shows the speciality container only for the DOCTOR category.
 * searchType must be non-null.
 */
public final class SearchSettingsFragment$3 implements Runnable {

	public SearchSettingsFragment$3(SearchSettingsFragment fragment, String searchType) {
		this.fragment = fragment;
		this.searchType = searchType;
	}

	@Override
	public final void run() {
		fragment.updateLocationHint();

		if (searchType.equals(MasterSearchFragment.SearchCategory.DOCTOR.toString())) {
			fragment.specialityContainer.setVisibility(View.VISIBLE);
		} else {
			fragment.specialityContainer.setVisibility(View.GONE);
		}
	}

	final SearchSettingsFragment fragment;
	final String searchType;
}
