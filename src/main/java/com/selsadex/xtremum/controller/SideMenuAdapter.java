/*
 * Feeds the side menu list from parallel arrays. uris decide the count and each row's type, labels
 * give the text, and iconIds come from the actions_icons array resource. A URI whose scheme is
 * personal_details gets the profile layout, with a photo, a subtitle and an edit button that opens
 * EditUserProfile. Every other URI gets the plain layout with a label and an icon.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsadex.model.AppConstants;
import com.selsadex.xtremum.view.EditUserProfile;
import com.selsadex.xtremum.widget.sidemenubar.SideMenuFragment;

public final class SideMenuAdapter
extends BaseAdapter {
   private final LayoutInflater inflater;
   /**
    * labels and iconIds are indexed by the same position as uris, and getCount uses uris.length,
    * so both must be at least as long as uris.
    */
   public String[] labels;
   public String relation;
   public final int[] iconIds;
   /**
    * Set from outside and decoded again on every bind of the profile row. When it is null or
    * undecodable, the icon at that position is shown instead.
    */
   public byte[] photo;
   private String subtitle;
   private final String[] uris;
   private SideMenuFragment fragment;
   
   public SideMenuAdapter(SideMenuFragment fragment,
         final String[] labels,
         final String[] uris, 
         String relation,
         String sub) {
      this.inflater = LayoutInflater.from(fragment.getActivity());
      Resources res = fragment.getResources();
      this.labels = labels;
      this.uris = uris;
      this.relation = relation;
      this.fragment = fragment;
      
      TypedArray icons = res.obtainTypedArray(R.array.actions_icons);
      final int length = icons.length();

      this.iconIds = new int[length];

      for (int i = 0; i < length; ++i) {
         this.iconIds[i] = icons.getResourceId(i, 0);
      }
      // Slot 0 of the icon list is swapped for a profile placeholder chosen by whether relation
      // equals AppConstants.maleValue. This is the icon the profile row falls back to when it sits
      // at position 0.
      if (relation.equals(AppConstants.maleValue)) {
         iconIds[0] = R.drawable.family_profile_holder_side_menu;
      } else {
         iconIds[0] = R.drawable.family_profile_holder_female_side_menu;
      }
      icons.recycle();

      subtitle = sub;
   }

   @Override
   public final Object getItem(int position) {
      return Uri.parse(uris[position]);
   }

   @Override
   public final long getItemId(int position) {
      return position;
   }

   @Override
   public final int getViewTypeCount() {
      // Two types make the list hand back only a recycled row of the same layout, so the holder in
      // the tag matches the inflated layout.
      return 2;
   }

   @Override
   public final int getItemViewType(int position) {
      // Type 0 applies only when the parsed URI scheme is exactly personal_details. A URI without
      // a scheme gives a null scheme and type 1.
      return "personal_details".equals(Uri.parse(uris[position]).getScheme()) ? 0 : 1;
   }

   @Override
   public final boolean isEnabled(int position) {
      return true;
   }

   @Override
   public final int getCount() {
      return this.uris.length;
   }

   @Override
   public final View getView(int position, View convertView, ViewGroup parent) {
      final int viewType = this.getItemViewType(position);
      MenuViewHolder holder = null;

      if (convertView == null) {
         View view;
         if (viewType == 0) {
            view = inflater.inflate(R.layout.side_menu_personal_details, parent, false);
         } else {
            view = inflater.inflate(R.layout.side_menu_other_details, parent, false);
         }

         holder = new MenuViewHolder();
         holder.label = (TextView)view.findViewById(R.id.txtLabel);
         holder.menuIcon = (ImageView)view.findViewById(R.id.imgMenuLeft);
         holder.notificationIcon = (ImageView)view.findViewById(R.id.imgMenuNotification);
         holder.editIcon = (ImageView)view.findViewById(R.id.imgEdit);
         holder.subLabel = (TextView)view.findViewById(R.id.txtSubLabel);
         view.setTag(holder);

         convertView = view;
      } else {
         holder = (MenuViewHolder)convertView.getTag();
      }
      
      if (viewType == 0) {
         holder.label.setText(labels[position]);
         Bitmap photoBitmap = null;

         if (photo != null) {
            photoBitmap = decodeBitmap(photo);
         }

         if (photoBitmap == null) {
            holder.menuIcon.setImageResource(iconIds[position]);
         } else {
            holder.menuIcon.setImageBitmap(photoBitmap);
         }
         // A new listener is attached on each bind. Starting through the fragment with request
         // code 10001 routes the result to the fragment's onActivityResult.
         holder.editIcon.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View paramView) {
               Intent editProfileIntent = new Intent(fragment.getActivity(), EditUserProfile.class);
               fragment.startActivityForResult(editProfileIntent, 10001);
            }
          });
         holder.subLabel.setText(subtitle);
      } else {
         holder.label.setText(labels[position]);
         holder.menuIcon.setImageResource(iconIds[position]);
      }
      return convertView;
   }
   
   /**
    * Returns null when decoding fails or runs out of memory, which makes getView fall back to the
    * resource icon.
    */
   private static Bitmap decodeBitmap(byte[] photo){
      Bitmap createdImageBitmap = null;
      try {
         createdImageBitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
      }catch(OutOfMemoryError e) {
      }catch(Exception e) {
      }
      return createdImageBitmap;
   }

   private static final class MenuViewHolder {
      ImageView menuIcon;
      ImageView notificationIcon;
      ImageView editIcon;
      TextView label;
      TextView subLabel;
   }
}
