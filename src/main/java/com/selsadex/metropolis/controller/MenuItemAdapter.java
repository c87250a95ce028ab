/*
 * Renders a menu list whose rows are either PatientRegistration entries or plain strings. Patient
 * rows show a profile picture, name and ID line; string rows show a title plus, for the app-info
 * entry, a right-hand text. getView and getDropDownView both go through getMenuItemView, which
 * reuses each row's MenuItemViewHolder. A patient's picture is decoded from its stored photo bytes
 * when present. Otherwise JsonImageLoader is asked to fetch it and hands the bytes back through
 * onImageLoaded, since this adapter is the loader's callback. That callback runs on the UI thread,
 * stores decodable bytes on the patient so later binds decode them directly, and falls back to a
 * drawable picked from the insurance field.
 */
package com.selsadex.metropolis.controller;

import android.app.Activity;
import android.content.Context;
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
import com.selsadex.metropolis.R;
import com.selsadex.model.AppConstants;
import com.selsadex.model.custom.views.RoundedImageView;
import com.selsadex.view.PatientRegistration;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ImageCallback so that images fetched by JsonImageLoader come back to this adapter
 * together with the row's ImageView and patient.
 */
public final class MenuItemAdapter<T> extends ArrayAdapter<T> implements JsonImageLoader.ImageCallback {
    private Context appContext;
    private LayoutInflater inflater;
    private JsonImageLoader imageLoader;
    private String appInfoText = "";
    /**
     * One URL is built for all rows. Which patient is meant travels separately, in the JSON object
     * passed to displayImage.
     */
    private String imageUrl;

    public MenuItemAdapter(Context context, ArrayList<T> items, String sessionToken, String appInfo) {
        super(context, R.layout.layout_list_item_option_menu, items);
        appContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new JsonImageLoader(context);
        // The callback is set here, before any row can call displayImage, because fetched bytes
        // are delivered only through it.
        imageLoader.callback = this;
        // Joins the ipaddress string resource, the service path and the session token, ending with
        // a getPatientPhoto parameter that has no value.
        imageUrl = context.getResources().getString(R.string.ipaddress) + "XtrWS/RegistrationInfoRead?token=" + sessionToken + "&getPatientPhoto=";
        appInfoText = appInfo;
    }

    private View getMenuItemView(int position, View convertView, ViewGroup parent) {
        MenuItemViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_list_item_option_menu, parent, false);

            viewHolder = new MenuItemViewHolder();
            viewHolder.profileImage = (RoundedImageView) convertView.findViewById(R.id.imgMenuUserProfile);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.txtMenuTitle);
            viewHolder.contentText = (TextView) convertView.findViewById(R.id.txtMenuContent);
            viewHolder.contentRightText = (TextView) convertView.findViewById(R.id.txtMenuContentRight);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MenuItemViewHolder) convertView.getTag();
        }

        T item = getItem(position);
        if (item != null) {
            // Each branch sets the visibility of the image and content views explicitly, because a
            // recycled row may have last shown the other kind of item.
            if (item instanceof PatientRegistration) {
                viewHolder.profileImage.setVisibility(View.VISIBLE);
                viewHolder.contentText.setVisibility(View.VISIBLE);
                viewHolder.contentRightText.setVisibility(View.GONE);

                viewHolder.titleText.setText(((PatientRegistration) item).givenName);
                // A patient without an mrn shows the fixed "PID not assigned" text instead.
                if (((PatientRegistration) item).mrn != null) {
                    viewHolder.contentText.setText(((PatientRegistration) item).mrn);
                } else {
                    viewHolder.contentText.setText("PID not assigned");
                }

                // Only a positive version leads to a picture. That version is sent as "patientId"
                // in the JSON given to the loader.
                if (((PatientRegistration) item).version > 0) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("patientId", ((PatientRegistration) item).version);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A placeholder is set first: ic_dad when insurance equals
                    // AppConstants.maleValue, otherwise ic_mom. It replaces any picture left by a
                    // recycled row while a fetch is pending.
                    if ((((PatientRegistration) item).insurance).equals(AppConstants.maleValue)) {
                        viewHolder.profileImage.setImageResource(R.drawable.ic_dad);
                    } else {
                        viewHolder.profileImage.setImageResource(R.drawable.ic_mom);
                    }

                    // Bytes saved by an earlier onImageLoaded are decoded right away, so no fetch
                    // is made for that patient again.
                    if (((PatientRegistration) item).photo != null) {
                        byte[] imageBytes = ((PatientRegistration) item).photo;
                        Logger.debug("TAG", "IMAGE, member has imageBytes");

                        Bitmap bmp = decodeBitmap(imageBytes);
                        viewHolder.profileImage.setImageBitmap(bmp);
                    } else {
                        Logger.debug("TAG", "DATAEVENT, newsAndUpdate.getThumbUrl() = " + imageUrl);
                        imageLoader.displayImage(imageUrl, viewHolder.profileImage, jsonObject, (PatientRegistration) item);
                    }
                } else {
                    // The layout's own image, as on a newly inflated row.
                    viewHolder.profileImage.setImageResource(android.R.drawable.ic_menu_agenda);
                }
            } else {
                viewHolder.profileImage.setVisibility(View.GONE);
                viewHolder.contentText.setVisibility(View.GONE);

                // Every non-patient item is treated as a String, so T must be PatientRegistration
                // or String.
                viewHolder.titleText.setText((String) item);
                // Only the entry equal to the menu_app_info string shows appInfoText on the right.
                if (((String) item).equals(appContext.getString(R.string.menu_app_info))) {
                    viewHolder.contentRightText.setVisibility(View.VISIBLE);
                    viewHolder.contentRightText.setText(appInfoText);
                } else {
                    viewHolder.contentRightText.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    /**
     * Returns null when BitmapFactory cannot decode the bytes, when decoding runs out of memory or
     * throws, and also for a null array, whose length access throws inside the try.
     */
    private static Bitmap decodeBitmap(byte[] imageBytes) {
        Bitmap imageBitmap = null;
        try {
            imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
        return imageBitmap;
    }

    @Override
    public void onImageLoaded(final ImageView imageView, final byte[] imageBytes, final Object item) {
        ((Activity) appContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap imageBitmap = null;

                Logger.debug("TAG", "BITMAP, imageBytes = " + imageBytes);
                PatientRegistration patient = (PatientRegistration) item;
                // Bytes that fail to decode are cleared from the patient rather than stored. The
                // next bind then goes back to the loader instead of decoding the same bad bytes
                // again.
                if (imageBytes != null) {
                    imageBitmap = decodeBitmap(imageBytes);
                    if (imageBitmap == null) {
                        patient.setPhoto((byte[])null);
                    } else {
                        patient.setPhoto(imageBytes);
                    }
                } else {
                    patient.setPhoto((byte[])null);
                    if ((patient.insurance).equals(AppConstants.maleValue)) {
                        imageView.setImageResource(R.drawable.ic_dad);
                    } else {
                        imageView.setImageResource(R.drawable.ic_mom);
                    }
                }

                Logger.debug("TAG", "BITMAP, imageBitmap = " + imageBitmap);
                // Every path that yields no bitmap ends here and shows the ic_dad or ic_mom
                // placeholder, chosen by insurance.
                if (imageBitmap == null) {
                    if ((((PatientRegistration) item).insurance).equals(AppConstants.maleValue)) {
                        imageView.setImageResource(R.drawable.ic_dad);
                    } else {
                        imageView.setImageResource(R.drawable.ic_mom);
                    }

                } else {
                    imageView.setImageBitmap(imageBitmap);
                }
            }
        });
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getMenuItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getMenuItemView(position, convertView, parent);
    }
}
