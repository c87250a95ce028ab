package com.selsadex.xtremum.view;

import android.view.View;

final class ImagingFragment$7 implements View.OnClickListener {
   final ImagingFragment fragment;

   ImagingFragment$7(ImagingFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      // searchState can be null here, so reset only if it exists. Then show search and hide
      // browse.
      if(this.fragment.searchState != null) {
         this.fragment.searchState.commitPending();
      }

      this.fragment.searchLayout.setVisibility(0);
      this.fragment.browseLayout.setVisibility(8);
      this.fragment.closeSearch();
   }
}
