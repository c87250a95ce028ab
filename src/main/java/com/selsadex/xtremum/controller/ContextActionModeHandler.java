/*
 * Drives a contextual action bar for the MultiChoiceHandler selection flow. Creating the mode
 * hides the container view and inflates the context menu. Selection changes retitle the bar with
 * the count, and emptying the selection finishes it. Destroying the mode shows the container again
 * and clears the shared selection lists, and the share action hands off to shareSelected.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;


@SuppressLint("NewApi")
public final class ContextActionModeHandler extends MultiChoiceHandler implements ActionMode.Callback {
   /**
    * Static, so the current mode is shared by all instances, and onDestroyActionMode clears it
    * only when the ending mode is the one stored.
    */
   protected static ActionMode actionMode;

   //==================================================
   // overrides
   
   @Override
   public void onSelectionChanged() {
      if (actionMode != null) {
         actionMode.setTitle("" + selectedCount);
      }
   }
   
   @Override
   public void onNoneSelected() {
      if (actionMode != null) {
         // Finishing makes the framework call onDestroyActionMode, which does the cleanup.
         actionMode.finish();
      }
   }

   @Override
   public void onModeStart() {
      // do nothing
   }

   //==================================================
   // action mode callbacks
   
   @Override
   public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      final int id = item.getItemId();
     
      if (id == R.id.item_share) {
         shareSelected();
      }
      
      // Returns true for every item, including items other than share.
      return true;
   }
   
   @Override
   public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // initialize action mode
      this.selectedCount = 0;
      inSelectionMode = true;

      // update container
      container.setVisibility(View.GONE);

      // create and attach menu
      MenuInflater inflater = activity.getMenuInflater();
      inflater.inflate(R.menu.context_menu, menu);
      
      // save reference to action mode
      actionMode = mode;
      
      return true;
   }

   @Override
   public void onDestroyActionMode(ActionMode mode) {
      // action mode done
      if (actionMode == mode) {
         actionMode = null;
      }
      container.setVisibility(View.VISIBLE);
      
      // reset
      inSelectionMode = false;
      
      container.setVisibility(View.VISIBLE);
      
      // clear selected items
      selectedItems.clear();
      selectedPositions.clear();
   }

   @Override
   public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      selectedCount = 0;
      // Sets the count back to zero each time the mode is prepared, and false tells the framework
      // the menu was not changed.
      return false;
   }
   
   //==================================================

   // constructors
   public ContextActionModeHandler() {
      super();
   }

   /**
    * Only this constructor sets container, which the mode callbacks show and hide.
    */
   public ContextActionModeHandler(Activity activity, View container, BaseAdapter adapter) {
      super(activity, adapter);
      this.container = container;
   }

   //==================================================
}
