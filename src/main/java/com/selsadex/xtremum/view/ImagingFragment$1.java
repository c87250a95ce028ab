package com.selsadex.xtremum.view;

import com.selsadex.controller.SearchListAdapter;

import java.util.ArrayList;

final class ImagingFragment$1 implements SearchListAdapter.ResultsListener {
   final ImagingFragment fragment;

   ImagingFragment$1(ImagingFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onResultsChanged(ArrayList<? extends Object> results) {
      // Clear then addAll so searchResults holds exactly the latest results, with no stale entries
      // left over.
      this.fragment.searchResults.clear();
      this.fragment.searchResults.addAll(results);
   }
}
