package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.view.View;

import com.selsadex.model.Prescription;

final class ImagingFragment$9 implements com.nhaarman.listviewanimations.itemmanipulation.ExpandCollapseListener {
   final ImagingFragment fragment;

   ImagingFragment$9(ImagingFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onItemExpanded(int position) {
      // A null row view is skipped. Only a row that has a view gets its background reset.
      View row = this.fragment.adapter.getViewAt(position);
      if(row != null) {
         row.setBackgroundColor(this.fragment.getResources().getColor(R.color.pc_white));
      }

   }

   @Override
   public final void onItemCollapsed(int position) {
      Prescription item = (Prescription)this.fragment.adapter.getItem(position);
      // Rows with a non-null, non-zero patientId go back from the add layout to the content
      // layout. Any other row is removed from the adapter.
      if(item.patientRadiologyId != null && item.patientRadiologyId.longValue() != 0L) {
         View row = this.fragment.adapter.getViewAt(position);
         if(row != null) {
            row.setBackgroundColor(this.fragment.getResources().getColor(R.color.pc_white_f8f8f8));
            row.findViewById(R.id.rltAddLayout).setVisibility(8);
            row.findViewById(R.id.lnrContentLayout).setVisibility(0);
         }
      } else {
         this.fragment.adapter.remove(position);
      }

   }
}
