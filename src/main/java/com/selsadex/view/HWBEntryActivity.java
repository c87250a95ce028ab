/*
 * Builds a data-entry screen where a user records one group of vitals for a patient, with a date
 * and time, by dragging meter controls. In onCreate the group's measurement types are loaded from
 * the database. Horizontal or vertical meters are then built, chosen by a display code looked up
 * from the first type or by the group name. Each meter writes its reading into a matching value
 * label; the labels sit in vitalValuesContainer in the same order as vitalTypes. On save, that
 * shared order turns every label into a Vital row with a new negative id. The rows are passed to
 * the patient's vital store, and the result is returned to the caller.
 */
package com.selsadex.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.R;
import com.selsadex.controller.AppPreferences;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Vital;
import com.selsadex.model.VitalMeasurement;
import com.selsadex.model.VitalsModel;
import com.selsadex.model.custom.views.CustomScrollView;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.HorizontalMeterView;
import com.selsadex.model.custom.views.VerticalMeterView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Handles the back icon through View.OnClickListener; the other buttons get anonymous listeners
 * registered in onCreate.
 */
public class HWBEntryActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Fetched in onCreate from the application context.
     */
    private AppPreferences vitalController;
    /**
     * Loaded in onCreate for the group id. Index i here must match child i of
     * vitalValuesContainer, because the BMI update and the save loop both read the two lists by
     * the same index.
     */
    ArrayList<VitalMeasurement> vitalTypes;
    private LinearLayout trackersContainer;
    /**
     * Holds one inflated value view per entry of vitalTypes, added in list order. Each view's
     * value TextView carries a tag map with "vitalId" and "vitalCode".
     */
    LinearLayout vitalValuesContainer;
    private LayoutInflater layoutInflater;
    Context appContext;
    private Button saveButton;
    /**
     * Kept as d/M/yyyy text by updateDate; both time listeners parse it to tell whether the chosen
     * day is today.
     */
    private String selectedDate;
    Button dateButton;
    Button timeButton;
    EditText commentField;
    private Typeface typeface;
    private ImageButton backButton;
    private ImageButton rightIconButton;
    private CustomizableTextView monthYearText;
    /**
     * Collects the Vital rows built by the save button before they are handed to vitalStore in one
     * call.
     */
    ArrayList<Vital> pendingVitals;
    private CustomScrollView verticalScrollView;
    /**
     * Taken from the launching intent's "groupId" extra. It selects which measurement types are
     * loaded and is stamped on each saved Vital.
     */
    int groupId;
    /**
     * Dialog ids served by onCreateDialog, each returning a picker that validates against the
     * moment the dialog was created.
     */
    private static final int ID_DATE_PICKER = 0;
    private static final int ID_TIME_PICKER = 1;
    /**
     * Filled only when the date button is tapped and holds a date, parsed from that text with the
     * month shifted to the picker's zero-based form.
     */
    int pickerDay;
    int pickerMonth;
    int pickerYear;
    /**
     * Hour of day (0–23) and minute parsed back from the time button's 12-hour text before the
     * time picker opens.
     */
    int selectedHour;
    int selectedMinute;
    /**
     * Time-of-day cutoff, in 24-hour form, set in onCreate and refreshed only when the time button
     * text is empty. timeSetListener rejects later times on today's date, and dateSetListener
     * reuses these values to reset the time display.
     */
    int nowHour;
    int nowMinute;
    MetropolisDatabase databaseHelper;
    /**
     * Patient the entries belong to, read from the "patientId" extra. It is used both to fetch the
     * vital store and on every saved row.
     */
    long patientId;
    VitalsModel vitalStore;
    private VitalsModel vitalStoreAlt;
    String groupName = "";
    /**
     * Today's date captured in onCreate, with the month zero-based as Calendar gives it.
     * dateSetListener refuses any pick after this day.
     */
    int maxDay;
    int maxMonth;
    int maxYear;

    /**
     * Returns the body mass index as text with at most one decimal. Height is taken in centimetres
     * and weight in the unit the meter uses. For example, 170 and 65 give 1.7 m, then 65 / 2.89 ≈
     * 22.49, formatted "22.5". The US symbols keep the decimal point a dot, so Float.parseFloat in
     * the meter listener can read the result back.
     */
    private static String calculateBmi(float height, float weight) {

        // A zero in either input returns "0" before the division, so a zero height cannot produce
        // an infinite or NaN value.
        if (height == 0 || weight == 0) {
            return "0";
        }
        float heightInMetres = height / 100;
        float bmi = weight / (heightInMetres * heightInMetres);

        // The pattern "0.#" drops a trailing zero, so 22.0 prints as "22" and 22.46 prints as
        // "22.5".
        DecimalFormat myFormatter = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.US));
        myFormatter.setMaximumFractionDigits(1);
        myFormatter.applyPattern("0.#");

        Logger.debug("TAG", "BMI, weight = " + weight);
        Logger.debug("TAG", "BMI, height = " + heightInMetres);
        Logger.debug("TAG", "BMI, BMI = " + bmi);
        return myFormatter.format(bmi);
    }

    /**
     * For each measurement type, inflates a value view and, unless the type's unit text is "BMI",
     * a horizontal meter bound to it. A BMI entry gets only a value label, which is recomputed
     * whenever the height or weight meter moves.
     */
    private void buildHorizontalTrackers() {
        for (int i = 0; i < vitalTypes.size(); i++) {
            final VitalMeasurement measurementType = vitalTypes.get(i);
            // Every type adds exactly one child to vitalValuesContainer, including the BMI one,
            // which keeps child positions aligned with vitalTypes.
            View vitalValue = layoutInflater.inflate(R.layout.vital_entry_value, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            vitalValue.setLayoutParams(layoutParams);
            TextView vitalNameField = (TextView) vitalValue.findViewById(R.id.txtVitalName);
            vitalNameField.setTextAppearance(appContext, R.style.TextView_Header_20_Blue);
            final TextView vitalMeasuredField = (TextView) vitalValue.findViewById(R.id.txtVitalValue);
            vitalMeasuredField.setTextAppearance(appContext, R.style.TextView_Header_32_Blue);
            TextView vitalUnitField = (TextView) vitalValue.findViewById(R.id.txtVitalUnit);
            vitalUnitField.setTextAppearance(appContext, R.style.TextView_Header_20_Blue);
            // The label text comes from unit and the unit text from comment. The same unit value
            // decides whether a meter is built, while label supplies the code stored in the tag.
            vitalNameField.setText(measurementType.unit);
            vitalUnitField.setText(measurementType.comment);
            String vitalCode = measurementType.label;
            // The tag map lets the BMI listener and the save loop find a value label's id and code
            // without another lookup in vitalTypes.
            HashMap<String, String> tagMap = new HashMap<String, String>();
            tagMap.put("vitalId", measurementType.systolic + "");
            tagMap.put("vitalCode", vitalCode);
            vitalMeasuredField.setTag(tagMap);
            vitalValuesContainer.addView(vitalValue);
            if (!measurementType.unit.equalsIgnoreCase("BMI")) {
                View tracker = layoutInflater.inflate(R.layout.horizontal_tracker, null);
                HorizontalMeterView trackerView = (HorizontalMeterView) tracker.findViewById(R.id.hmvTracker);
                trackerView.setTag(measurementType.label);
                TextView trackerNameField = (TextView) tracker.findViewById(R.id.txtTrackerName);
                trackerNameField.setText(measurementType.unit);
                trackerView.setMinReading(measurementType.minValue);
                trackerView.setMaxReading(measurementType.maxValue);
                // The meter's scale takes its step from weight and its normal band from height
                // (lower) and bmi (upper); the meter compares readings against this band and
                // reports the result as the normal flag.
                trackerView.setSteps(measurementType.weight);
                trackerView.setMinNormalReading(measurementType.height);
                trackerView.setMaxNormalReading(measurementType.bmi);
                // Set up the meter and its ruler
                trackerView.spacingPx = AppUtils.dpToPx(trackerView.context, 10.0f);
                // sidePadding is static, so setting it to 0 changes it for every
                // HorizontalMeterView at once, not just this one.
                HorizontalMeterView.sidePadding = 0.0f;
                trackerView.valueFormat = new DecimalFormat("##0.0");
                trackerView.handler = new Handler();
                // The meter starts at its base zoom and may zoom in up to ten times that.
                trackerView.currentScale = trackerView.baseScale;
                trackerView.maxScale = trackerView.baseScale * 10.0f;
                trackerView.rulerView = trackerView.new RulerView(trackerView.context);
                trackerView.rulerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                // The ruler is given the meter's range, created, sized to fill the meter, and
                // added before the first invalidate and the refresh after the listener.
                HorizontalMeterView.RulerView.setRange(trackerView.rulerView, trackerView.rangeEnd, trackerView.rangeStart);
                trackerView.addView(trackerView.rulerView);
                trackerView.invalidate();
                trackersContainer.addView(tracker);
                // The label starts at the type's minimum so it always holds a number for
                // Float.parseFloat, both in the BMI update and on save.
                vitalMeasuredField.setText(measurementType.minValue + "");
                // Runs on every meter change: recolours and rewrites this type's label, then, for
                // the height or weight meter, recalculates the BMI label from the current height
                // and weight labels.
                trackerView.setHorizontalMeterViewListener(new HorizontalMeterView.HorizontalMeterListener() {

                    @Override
                    public void onValueChanged(HorizontalMeterView meter, double value, boolean normal) {
                        Logger.debug("TAG", "VALID, value = " + value);
                        Logger.debug("TAG", "VALID, normal = " + normal);
                        // Normal readings are shown in grey and readings outside the normal band
                        // in red.
                        if (normal) {
                            vitalMeasuredField.setTextColor(Color.parseColor("#5e5e5e"));
                        } else {
                            vitalMeasuredField.setTextColor(Color.RED);
                        }
                        vitalMeasuredField.setText(String.valueOf(value));

                        // The meter's tag is the type's label, set above, so only the height and
                        // weight meters take part in the BMI update.
                        if (meter.getTag().equals("HGT") || meter.getTag().equals("WGT")) {
                            // Scans all value labels because height, weight and BMI may sit at any
                            // position. Each label's code comes from its tag map.
                            int counter = vitalValuesContainer.getChildCount();
                            float valFromHeight = 0;
                            float valFromWeight = 0;
                            float valFromMinNorm = 0;
                            float valFromMaxNorm = 0;
                            TextView bmiValueField = null;
                            for (int j = 0; j < counter; j++) {
                                View vitalContainer = vitalValuesContainer.getChildAt(j);
                                TextView vitalMeasuredField = (TextView) vitalContainer.findViewById(R.id.txtVitalValue);
                                HashMap<String, String> tagData = (HashMap<String, String>) vitalMeasuredField.getTag();
                                String vCode = tagData.get("vitalCode");
                                if (vCode.equals("HGT")) {
                                    valFromHeight = Float.parseFloat(vitalMeasuredField.getText().toString());
                                }
                                if (vCode.equals("WGT")) {
                                    valFromWeight = Float.parseFloat(vitalMeasuredField.getText().toString());
                                }
                                // Position j in the container is also position j in vitalTypes, so
                                // the BMI type's normal band is read from the same index.
                                if (vCode.equals("BMI")) {
                                    VitalMeasurement measurementType = vitalTypes.get(j);
                                    valFromMinNorm = measurementType.height;
                                    valFromMaxNorm = measurementType.bmi;
                                    bmiValueField = vitalMeasuredField;
                                }
                            }
                            // The formatted text is parsed back to a float. With height 170 and
                            // weight 65 this gives 22.5, which is then checked against the band
                            // taken from the BMI type's height and bmi fields.
                            float bmi = Float.parseFloat(calculateBmi(valFromHeight, valFromWeight));
                            if (bmi >= valFromMinNorm && bmi <= valFromMaxNorm) {
                                bmiValueField.setTextColor(Color.parseColor("#5e5e5e"));
                            } else {
                                bmiValueField.setTextColor(Color.RED);
                            }
                            bmiValueField.setText(String.valueOf(bmi));
                        }

                    }
                });
                // Draws the ruler once the listener is attached.
                HorizontalMeterView.RulerView.refresh(trackerView.rulerView);
            }
        }
    }

    /**
     * Writes a 12-hour time with seconds to the time button. The hour and minute come from the
     * arguments; the seconds are always read from the current clock. For example, (14, 5) at
     * second 7 gives "2:05:07 PM".
     */
    private void updateTime(int hours, int mins) {

        String timeSet = "";
        // Hours 13–23 lose 12 and become PM, 0 becomes 12 AM, 12 stays 12 PM, and 1–11 stay AM.
        if (hours > 12) {
            hours -= 12;
            timeSet = "PM";
        } else if (hours == 0) {
            hours += 12;
            timeSet = "AM";
        } else if (hours == 12) {
            timeSet = "PM";
        } else {
            timeSet = "AM";
        }
        String minutes;
        if (mins < 10) {
            minutes = "0" + mins;
        } else {
            minutes = String.valueOf(mins);
        }
        // Minutes and seconds are zero-padded to two digits; the hour is not padded, so 9 shows as
        // "9".
        int nowSeconds = Calendar.getInstance().get(Calendar.SECOND);
        String secSet = String.valueOf(nowSeconds);
        if (nowSeconds < 10) {
            secSet = "0" + secSet;
        }
        // Append in a StringBuilder
        String aTime = new StringBuilder().append(hours).append(':')
                .append(minutes).append(':').append(secSet).append(" ").append(timeSet).toString();

        // The time button parser later splits this text on ':' and checks the AM/PM suffix, so the
        // format must stay in step with it.
        timeButton.setText(aTime);
    }

    /**
     * Stores and shows a date as day/month/year without padding. The month argument is zero-based
     * as from Calendar, so month index 0 is written as 1 and day 5 stays "5".
     */
    private void updateDate(int cyear, int cmonth, int cday) {

        String dateSet = new StringBuilder().append(cday).append('/')
                .append((cmonth + 1)).append('/').append(cyear)
                .toString();

        // selectedDate and the button text stay equal; the save button and the date button parse
        // the button text, and the time listeners parse selectedDate.
        selectedDate = dateSet;
        dateButton.setText(selectedDate);
    }

    /**
     * Used by the date button's picker. It accepts only dates up to the day captured in maxYear,
     * maxMonth and maxDay, comparing year, then month, then day.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {


        @Override
        public void onDateSet(DatePicker view, int cyear, int cmonth,
                              int cday) {

            // An earlier year or month passes without looking at the day: in the current year, any
            // day of an earlier month is accepted.
            boolean invalid = false;
            // Dates after today are rejected
            if (cyear > maxYear) {
                invalid = true;
            } else if (cyear == maxYear) {
                if (cmonth > maxMonth) {
                    invalid = true;
                } else if (cmonth == maxMonth) {
                    if (cday > maxDay) {
                        invalid = true;
                    }
                }
            }
            // A rejected date leaves both the button text and selectedDate unchanged.
            if (invalid) {
                Toast.makeText(appContext, "Please select a valid date", Toast.LENGTH_LONG).show();
            } else {
                // An accepted date also resets the time to the stored nowHour and nowMinute, so
                // the time shown always belongs to the date just picked.
                updateDate(cyear, cmonth, cday);
                updateTime(nowHour, nowMinute);
            }
        }


    };
    /**
     * Used by the time button's picker. A time is checked only when selectedDate is today's date;
     * any time of an earlier day is accepted.
     */
    TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int cHour, int cMinute) {

            boolean invalid = false;
            // Both dates are formatted with the same pattern, so the comparison matches on the
            // calendar day and ignores the time of day.
            final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            Date selectedDate = parseDate(HWBEntryActivity.this.selectedDate, "dd/MM/yyyy");
            Date currentDate = Calendar.getInstance().getTime();
            // With today selected and the cutoff at 10:30, 11:00 and 10:45 are rejected while
            // 10:30 and 9:59 are accepted.
            if (format.format(selectedDate).equals(format.format(currentDate))) {
                if (cHour > nowHour) {
                    invalid = true;
                } else if (cHour == nowHour && cMinute > nowMinute) {
                    invalid = true;
                }
            }
            // An accepted time is passed in 24-hour form; updateTime converts it to the 12-hour
            // text.
            if (invalid) {
                Toast.makeText(appContext, "Please select a valid time", Toast.LENGTH_LONG).show();
            } else {
                updateTime(cHour, cMinute);
            }


        }
    };

    /**
     * Parses text with the given pattern in the default locale. It returns null when the text does
     * not match; the ParseException is only printed.
     */
    private static Date parseDate(String dateString, String format) {
        Date date = null;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            date = formatter.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Builds a single vertical_tracker view holding a header row and a row of vertical meters, one
     * column per measurement type. Each column also adds a value label to vitalValuesContainer,
     * keeping the same index order as vitalTypes.
     */
    private void buildVerticalTrackers() {
        // Everything built in the loop goes into this one inflated view, which is added to
        // trackersContainer only after the last type.
        View tracker = layoutInflater.inflate(R.layout.vertical_tracker, null);
        LinearLayout headerContainer = (LinearLayout) tracker.findViewById(R.id.lnrHeader);
        LinearLayout trackerCont = (LinearLayout) tracker.findViewById(R.id.lnrTrackersContainer);
        for (int i = 0; i < vitalTypes.size(); i++) {
            final VitalMeasurement measurementType = vitalTypes.get(i);
            View vitalValue = layoutInflater.inflate(R.layout.vital_entry_value, null);
            vitalValue.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            TextView vitalNameField = (TextView) vitalValue.findViewById(R.id.txtVitalName);
            vitalNameField.setTextAppearance(appContext, R.style.TextView_Header_20_Blue);
            final TextView vitalMeasuredField = (TextView) vitalValue.findViewById(R.id.txtVitalValue);
            vitalMeasuredField.setTextAppearance(appContext, R.style.TextView_Header_32_Blue);
            TextView vitalUnitField = (TextView) vitalValue.findViewById(R.id.txtVitalUnit);
            vitalUnitField.setTextAppearance(appContext, R.style.TextView_Header_20_Blue);
            // Same value-label setup and tag map as the horizontal builder, so the save loop can
            // read either layout the same way.
            vitalNameField.setText(measurementType.unit);
            vitalUnitField.setText(measurementType.comment);
            String vitalCode = measurementType.label;
            HashMap<String, String> tagMap = new HashMap<String, String>();
            tagMap.put("vitalId", measurementType.systolic + "");
            tagMap.put("vitalCode", vitalCode);
            vitalMeasuredField.setTag(tagMap);
            vitalValuesContainer.addView(vitalValue);

            // The header text repeats the type's unit value above its meter; each header takes an
            // equal share of the row's width through its weight of 1.
            TextView headerText = new TextView(getApplicationContext());
            headerText.setText(measurementType.unit);
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
            headerText.setTextColor(getResources().getColor(R.color.txt_vital_color));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;
            layoutParams.leftMargin = AppUtils.dpToPx(getApplicationContext(), 5);
            headerText.setLayoutParams(layoutParams);
            headerText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            headerContainer.addView(headerText);

            // Meters are created in code here, not inflated, and every field they need for drawing
            // is set by hand before the ruler is added.
            VerticalMeterView trackerEntity = new VerticalMeterView(HWBEntryActivity.this.getApplicationContext());
            trackerEntity.setMinReading(measurementType.minValue);
            trackerEntity.setMaxReading(measurementType.maxValue);
            trackerEntity.setSteps(measurementType.weight);
            trackerEntity.setMinNormalReading(measurementType.height);
            trackerEntity.setMaxNormalReading(measurementType.bmi);
            // Set up the meter, its ruler and the touch handling shared with the scroll view
            trackerEntity.scrollView = verticalScrollView;
            // Sizes come from the screen width. For example, at 1080 px wide with a 10 dp side
            // padding of 30 px, each segment is (1080 − 30) / 4 = 262 px.
            trackerEntity.screenWidth = trackerEntity.context.getResources().getDisplayMetrics().widthPixels;
            trackerEntity.spacingPx = AppUtils.dpToPx(trackerEntity.context, 10.0f);
            trackerEntity.baseScale = 1.0f;
            // sidePadding is static, so every VerticalMeterView shares this value.
            VerticalMeterView.sidePadding = AppUtils.dpToPx(trackerEntity.context, 10.0f);
            trackerEntity.valueFormat = new DecimalFormat("##0.0");
            trackerEntity.handler = new Handler();
            trackerEntity.meterHeight = AppUtils.dpToPx(trackerEntity.context, 220.0f);
            trackerEntity.segmentWidth = (int) ((trackerEntity.screenWidth - VerticalMeterView.sidePadding) / 4.0f);
            trackerEntity.currentScale = trackerEntity.baseScale;
            // Zoom starts at 1 and may grow up to 5 times.
            trackerEntity.maxScale = trackerEntity.baseScale * 5.0f;
            trackerEntity.rulerView = trackerEntity.new RulerView(trackerEntity.context);
            // setOnTouchListener replaces any earlier listener, so after the loop the shared
            // scroll view's touch listener belongs to the last meter built.
            trackerEntity.scrollView.setOnTouchListener(new VerticalMeterView.ScrollTouchListener(trackerEntity));
            trackerEntity.rulerView.setOnTouchListener(new VerticalMeterView.RulerTouchListener(trackerEntity));
            trackerEntity.rulerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            VerticalMeterView.RulerView.setRange(trackerEntity.rulerView, trackerEntity.rangeEnd, trackerEntity.rangeStart);
            trackerEntity.addView(trackerEntity.rulerView);
            trackerEntity.invalidate();
            trackerCont.addView(trackerEntity);
            // A 2 dp black divider is placed between columns, never after the last one.
            if (i < vitalTypes.size() - 1) {
                View view = new View(getApplicationContext());
                view.setBackgroundColor(Color.BLACK);
                LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(AppUtils.dpToPx(getApplicationContext(), 2), LinearLayout.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(linearLayout);
                trackerCont.addView(view);
            }
            // Starts each label at the type's minimum so the save loop always finds a parsable
            // number.
            vitalMeasuredField.setText(measurementType.minValue + "");
            // The meter reuses the header's layout params object, giving it the same weight,
            // margin and gravity as its header.
            trackerEntity.setLayoutParams(layoutParams);
            // Vertical meters only recolour and rewrite their own label; unlike the horizontal
            // builder, no BMI recalculation happens here.
            trackerEntity.setVerticalMeterViewListener(new VerticalMeterView.VerticalMeterListener() {

                @Override
                public void onValueChanged(double value, boolean normal) {
                    if (normal) {
                        vitalMeasuredField.setTextColor(Color.parseColor("#5e5e5e"));
                    } else {
                        vitalMeasuredField.setTextColor(Color.RED);
                    }
                    vitalMeasuredField.setText(String.valueOf(value));
                }
            });
            // Draws the ruler once its range, size and listener are set.
            VerticalMeterView.RulerView.refresh(trackerEntity.rulerView);
        }
        // Adding the whole tracker last puts all columns on screen together.
        trackersContainer.addView(tracker);
    }

    /**
     * Order matters: views are found before use, today's date and time are written before the
     * pickers can read them, and the intent extras and vitalTypes must be loaded before trackers
     * are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entry slides in from the right; cancelEntry plays the reverse slide-out.
        AppUtils.init();
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
        // Keeps the keyboard hidden when the screen opens, even though the comment field can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.vital_entry_screen);
        verticalScrollView = (CustomScrollView) findViewById(R.id.scrMain);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        appContext = getApplicationContext();
        vitalController = AppPreferences.getInstance(appContext);
        databaseHelper = MetropolisDatabase.getInstance(appContext);
        databaseHelper.getDatabase();
        pendingVitals = new ArrayList<Vital>();
        layoutInflater = getLayoutInflater();
        trackersContainer = (LinearLayout) findViewById(R.id.lnrTrackers);
        vitalValuesContainer = (LinearLayout) findViewById(R.id.lnrVitalsValueContainer);
        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setTypeface(typeface);
        dateButton = (Button) findViewById(R.id.edtDateBox);
        timeButton = (Button) findViewById(R.id.edtTimeBox);
        commentField = (EditText) findViewById(R.id.edtComment);
        backButton = (ImageButton) findViewById(R.id.imgBack);
        rightIconButton = (ImageButton) findViewById(R.id.imgRightIcon);
        monthYearText = (CustomizableTextView) findViewById(R.id.txtMonthAndYear);
        backButton.setImageResource(R.drawable.arrow);
        backButton.setOnClickListener(this);
        rightIconButton.setVisibility(View.GONE);
        commentField.setFocusableInTouchMode(true);

        // One Calendar reading supplies both today's date cutoff and the initial hour and minute,
        // so the first date and time shown match.
        final Calendar c = Calendar.getInstance();
        maxYear = c.get(Calendar.YEAR);
        maxMonth = c.get(Calendar.MONTH);
        maxDay = c.get(Calendar.DAY_OF_MONTH);
        updateDate(maxYear, maxMonth, maxDay);
        nowHour = c.get(Calendar.HOUR_OF_DAY);
        nowMinute = c.get(Calendar.MINUTE);
        updateTime(nowHour, nowMinute);

        // Turns every value label into a Vital, stamps each with the chosen date and time, gives
        // each a new negative id, saves them through vitalStore, and closes the screen with
        // entryAdded set to true.
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The number of labels decides how many rows are written; each position i also
                // indexes vitalTypes.
                int childCount = vitalValuesContainer.getChildCount();

                // Stays empty if the date text fails to parse, because the assignment below comes
                // after the parse.
                String formattedDateTime = "";
                try {

                    String dateString = dateButton.getText().toString();
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    // The text "Select Date" is replaced by today's date and the text "Select
                    // Time" by the current clock time, so a placeholder still yields a full
                    // date-time.
                    if (dateString.length() > 0) {
                        if(dateString.equals("Select Date")) {
                            Date date = new Date();
                            dateString = dateFormat.format(c.getTime());
                        }
                        // The d/M/yyyy text is reformatted to "dd MMM, yyyy", and the time
                        // button's text is appended after a space, giving for example a
                        // day-month-year string followed by " 2:05:07 PM".
                        Date date = dateFormat.parse(dateString);
                        formattedDateTime = new SimpleDateFormat("dd MMM, yyyy").format(date);
                        String timeString = timeButton.getText().toString();
                        if(timeString.equals("Select Time")) {
                            timeString = new SimpleDateFormat("hh:mm:ss a").format(c.getTime());
                        }
                        Logger.debug("TAG", "VITAL DATE, time = " + timeString);
                        formattedDateTime += " " + timeString;
                        Logger.debug("TAG", "VITAL DATE, formattedDateString = " + formattedDateTime);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Every row shares the same patient, group, comment and date-time string; only the
                // id, code, value and type differ between positions.
                for (int i = 0; i < childCount; i++) {
                    VitalMeasurement vitalType = vitalTypes.get(i);
                    View vitalContainer = vitalValuesContainer.getChildAt(i);
                    TextView vitalMeasuredField = (TextView) vitalContainer.findViewById(R.id.txtVitalValue);
                    HashMap<String, String> tagData = (HashMap<String, String>) vitalMeasuredField.getTag();
                    // The vitalId comes from the label's tag, which was filled from the type's
                    // systolic field when the views were built.
                    int vitalGroupId = Integer.parseInt(tagData.get("vitalId"));
                    Vital vitalEntity = new Vital();
                    vitalEntity.patientId = HWBEntryActivity.this.patientId;
                    vitalEntity.vitalId = vitalGroupId;
                    vitalEntity.vitalCode = vitalType.label;
                    vitalEntity.isDeleted = false;
                    vitalEntity.comment = commentField.getText().toString();
                    vitalEntity.groupId = HWBEntryActivity.this.groupId;
                    vitalEntity.updatedDate = formattedDateTime;

                    // The label text is always a number here, because each label starts at the
                    // type's minimum and later holds a meter or BMI value.
                    vitalEntity.value = Float.parseFloat(vitalMeasuredField.getText().toString());
                    // The stored vital type is the code looked up from the type's pulse field.
                    vitalEntity.vitalType = databaseHelper.getMlovCode(vitalType.pulse + "");
                    // The id counter lives on the application object, so it carries on across
                    // saves and screens for as long as the process lives.
                    CoreSystemContext dataContext = (CoreSystemContext) appContext;
                    dataContext.databaseHelper = MetropolisDatabase.getInstance(dataContext);
                    dataContext.databaseHelper.getDatabase();
                    // Next free negative id, seeded once from the lowest stored one
                    if (dataContext.cachedInteger == null) {
                        // Queries the lowest stored negative id once per process; later rows count
                        // down from the cached value without another query.
                        Cursor dbCursor = dataContext.databaseHelper.getDatabase().rawQuery("select MIN(patient_vital_id) from PatientVital where patient_vital_id < 0", null);
                        Integer maxId = 0;
                        if (dbCursor.moveToFirst()) {
                            maxId = dbCursor.getInt(0);
                        }
                        dbCursor.close();
                        dataContext.cachedInteger = maxId;
                    }
                    // Decrements first and then assigns, so with a lowest stored id of −5 the rows
                    // get −6, −7 and so on, each one free.
                    vitalEntity.patientVitalId = dataContext.cachedInteger -= 1;
                    // Rows collect in pendingVitals, which is created once in onCreate, and the
                    // whole list is passed to saveVitals in one call.
                    pendingVitals.add(vitalEntity);
                }
                vitalStore.saveVitals(pendingVitals);
                // The caller is told through the "entryAdded" extra that rows were added;
                // cancelEntry sends false with the same result code.
                Intent intent = new Intent();
                intent.putExtra("entryAdded", true);
                setResult(RESULT_OK, intent);
                finish();
                // The toast uses the application context, so it is still shown after finish()
                // closes the activity.
                Toast.makeText(appContext, groupName + " added successfully", Toast.LENGTH_LONG).show();
            }
        });

        // Opens a date picker preset to the date shown on the button, split on '/' with the month
        // made zero-based for the picker. The first branch presets today and also refreshes the
        // stored cutoff.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                if (dateButton.getText().toString().equals(null) || dateButton.getText().toString().equals("")) {
                    maxYear = c.get(Calendar.YEAR);
                    maxMonth = c.get(Calendar.MONTH);
                    maxDay = c.get(Calendar.DAY_OF_MONTH);
                    new DatePickerDialog(HWBEntryActivity.this, dateSetListener, maxYear, maxMonth, maxDay).show();
                } else {
                    String dateString = dateButton.getText().toString();
                    StringTokenizer tokens = new StringTokenizer(dateString,"/");
                    pickerDay =  Integer.parseInt(tokens.nextToken());
                    // Text written by updateDate holds a one-based month, so 3 becomes 2 for
                    // DatePickerDialog.
                    pickerMonth =  Integer.parseInt(tokens.nextToken()) - 1;
                    pickerYear =  Integer.parseInt(tokens.nextToken());
                    new DatePickerDialog(HWBEntryActivity.this, dateSetListener, pickerYear, pickerMonth, pickerDay).show();
                }
            }
        });

        // Opens a 12-hour time picker preset to the time on the button; its result goes to
        // timeSetListener, which checks it against nowHour and nowMinute.
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get current time and date
                final Calendar c = Calendar.getInstance();
                if (timeButton.getText().toString().equals(null) || timeButton.getText().toString().equals("")) {
                    nowHour = c.get(Calendar.HOUR_OF_DAY);
                    nowMinute = c.get(Calendar.MINUTE);
                    new TimePickerDialog(HWBEntryActivity.this, timeSetListener, nowHour, nowMinute, false).show();
                } else {
                    // The text has the form "h:mm:ss AM". Only the first two tokens are read, and
                    // the seconds token and suffix are left in the tokenizer.
                    String timeString = timeButton.getText().toString();
                    StringTokenizer tokens = new StringTokenizer(timeString,":");
                    selectedHour =  Integer.parseInt(tokens.nextToken());
                    selectedMinute =  Integer.parseInt(tokens.nextToken());
                    // The button shows a 12-hour time, the picker expects the hour of day
                    if (timeString.endsWith("PM") && selectedHour < 12) {
                        selectedHour += 12;
                    } else if (timeString.endsWith("AM") && selectedHour == 12) {
                        selectedHour = 0;
                    }
                    // For example, "2:05:07 PM" opens at 14:05 and "12:30:00 AM" opens at 0:30.
                    new TimePickerDialog(HWBEntryActivity.this, timeSetListener, selectedHour, selectedMinute, false).show();
                }
            }
        });


        // The extras must include groupId, groupName and patientId; they set the button label, the
        // title and the measurement types to load.
        Bundle bundle = getIntent().getExtras();
        groupId = bundle.getInt("groupId");
        groupName = bundle.getString("groupName");
        saveButton.setText("Add " + groupName);
        patientId = bundle.getLong("patientId");
        vitalTypes = databaseHelper.getVitalGroupItems(groupId);
        monthYearText.setText(groupName);
        // The display code comes from the first type's diastolic field, so the group must hold at
        // least one measurement type.
        int measureTypeId = vitalTypes.get(0).diastolic;
        MetropolisDatabase database = MetropolisDatabase.getInstance(getApplicationContext());
        database.getDatabase();
        String displayType = database.getMlovCode(String.valueOf(measureTypeId));
        // "HOR", or a group named "Body Basics" whatever its code, gives horizontal meters with
        // the BMI update; "VER" gives vertical meters. Any other code builds no meters, but the
        // value labels then stay empty.
        if (displayType.equals("HOR") || groupName.equalsIgnoreCase("Body Basics")) {
            buildHorizontalTrackers();
        } else if (displayType.equals("VER")) {
            buildVerticalTrackers();
        }
        // The store is fetched after the trackers exist; the save button uses vitalStore for the
        // write.
        vitalStore = ((CoreSystemContext) appContext).getPatientVitals(appContext, patientId);
        vitalStoreAlt = ((CoreSystemContext) appContext).getPatientVitals(appContext, patientId);
    }

    /**
     * Builds dialogs by id for showDialog. Each picker fixes its "now" when the dialog is created
     * and validates picks against that moment, not against the fields the button pickers use.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_DATE_PICKER:
                // The date cutoff is captured here once, when the dialog is built.
                final Calendar c = Calendar.getInstance();
                final int year = c.get(Calendar.YEAR);
                final int month = c.get(Calendar.MONTH);
                final int day = c.get(Calendar.DAY_OF_MONTH);

                return new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int selectedYear,
                                                  int monthOfYear, int dayOfMonth) {
                                boolean invalid = false;
                                Calendar.getInstance();
                                // Same year, month, day comparison as dateSetListener, but
                                // measured against the values captured above.
                                if (selectedYear > year) {
                                    invalid = true;
                                } else if (selectedYear == year) {
                                    if (monthOfYear > month) {
                                        invalid = true;
                                    } else if (monthOfYear == month) {
                                        if (dayOfMonth > day) {
                                            invalid = true;
                                        }
                                    }
                                }
                                // On a rejected pick, the picker is moved back to the date shown
                                // on the button, converting its one-based month back to
                                // zero-based.
                                if (invalid) {
                                    Toast.makeText(appContext, "Please select a valid date", Toast.LENGTH_LONG).show();
                                    String dateText = dateButton.getText().toString();
                                    String[] dateTokens = dateText.split("/");
                                    int dd = Integer.parseInt(dateTokens[0]);
                                    int mm = Integer.parseInt(dateTokens[1]);
                                    int yyyy = Integer.parseInt(dateTokens[2]);
                                    view.updateDate(yyyy, mm - 1, dd);
                                } else {
                                    updateDate(selectedYear, monthOfYear, dayOfMonth);
                                }

                            }
                        }, year, month, day);
            // The ID_DATE_PICKER case returns, so control never falls through to the time picker.
            case ID_TIME_PICKER:
                final Calendar calendar = Calendar.getInstance();
                final int hour = calendar.get(Calendar.HOUR_OF_DAY);
                final int minutes = calendar.get(Calendar.MINUTE);

                return new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {

                                boolean invalid = false;
                                final SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                                Date selectedDate = parseDate(HWBEntryActivity.this.selectedDate, "dd/MM/yyyy");
                                Date currentDate = Calendar.getInstance().getTime();
                                // Times are checked only when selectedDate is today, matching
                                // timeSetListener but with the hour and minute captured at
                                // creation.
                                if (format.format(selectedDate).equals(format.format(currentDate))) {
                                    if (hourOfDay > hour) {
                                        invalid = true;
                                    } else if (hourOfDay == hour && minute > minutes) {
                                        invalid = true;
                                    }
                                }
                                if (invalid) {
                                    Toast.makeText(appContext, "Please select a valid time", Toast.LENGTH_LONG).show();
                                    // The picker is reset using the hour exactly as shown on the
                                    // 12-hour button text and the minute that follows it.
                                    String timeText = timeButton.getText().toString();
                                    String[] timeTokens = timeText.split(":");
                                    int hh = Integer.parseInt(timeTokens[0]);
                                    int mm = Integer.parseInt(timeTokens[1]);
                                    // The picker is reset without calling updateTime, so the
                                    // button keeps its earlier time.
                                    view.setCurrentHour(hh);
                                    view.setCurrentMinute(mm);
                                } else {
                                    updateTime(hourOfDay, minute);
                                }
                            }
                        }, hour, minutes, false);


        }
        // Any other id gets no dialog.
        return null;
    }

    /**
     * The home button finishes without setting a result, unlike cancelEntry; the base class still
     * sees every item afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case (android.R.id.home):
                finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Reports entryAdded false under RESULT_OK, so the caller always gets RESULT_OK and must read
     * the extra to tell a save from a cancel.
     */
    private void cancelEntry() {
        Intent intent = new Intent();
        intent.putExtra("entryAdded", false);
        setResult(RESULT_OK, intent);
        finish();
        // Runs after finish() so the closing transition plays the slide-out instead of the default
        // animation.
        overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
    }

    /**
     * Sends the back key through cancelEntry, so it gives the same result and animation as the
     * back icon.
     */
    @Override
    public void onBackPressed() {
        cancelEntry();
    }

    /**
     * Only the back icon is registered with this listener, so any other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                cancelEntry();
                break;
        }
    }
}
