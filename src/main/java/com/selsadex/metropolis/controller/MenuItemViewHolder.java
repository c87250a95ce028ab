/*
 * Caches the four views of one menu row so MenuItemAdapter finds them only once per inflated view.
 */
package com.selsadex.metropolis.controller;

import android.widget.TextView;

import com.selsadex.model.custom.views.RoundedImageView;

final class MenuItemViewHolder {

    RoundedImageView profileImage;
    TextView titleText;
    TextView contentText;
    TextView contentRightText;
}
