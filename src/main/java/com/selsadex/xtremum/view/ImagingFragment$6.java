package com.selsadex.xtremum.view;

import android.view.View;
import android.widget.AdapterView;

import com.selsadex.controller.SearchListAdapter;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Prescription;

final class ImagingFragment$6 implements AdapterView.OnItemClickListener {
   final ImagingFragment fragment;
   final SearchListAdapter searchAdapter;

   ImagingFragment$6(ImagingFragment fragment, SearchListAdapter searchAdapter) {
      this.fragment = fragment;
      this.searchAdapter = searchAdapter;
   }

   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ImagingFragment.access$3300(this.fragment, this.fragment.searchInput);
      // A row whose text is "No result found" is a placeholder. Tapping it adds nothing.
      if(!this.searchAdapter.getDisplayText(position).equals("No result found")) {
         Prescription item = (Prescription)this.fragment.searchResults.get(position);
         // A null patientId marks the item as new, so a later save is sent as an add, not an
         // update.
         item.patientRadiologyId = null;
         item.onDate = AppUtils.formatNow("dd MMM, yyyy hh:mm:ss a");
         if(this.fragment.adapter.getCount() == 0) {
            this.fragment.listView.setVisibility(0);
            this.fragment.emptyView.setVisibility(8);
         }

         // New items go to the top. The list is shown first if it was empty.
         this.fragment.adapter.add(0, item);
         this.fragment.doneButton.performClick();
         this.fragment.searchInput.clearFocus();
         this.fragment.searchState.busy = true;
         this.fragment.listView.setAdapter(this.fragment.adapter);
      }

      // The input is cleared whether or not a result was picked.
      this.fragment.searchInput.setText("");
   }
}
