/*
 * Keeps multi-select inside the list itself. Starting the mode or emptying the selection flips the
 * shared inSelectionMode flag and asks the adapter to redraw, so rows can show or hide their
 * selection state.
 */
package com.selsadex.xtremum.controller;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListView;

public final class ListViewChoiceHandler extends MultiChoiceHandler {
   private ListView listView;
   
   //==================================================
   // overrides
   
   @Override
   public void onSelectionChanged() {
   }

   @Override
   public void onNoneSelected() {
      inSelectionMode = false;
      selectedItems.clear();
      selectedPositions.clear();
      
      notifyAdapter();
   }

   @Override
   public void onModeStart() {
      inSelectionMode = true;
      
      notifyAdapter();
   }

   //==================================================
   // helpers
   
   private void notifyAdapter() {
      if (listView != null) { // 'listView' refers to the owner list of adapter, cannot notify when null
         adapter.notifyDataSetChanged();
      }
   }

   //==================================================
   // constructors
   
   public ListViewChoiceHandler() {
      // Leaves listView null, so notifyAdapter never refreshes the adapter.
      super();
   }
   
   public ListViewChoiceHandler(Activity activity, BaseAdapter adapter, ListView listView) {
      super(activity, adapter);
      this.listView = listView;
      
      // Resets the static selection state shared with other handlers before this one is used.
      this.inSelectionMode = false;
      this.selectedItems.clear();
      this.selectedPositions.clear();
   }
   //==================================================
}
