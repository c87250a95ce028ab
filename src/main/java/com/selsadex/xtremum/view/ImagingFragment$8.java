package com.selsadex.xtremum.view;

import android.view.View;

final class ImagingFragment$8 implements View.OnClickListener {
   final ImagingFragment fragment;

   ImagingFragment$8(ImagingFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onClick(View view) {
      if(this.fragment.searchState != null) {
         this.fragment.searchState.commitPending();
      }

      // Same as the plain close handler, but fades the search layout in from alpha 0 to 1 and
      // closes animated.
      ImagingFragment.fadeAlpha(this.fragment.searchLayout, 0.0F, 1.0F, null);
      this.fragment.searchLayout.setVisibility(0);
      this.fragment.browseLayout.setVisibility(8);
      this.fragment.closeSearchAnimated();
   }
}
