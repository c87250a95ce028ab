/*
 * Caches a spinner row's title and subtitle views for LabTestSpinnerAdapter.
 */
package com.selsadex.metropolis.controller;

import android.widget.TextView;

final class SpinnerViewHolder {

    TextView titleText;
    TextView subtitleText;
}
