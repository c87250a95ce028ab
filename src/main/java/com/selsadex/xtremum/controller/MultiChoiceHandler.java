/*
 * Holds the selection state and the share action shared by the list choice handlers.
 * toggleSelection adds or removes a position, updates the row's look and the count, and then calls
 * onNoneSelected or onSelectionChanged in the subclass. inSelectionMode and selectedItems are
 * static, so every handler sees and clears the same values. selectedPositions and the count belong
 * to one instance.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selsadex.Logger;
import com.selsadex.model.Document2;
import com.selsadex.xtremum.view.ShareDataPreview;

import java.util.ArrayList;

public abstract class MultiChoiceHandler {
   protected BaseAdapter adapter;
   protected Context context;
   protected Activity activity; 
   protected View container;
   
   protected String logTag = "MultiChoiceModeListenerHandler";
   protected int selectedCount = 0;
   
   public static boolean inSelectionMode;
   public static ArrayList<Document2> selectedItems = new ArrayList<Document2>();
   /**
    * Positions are kept as strings, so add, contains and remove compare by value, and remove uses
    * the Object overload rather than treating the value as an index.
    */
   public ArrayList<String> selectedPositions = new ArrayList<String>();
   
   protected long patientId;
   protected long patientPersonId;   
   
   //==================================================
   // callbacks
   //========================================================================
   abstract public void onSelectionChanged();
   abstract public void onNoneSelected();
   abstract public void onModeStart();
   //========================================================================

   public final void toggleSelection(View view, int position) {
      // Example: tapping positions 2 and 5 gives a count of 2 and calls onSelectionChanged, and
      // tapping both again brings the count to 0 and calls onNoneSelected.
      if (!selectedPositions.contains(String.valueOf(position))) {
         selectedPositions.add(String.valueOf(position));
         view.setBackgroundResource(R.color.list_selector);
         
         ImageView multiSelect = (ImageView) view.findViewById(R.id.imgViewMultiSelect);
         if(multiSelect!=null){
            multiSelect.setImageResource(R.drawable.ic_submit_round);
         }
         
         // Only Document2 items enter selectedItems, while other items still count toward
         // selectedCount.
         if(adapter.getItem(position) instanceof Document2){
            selectedItems.add((Document2) adapter.getItem(position));           
         }
         
         ++selectedCount;
      }
      else {
         view.setBackgroundResource(R.drawable.listview_item_bg); 
         ImageView multiSelect = (ImageView) view.findViewById(R.id.imgViewMultiSelect);
         
         if(adapter.getItem(position) instanceof Document2){
            selectedItems.remove((Document2) adapter.getItem(position));           
         }
         
         //remove current.
         selectedPositions.remove(String.valueOf(position)); 
         
         if(multiSelect!=null){
            multiSelect.setImageResource(R.drawable.tick_grey);
         }
         --selectedCount;
      }

      // notify
      if (selectedCount == 0) {
         onNoneSelected();
      } else {
         onSelectionChanged();
      }
   }
   
/**
 * The selected documents are not put in the intent and stay in the static selectedItems list. Only
 * the two patient ids and a marker flag travel as extras.
 */
public final void shareSelected(){
   
   
      Intent in=null;
      in = new Intent(context,ShareDataPreview.class);
      in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      in.putExtra("patientId", patientId);
      in.putExtra("patientPersonId", patientPersonId);
      in.putExtra("isMultiChoiceModeListenerHandler", true);
      context.startActivity(in);
      Logger.info(logTag, "" + selectedItems);
   }

   
   /**
    * Leaves adapter, context and activity null, so toggleSelection and shareSelected need the
    * two-argument form.
    */
   public MultiChoiceHandler() {
      
   }
   
   public MultiChoiceHandler(Activity activity, BaseAdapter adapter) {
      // The activity must be a MyFamilyMemberMasterActivity, and any other type fails with
      // ClassCastException.
      this.patientId = (((MyFamilyMemberMasterActivity) activity).patientId); 
      this.patientPersonId = (((MyFamilyMemberMasterActivity) activity).personId);
      this.context = activity;
      this.adapter = adapter;
      this.activity = activity;
   }
}
