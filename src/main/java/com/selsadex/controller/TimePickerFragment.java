package com.selsadex.controller;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Time picker preset to the current time; it reports the chosen time only if timeSetListener is
 * assigned before showing.
 */
public class TimePickerFragment extends DialogFragment {


    /** Time setter listener */
    public TimePickerDialog.OnTimeSetListener timeSetListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current time as the default values for the picker
        final Calendar c = Calendar.getInstance();
        // HOUR_OF_DAY gives 0 to 23, the range TimePickerDialog takes whether it displays 12 or 24
        // hours.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), timeSetListener, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }


}
