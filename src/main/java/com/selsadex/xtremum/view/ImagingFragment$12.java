package com.selsadex.xtremum.view;

import java.util.Comparator;
import java.util.Date;

final class ImagingFragment$12 implements Comparator {
   final ImagingFragment fragment;

   ImagingFragment$12(ImagingFragment fragment) {
      this.fragment = fragment;
   }

   /**
    * Sorts Date values ascending. Any other element type throws ClassCastException.
    */
   @Override
   public final int compare(Object first, Object second) {
      return ((Date)first).compareTo((Date)second);
   }
}
