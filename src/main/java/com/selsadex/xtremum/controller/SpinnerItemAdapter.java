/*
 * Shows a list of SearchParams in a spinner by their query text, and offers lookups that find an
 * item's position by its status value or by name. createItemView builds both the closed view and
 * the drop-down rows from a given layout, and the closed view adds a dropdown background.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsadex.model.SearchParams;

import java.util.ArrayList;

public final class SpinnerItemAdapter
extends BaseAdapter {
   private ArrayList<SearchParams> items;
   private Activity activity;
   LayoutInflater inflater;
   
   //==================================================  
   // constructor
   
   public SpinnerItemAdapter(Activity activity, ArrayList<SearchParams> items) {
      this.activity = activity;
      this.items = items;
      this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }
   
   //==================================================
   // BaseAdapter overrides
   
   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return createItemView(position, parent, R.layout.simple_custom_drop_down_item_white_bg);
   }

   @Override
   public int getCount() {
      return items.size();
   }

   @Override
   public Object getItem(int position) {
      return getOption(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View view = createItemView(position, parent, R.layout.custom_simple_spinner_item_white);
      view.setBackgroundResource(R.drawable.dropdown_bg);
      return view;
   }
   
   private View createItemView(int position, ViewGroup parent, int layoutResource) {
      // A new view is inflated on every call, and convertView is not reused.
      View view = inflater.inflate(layoutResource, parent, false);
      SearchParams searchParams = getOption(position);
      TextView tv = (TextView) view.findViewById(android.R.id.text1);
      // The text view's own background is white in both layouts.
      tv.setBackgroundColor(Color.parseColor("#ffffff"));
      tv.setText(searchParams.query);
      return view;
   }
   
   public SearchParams getOption(int position) {
      return items.get(position);
   }

   /**
    * Compares id with each item's status and returns the first match, or -1 when nothing matches
    * or the list is empty.
    */
   public int indexOfId(long id) {
      for (int i = 0; i < items.size(); ++i) {
         if (items.get(i).status == id) {
            return i;
         }
      }
      return -1;
   }

   public int indexOfName(String name) {
      for (int i = 0; i < items.size(); ++i) {
         // The match ignores case. For example, items with the queries All and Open give 1 for
         // open.
         if (items.get(i).query.equalsIgnoreCase(name)) {
            return i;
         }
      }
      return -1;
   }
   
   //==================================================
}
