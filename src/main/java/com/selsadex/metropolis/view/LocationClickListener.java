/*
 * Opens the feedback screen's city spinner when the header location text is tapped, reading that
 * screen's package-visible locations and spinner, or shows the location-not-available toast when
 * no primary locations were loaded.
 */
package com.selsadex.metropolis.view;

import android.view.View;
import android.widget.Toast;

import com.selsadex.metropolis.R;

final class LocationClickListener implements View.OnClickListener {
    final Feedback feedback;

    LocationClickListener(Feedback profile) {
        super();
        this.feedback = profile;
    }

    @Override
    public void onClick(View v) {
        if (this.feedback.locations.size() > 0) {
            this.feedback.stateSpinner.performClick();
        } else {
            Toast.makeText(this.feedback.context, this.feedback.getResources().getString(R.string.LocationNotAvailable), Toast.LENGTH_LONG).show();
        }
    }
}
