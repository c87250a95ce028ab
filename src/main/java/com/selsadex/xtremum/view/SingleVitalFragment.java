/*
 * Lists a patient's vital readings grouped by date, newest at the top, using data held by the
 * hosting PatientVitalHistoryActivity, which the casts require as the host. onCreateView keeps the
 * inflater and the container. onActivityCreated clears and refills the container and, while
 * building each row, records every value into the activity's vitalValuesByType map by vital label
 * and date. It also writes each vital's range bounds as text into the activity's static string
 * caches. Each row shows a relative day count, the date and time, one cell per reading with a
 * known vital type, and a comment taken from those readings.
 */
package com.selsadex.xtremum.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsadex.model.Vital;
import com.selsadex.model.VitalMeasurement;
import com.selsadex.xtremum.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SingleVitalFragment extends Fragment {

    private Activity activity;
    private LinearLayout vitalsContainer;

    private Context appContext;
    private LayoutInflater inflater;

    private Typeface regularFont;
    private Typeface semiboldFont;
    private Typeface lightFont;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = this.getActivity();
        appContext = activity.getApplicationContext();
        regularFont = Typeface.createFromAsset(appContext.getAssets(), "fonts/OpenSans-Regular.ttf");
        lightFont = Typeface.createFromAsset(appContext.getAssets(), "fonts/OpenSans-Light.ttf");
        semiboldFont = Typeface.createFromAsset(appContext.getAssets(), "fonts/OpenSans-Semibold.ttf");
        ((PatientVitalHistoryActivity) activity).setRightIconButtonVisible(true);
        // Emptied first so that running this again does not duplicate rows.
        vitalsContainer.removeAllViews();
        vitalsContainer.setVisibility(View.VISIBLE);
        //Clear data points
        ((PatientVitalHistoryActivity) activity).vitalValuesByType.clear();
        LinkedHashMap<java.util.Date, LinkedHashMap<Integer, Vital>> vitalsByDate = ((PatientVitalHistoryActivity) activity).getVitalsByDate();
        ArrayList<Date> dateList = new ArrayList<Date>(vitalsByDate.keySet());
        // Sorts ascending by timestamp; since each row is inserted at index 0 further down, the
        // newest date ends up first on screen.
        Collections.sort(dateList, new Comparator<Date>() {

            @Override
            public int compare(Date lhs, Date rhs) {
                return (lhs.getTime() < rhs.getTime() ? -1 : (lhs.getTime() == rhs.getTime() ? 0 : 1));
            }
        });

        for (Date d : dateList) {
            SimpleDateFormat parseFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");

            Date presentDate = d;
            LinkedHashMap<Integer, Vital> vitalCollectionForDate = vitalsByDate.get(d);
            android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            View rowView = inflater.inflate(R.layout.vital_history_row, null);
            params.bottomMargin = 10;
            TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);

            TextView txtTime = (TextView) rowView.findViewById(R.id.txtTime);
            txtDate.setTypeface(regularFont);
            if (presentDate != null) {
                Calendar calendarObj = Calendar.getInstance();
                SimpleDateFormat requiredDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat requiredTimeFormat = new SimpleDateFormat("hh:mm a");
                try {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");

                    String now = dateFormat.format(cal.getTime());
                    Date todayWithZeroTime = parseFormat.parse(now);
                    // Whole days between now and the reading, truncated toward zero by long
                    // division: a reading from 36 hours ago gives 1, and one from 20 hours ago
                    // gives 0 and shows "today". Formatting and parsing the current time only
                    // drops its milliseconds, not its time of day.
                    long diffInDates = (todayWithZeroTime.getTime() - presentDate.getTime()) / (1000 * 60 * 60 * 24);

                    if (diffInDates != 0) {
                        txtDate.setText(diffInDates + " days ago");
                    } else {
                        txtDate.setText("today");
                    }
                    txtTime.setText(requiredDateFormat.format(presentDate) + " " + requiredTimeFormat.format(presentDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            TextView txtComment = (TextView) rowView.findViewById(R.id.txtComment);
            LinearLayout vitalsSubContainer = (LinearLayout) rowView.findViewById(R.id.lnrVitals);
            String comment = "";
            ArrayList<Integer> vitalCodes = new ArrayList<Integer>(vitalCollectionForDate.keySet());
            for (int i = 0; i < vitalCodes.size(); i++) {
                Vital vitalObj = vitalCollectionForDate.get(vitalCodes.get(i));
                // Looks up the measurement definition by the reading's vitalId; a reading with no
                // definition is skipped, adding no cell, data point or comment.
                VitalMeasurement vitalMeasurementObj = ((PatientVitalHistoryActivity) activity).vitalTypes.get(vitalObj.vitalId);
                if (vitalMeasurementObj != null) {
                    // The last reading in iteration order that carries a comment sets the row's
                    // comment.
                    comment = (vitalObj == null || vitalObj.comment == null) ? comment : vitalObj.comment;
                    View rowVitalValue = inflater.inflate(R.layout.vital_history_value, null);
                    android.widget.LinearLayout.LayoutParams vitalParams = new android.widget.LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
                    TextView vitalValue = (TextView) rowVitalValue.findViewById(R.id.txtVitalValue);
                    View viewVertical = rowVitalValue.findViewById(R.id.viewVerticalLine);
                    vitalValue.setTypeface(lightFont);
                    String vitalKey = vitalMeasurementObj.label;
                    float floatValue = vitalObj != null ? vitalObj.value : 0f;
                    // The measurement's height and bmi fields act as the lower and upper bounds of
                    // the normal range: they are cached as text under the label and used just
                    // below for colouring.
                    PatientVitalHistoryActivity.stringCache.put(vitalKey, "" + vitalMeasurementObj.height);
                    PatientVitalHistoryActivity.secondaryStringCache.put(vitalKey, "" + vitalMeasurementObj.bmi);
                    // The range check is inclusive: with bounds 60 and 100, a value of 100 gets
                    // the normal colour and 101 the abnormal one.
                    if (floatValue >= vitalMeasurementObj.height && floatValue <= vitalMeasurementObj.bmi) {
                        vitalValue.setTextColor(getResources().getColor(R.color.VitalNameColor));
                    } else {
                        vitalValue.setTextColor(getResources().getColor(R.color.AbnormalVitalValue));
                    }
                    // Whole values drop the decimal, so 72.0 shows as 72 while 98.6 stays 98.6.
                    if (floatValue % 1 == 0) {
                        vitalValue.setText("" + (int) (floatValue));
                    } else {
                        vitalValue.setText(String.valueOf(floatValue));
                    }
                    TextView vitalCode = (TextView) rowVitalValue.findViewById(R.id.txtVitalCode);
                    ImageView vitalImage = (ImageView) rowVitalValue.findViewById(R.id.imgPulse);
                    vitalCode.setTypeface(semiboldFont);

                    HashMap<String, HashMap<Date, Double>> vitalValuesByType = ((PatientVitalHistoryActivity) activity).vitalValuesByType;
                    // Going through the float's string keeps its short decimal form, so 98.6f is
                    // stored as 98.6 rather than the wider binary value a direct widening would
                    // give.
                    Double dataPointValue = Double.parseDouble(String.valueOf(floatValue));
                    HashMap<Date, Double> dataPointsForVital = null;
                    // One map per label holds values by reading date; a second reading with the
                    // same label on the same date replaces the first.
                    if (vitalValuesByType.containsKey(vitalKey)) {
                        dataPointsForVital = vitalValuesByType.get(vitalKey);
                    } else {
                        dataPointsForVital = new HashMap<Date, Double>();
                    }
                    dataPointsForVital.put(d, dataPointValue);
                    vitalValuesByType.put(vitalKey, dataPointsForVital);

                    // For the pulse label an image is shown in place of the unit text.
                    if (vitalKey.equals("PLS")) {
                        vitalCode.setVisibility(View.GONE);
                        vitalImage.setVisibility(View.VISIBLE);
                    } else {
                        vitalCode.setText(vitalMeasurementObj.unit.toUpperCase());
                        vitalCode.setVisibility(View.VISIBLE);
                        vitalImage.setVisibility(View.GONE);
                    }
                    // The vertical divider is hidden on the cell at the final index of this date's
                    // readings.
                    if (i == vitalCollectionForDate.size() - 1) {
                        viewVertical.setVisibility(View.GONE);
                    }
                    TextView txtVitalComment = (TextView) rowVitalValue.findViewById(R.id.txtVitalUnit);
                    txtVitalComment.setTypeface(lightFont);
                    txtVitalComment.setText(vitalMeasurementObj.comment);
                    rowVitalValue.setLayoutParams(vitalParams);
                    vitalsSubContainer.addView(rowVitalValue);
                }
            }
            // The row comment is hidden when none of the date's readings had one.
            if (comment.equals("")) {
                txtComment.setVisibility(View.GONE);
            } else {
                txtComment.setText(comment);
                txtComment.setVisibility(View.VISIBLE);
            }
            vitalsContainer.addView(rowView, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for onActivityCreated, which inflates every row and cell with it. It relies on the
        // container found here, and the fragment lifecycle calls this method first.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_vitals, container, false);
        vitalsContainer = (LinearLayout) view.findViewById(R.id.lnrVitalsContainer);

        return view;
    }

}
