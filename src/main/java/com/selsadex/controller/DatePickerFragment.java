/*
 * DialogFragment that builds a DatePickerDialog. Its starting date is maxDate if set, else
 * minDate, else today, and minDate is applied as the picker's lower bound. When the fragment is
 * created with id 1, the day spinner is hidden so only month and year remain. Callers set
 * dateSetListener and the calendars through the public fields before showing the dialog.
 * newInstance stores the id in the arguments, onCreate reads it back, and onCreateDialog builds
 * the dialog from that state.
 */
package com.selsadex.controller;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment {

    /** Date picker id; when 1 the day spinner is hidden */
    private int datePickerId = -1;

    /**
     * Named values for the id passed to newInstance; FIRST, which is 1, is the value that hides
     * the day spinner.
     */
    public static final class DatePickerMode {

        public static final int FIRST = 1;
        public static final int SECOND = FIRST + 1;

        private static final int[] VALUES = new int[] { FIRST, SECOND };
    }

    /** OnDateSetListener */
    public DatePickerDialog.OnDateSetListener dateSetListener;

    /** Max calendar */
    public Calendar maxDate;
    /** Min date calendar*/
    public Calendar minDate;

    private DatePickerDialog createDialog() {

        // Start from the max date, else the min date, else the current date
        Calendar calendar = maxDate;

        if (maxDate == null) {
            calendar = minDate;

            if (minDate == null) {
                calendar = Calendar.getInstance();
            }
        }

        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed
        // through unchanged.
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);

        DatePicker datePicker = dialog.getDatePicker();

        // setMinDate needs API 11 (Honeycomb); on older versions minDate only affects the starting
        // date.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            if (minDate != null) {
                datePicker.setMinDate(minDate.getTimeInMillis());
            }
        }

        // Reflection reaches the dialog's private mDatePicker field and scans that picker class's
        // fields for the day spinner, whose name is mDayPicker or mDaySpinner depending on the
        // platform; any reflection error is swallowed and the full picker is shown.
        try {
            Field f[] = dialog.getClass().getDeclaredFields();
            for (Field field : f) {
                if (field.getName().equals("mDatePicker")) {
                    field.setAccessible(true);
                    DatePicker datePic = (DatePicker) field.get(dialog);
                    Field mDaySpinner[] = field.getType().getDeclaredFields();
                    for (Field datePickerField : mDaySpinner) {
                        // Only id 1 (DatePickerMode.FIRST) hides the day column; any other id,
                        // including the default -1, leaves all three columns visible.
                        if (datePickerId == 1) {
                            if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
                                datePickerField.setAccessible(true);
                                Object dayPicker = new Object();
                                dayPicker = datePickerField.get(datePic);
                                ((View) dayPicker).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return dialog;
    }

    /**
     * The id goes into the arguments rather than a field, so it survives re-creation of the
     * fragment and is read back in onCreate.
     */
    public static DatePickerFragment newInstance(int id) {
        DatePickerFragment fragment = new DatePickerFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("datePickerId", id);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments, datePickerId stays -1 and the day spinner is shown.
            datePickerId = bundle.getInt("datePickerId");
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }
}
