/*
 * Caches a patient row's photo, title and content views as its tag.
 */
package com.selsadex.xtremum.controller;

import android.widget.TextView;

import com.selsadex.model.custom.views.RoundedImageView;

final class PatientViewHolder {
   RoundedImageView photo;
   TextView title;
   TextView content;
}
