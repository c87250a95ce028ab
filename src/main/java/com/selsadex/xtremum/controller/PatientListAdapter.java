/*
 * Fills spinner and list rows from a mixed list in which each item is either a PatientRegistration
 * or a String. Patients show a name, ID text and a photo, while plain strings show only a title.
 * Photos come from the bytes stored on the registration when present, and otherwise from
 * JsonImageLoader, which calls onImageLoaded back. That callback caches decodable bytes on the
 * registration, so the next bind decodes them locally instead of loading again. The closed and
 * drop-down views share createView, so both look the same.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.controller.image.JsonImageLoader;
import com.selsadex.model.AppConstants;
import com.selsadex.model.custom.views.RoundedImageView;
import com.selsadex.view.PatientRegistration;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class PatientListAdapter<T> extends ArrayAdapter<T> implements JsonImageLoader.ImageCallback {
   private Context context;
   private LayoutInflater inflater;
   private JsonImageLoader mImageLoader;
   private String thumbUrl;
   
   /**
    * Reuses the PatientViewHolder kept in the row tag, and a null item leaves the row's views as
    * they were.
    */
   private View createView(int position, View view, ViewGroup parent) {
      PatientViewHolder holder;
      
      if (view == null) {
         view = inflater.inflate(R.layout.layout_list_item_option_menu, parent, false);
         holder = new PatientViewHolder();
         holder.photo = (RoundedImageView) view.findViewById(R.id.imgMenuUserProfile);
         holder.title = (TextView) view.findViewById(R.id.txtMenuTitle);
         holder.content = (TextView) view.findViewById(R.id.txtMenuContent);
         view.setTag(holder);
      } 
      else {
         holder = (PatientViewHolder) view.getTag();
      }
      
      Object data = getItem(position);
      
      if (data != null) {
         if (data instanceof PatientRegistration) {
            holder.photo.setVisibility(View.VISIBLE);
            holder.content.setVisibility(View.VISIBLE);
            holder.title.setText(((PatientRegistration) data).givenName);
            if(((PatientRegistration) data).mrn!=null){
               holder.content.setText(((PatientRegistration) data).mrn);
            }else{
               holder.content.setText("PID not assigned");
            }
            
            // Only registrations with a version above zero get a photo, and others have their
            // image cleared. The version is sent as patientId in eventData for the loader.
            if (((PatientRegistration) data).version > 0) {
               JSONObject eventData = new JSONObject();
               
               try {
                  eventData.put("patientId", ((PatientRegistration)data).version);
               } 
               catch (JSONException e) {
                  e.printStackTrace();
               }

               // The placeholder icon is set first, so the row shows something while a loaded
               // photo is pending.
               if(((PatientRegistration) data).insurance.equals(AppConstants.maleValue)){
                  holder.photo.setImageResource(R.drawable.ic_dad);
               }
               else{
                  holder.photo.setImageResource(R.drawable.ic_mom);
               }
               if(((PatientRegistration) data).photo!=null){
                  byte[] imageBytes = ((PatientRegistration) data).photo;
                  Logger.debug("TAG", "IMAGE, member has imageBytes");
                  // If decoding fails the bitmap is null, and setImageBitmap(null) replaces the
                  // placeholder with no image.
                  Bitmap imageBitmap = decodeBitmap(imageBytes);
                 
                  
                     holder.photo.setImageBitmap(imageBitmap);
                  
               }else{
                  Logger.debug("TAG", "DATAEVENT, newsAndUpdate.getThumbUrl() = " + thumbUrl);
                  // The URL ends at the getPatientPhoto parameter with nothing appended here.
                  // eventData and the registration travel alongside so onImageLoaded can update
                  // the right object.
                  mImageLoader.displayImage(thumbUrl, holder.photo, eventData, (PatientRegistration) data);
               }
               
            }
            else {
               holder.photo.setImageDrawable(null);
            }
         }
         else {
            holder.photo.setVisibility(View.GONE);
            holder.content.setVisibility(View.GONE);
            // Any item that is neither a PatientRegistration nor a String fails this cast.
            holder.title.setText((String) data);
         }
      }
      
      return view;
   }
   
//============================================================
// ImageLoader callbacks
//============================================================
   
   @Override
   public void onImageLoaded(final ImageView imageView, final byte[] imageBytes, final Object object) {
      ((Activity)context).runOnUiThread(new Runnable() {
         // Runs the update on the UI thread, which requires context to be an Activity, and the
         // object is the registration passed to displayImage.
         @Override
         public void run () {
            Logger.debug("TAG", "BITMAP, imageBytes = " + imageBytes);
            Bitmap imageBitmap = null;
            if(imageBytes != null){
               PatientRegistration patientRegistration = (PatientRegistration)object;
               imageBitmap = decodeBitmap(imageBytes);
               // Undecodable bytes are dropped rather than cached, so the next bind asks the
               // loader again. For example, a non-null array that is not an image gives a null
               // bitmap, a null photo and the placeholder.
               if(imageBitmap==null){                       
                  patientRegistration.setPhoto(null);
               }else{
                  patientRegistration.setPhoto(imageBytes);
               }
               
            }else{
               ((PatientRegistration) object).setPhoto(null);
               if(((PatientRegistration)object).insurance.equals(AppConstants.maleValue)){
                  imageView.setImageResource(R.drawable.ic_dad);
               }
               else{
                  imageView.setImageResource(R.drawable.ic_mom);
               }
            }
            Logger.debug("TAG", "BITMAP, imageBitmap = " + imageBitmap);
            // Null bytes and a failed decode both end in the dad or mom placeholder, chosen by
            // comparing the insurance field with AppConstants.maleValue.
            if(imageBitmap==null){
               if(((PatientRegistration)object).insurance.equals(AppConstants.maleValue)){
                  imageView.setImageResource(R.drawable.ic_dad);
               }
               else{
                  imageView.setImageResource(R.drawable.ic_mom);
               }
            }else{
               imageView.setImageBitmap(imageBitmap);
            }
         }
      });
   }
   //============================================================

   @Override
   public View getDropDownView(int position, View view, ViewGroup parent) {
      return createView(position, view, parent);
   }

   @Override
   public View getView(int position, View view, ViewGroup parent) {
      return createView(position, view, parent);
   }
   
   /**
    * Returns null instead of throwing. A null array fails on length and is caught, BitmapFactory
    * returns null for data it cannot decode, and OutOfMemoryError is swallowed as well.
    */
   private static Bitmap decodeBitmap(byte[] photoBytes){
      Bitmap createdImageBitmap = null;
      try {
         createdImageBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
      }catch(OutOfMemoryError e) {
      }catch(Exception e) {
      }
      return createdImageBitmap;
   }
   
//============================================================
   // constructor
//============================================================
   
   public PatientListAdapter(Context context, int textResource, ArrayList<T> items) {
      super(context, textResource, items);

      this.context = context;
      this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.mImageLoader = new JsonImageLoader(context);
      // The loader reports back through this adapter's onImageLoaded.
      this.mImageLoader.callback = this;

      String token = null;

      Resources res = context.getResources();
      thumbUrl = res.getString(R.string.ipaddress) + "XtrWS/RegistrationInfoRead" + "?token=" + token + "&getPatientPhoto=";
   }
}
