package com.selsadex.xtremum.view;

import com.selsadex.controller.SearchListAdapter;

import java.util.ArrayList;

final class LabtestFragment$1 implements SearchListAdapter.ResultsListener {
	final LabtestFragment fragment;

	LabtestFragment$1(LabtestFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onResultsChanged(ArrayList<? extends Object> searchedItems) {
		// Replaces the fragment's results with the latest set, so an empty list clears them.
		fragment.searchResults.clear();
		fragment.searchResults.addAll(searchedItems);
	}
}
