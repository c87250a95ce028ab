/*
 * Runs a booking form for a health package: the user picks a family member, a lab, a package, a
 * preferred date and a preferred time, then continues to an order preview. onCreate reads the
 * launching extras to choose a booking mode, which decides whether the lab or the package is fixed
 * in advance. It also decides whether the allowed hours come from the lab's stored working hours
 * (checkAvailability) or from fixed weekday and Sunday windows (applyVisitTimeWindow). Date and
 * time choices write shared selected* fields and the calendar, and validateTimeRange checks them
 * against the current window. The request button then checks every field in order before starting
 * OrderPreviewActivity with one bundle of the collected values.
 */
package com.selsadex.metropolis.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.NetworkChecker;
import com.selsadex.callback.ActionCallback;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.DatePickerFragment;
import com.selsadex.controller.TimePickerFragment;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.view.LabtestSearchActivity;
import com.selsadex.metropolis.view.OrderPreviewActivity;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.LocationItem;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.PatientRecord;
import com.selsadex.model.ValueRecord;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RequestHealthPackagesActivity extends BaseActivity implements View.OnClickListener, ActionCallback, StringCallback {
    private static final String TAG = RequestHealthPackagesActivity.class.getSimpleName();
    protected RelativeLayout mainContainer;
    protected LinearLayout labtestLocationLayout;
    protected LinearLayout healthPackageLayout;
    protected LinearLayout preferredDateLayout, preferredTimeLayout;
    protected LinearLayout selectLabLayout, emailLayout;
    protected LinearLayout fastingInstructionsLayout;
    protected DatePicker preferredDatePicker;
    protected TimePicker preferredTimePicker;
    protected EditText labSelectEdit, labLocationEdit, preferredDateEdit, preferredTimeEdit;
    protected EditText emailEdit, phoneEdit;
    protected Spinner familyMembersSpinner, healthPackageSpinner;
    protected Button requestButton;
    protected ImageView downArrowSelectLab, downArrowHealthPackage, dateTimeSelectImage;
    protected ImageView noteShowImage, noteHideImage;
    protected ProgressBar loadingProgress, smallLoadingProgress;
    protected RelativeLayout dateTimeLayout;
    protected View lineSelectLab, lineHealthPackage, linePreferredDate, linePreferredTime;
    protected View lineCity;
    /**
     * preferredDate holds the display form from setPreferredDate and preferredTime the 12-hour
     * form with seconds from setPreferredTime; a null or blank value blocks the request button.
     */
    String patientId, labName, locationId, preferredDate, preferredTime;
    /**
     * Set from a string resource when the request button finds a missing field; the branches that
     * only clear it make the button show timeValidationMessage in a dialog instead of a toast.
     */
    String errorMessage = "";
    ArrayList<PatientRegistration> familyMembers;
    int offsetPx = 0;
    FamilyMemberManager familyMemberManager;
    /**
     * Application context, used for the singletons, the network check and some toasts;
     * activityContext holds the activity itself and is the one given to the spinner adapters.
     */
    Context context;
    /**
     * Set only by validateTimeRange and cleared by resetTimeToNow, so choosing a new date always
     * requires a time to be picked and checked again.
     */
    public boolean timeSlotValid = false;
    /**
     * True when checkAvailability finds no working-hours row for selectedWeekday; it decides
     * whether the lab-closed dialog appears and how the request button reports a missing date or
     * time.
     */
    public boolean noSlotsForDay = false;
    String testPackageName, userName;
    String testPackageCode;
    String email, phoneNumber;
    String labLocation, mrn;
    int testPackageId;
    float price;
    /**
     * Read from the launching extras: true selects DIRECT_PACKAGE mode, and in that mode a lab
     * chosen later reloads the package list for the lab's city.
     */
    protected boolean isDirect;
    /**
     * Shown in a dialog when the chosen time falls outside the window or the lab is closed; it is
     * rebuilt each time the window is set.
     */
    String timeValidationMessage;
    PatientRecord selectedHealthPackage;
    private TextView fastingInstructionsText;
    private ScrollView scrollView;
    private int cityId;
    private String cityName;
    private Context activityContext;
    /**
     * Created by initDateTime, and only after that run do the date and time listeners that write
     * into it get attached; it also serves as the earliest date given to DatePickerFragment.
     */
    Calendar calendar;
    private ArrayList<LocationItem> locationItems = new ArrayList<>();
    ArrayList<PatientRecord> healthPackages = new ArrayList<>();
    /**
     * Holds LAB_SELECTED or DIRECT_PACKAGE from onCreate; initDateTime and the date handlers use
     * it to choose between stored working hours and the fixed visit windows.
     */
    int bookingMode;
    /**
     * The four window fields are written by applyVisitTimeWindow or checkAvailability and read by
     * validateTimeRange as the allowed start and end of the appointment.
     */
    private int windowStartHour = 0;
    private int windowStartMinute = 0;
    private int windowEndHour = 0;
    private int windowEndMinute = 0;
    /**
     * Uses the Monday = 1 … Sunday = 7 numbering produced in initDateTime and the date listener,
     * so 7 marks Sunday.
     */
    private int sundayWeekday = 7;
    /**
     * selectedMonth is 1-based (January = 1), while Calendar and DatePicker use 0-based months, so
     * every write from a picker adds one.
     */
    protected int selectedYear, selectedMonth, selectedDay;
    protected int selectedHour, selectedMinute, selectedWeekday;
    protected ApiClient configStore;
    protected MetropolisDatabase localDatabase;
    protected AppPreferences preferenceStore;
    protected LoginManager sessionStore;

    /**
     * Builds one "given family" name per record in list order, so spinner position i corresponds
     * to familyMembers index i.
     */
    private static ArrayList<String> extractMemberNames(final ArrayList<PatientRegistration> items) {
        ArrayList<String> memberNames = new ArrayList<>();

        for (final PatientRegistration record : items) {
            final String value = record.givenName + " " + record.familyName;

            if (value != null) {
                memberNames.add(value);
            }
        }

        return memberNames;
    }

    /**
     * Constants for the two booking flows; onCreate uses LAB_SELECTED when isDirect is false and
     * DIRECT_PACKAGE when it is true.
     */
    static final class BookingMode {
        public static final int LAB_SELECTED = 1;
        public static final int DIRECT_PACKAGE = 2;
        private static final int[] VALUES = {LAB_SELECTED, DIRECT_PACKAGE};

        protected BookingMode() {
        }
    }

    /**
     * Fills the four window fields from AppConstants, with one set for Sunday (weekday 7) and
     * another for every other day, then builds the validation message. The hour and minute are
     * joined as hour + ":" + minute without zero padding before AppUtils.formatTime, so a minute
     * of 0 is passed as ":0".
     */
    private void applyVisitTimeWindow(final int weekday) {
        if (weekday == sundayWeekday) {
            this.windowStartHour = AppConstants.sixValueB;
            this.windowStartMinute = AppConstants.thirtyValueB;
            this.windowEndHour = AppConstants.nineteenValueB;
            this.windowEndMinute = AppConstants.zeroValueB;
        } else {
            this.windowStartHour = AppConstants.sixValueA;
            this.windowStartMinute = AppConstants.thirtyValueA;
            this.windowEndHour = AppConstants.nineteenValueA;
            this.windowEndMinute = AppConstants.zeroValueA;
        }

        this.timeValidationMessage = this.getString(R.string.home_visit_appointment_time_validation_msg) + " " + AppUtils.formatTime(this.windowStartHour + ":" + this.windowStartMinute) + " to " + AppUtils.formatTime(this.windowEndHour + ":" + this.windowEndMinute);
    }

    /**
     * A disableSpinner value of 1 locks the package spinner and hides its arrow, which is used
     * when the list is empty or holds a single preset package; any other value unlocks it.
     */
    private void populateHealthPackages(ArrayList<PatientRecord> items, int disableSpinner) {
        if (disableSpinner == 1) {
            healthPackageSpinner.setClickable(false);
            healthPackageSpinner.setFocusable(false);
            healthPackageSpinner.setEnabled(false);
            healthPackageLayout.setEnabled(false);
            downArrowHealthPackage.setVisibility(View.GONE);
        } else {
            healthPackageSpinner.setClickable(true);
            healthPackageSpinner.setFocusable(true);
            healthPackageSpinner.setEnabled(true);
            healthPackageLayout.setEnabled(true);
            downArrowHealthPackage.setVisibility(View.VISIBLE);
        }

        // Sorts the given list in place, ascending by rating, which is the value later copied into
        // price. Since items is the same object as healthPackages, the spinner's positions stay
        // aligned with healthPackages indices in the selection listener.
        Collections.sort(items, new Comparator<PatientRecord>() {
            @Override
            public int compare(PatientRecord record1, PatientRecord record2) {
                return record1.rating.compareTo(record2.rating);
            }
        });

        // The adapter override only changes colour: an item at position 0 whose recordId is 0 is
        // drawn in the hint colour.
        final LabTestSpinnerAdapter<PatientRecord> adapter = new LabTestSpinnerAdapter<PatientRecord>(this.activityContext, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) (v.findViewById(R.id.txtStateCityName));

                // A placeholder entry at the top is shown in hint colour
                if (this.getItem(position).recordId == 0) {
                    if (position == 0) {
                        tv.setTextColor(RequestHealthPackagesActivity.this.getResources().getColor(R.color.default_hint_color));
                    }
                }

                return v;
            }
        };

        healthPackageSpinner.setAdapter(adapter);
    }

    /**
     * Sets the earliest bookable date, copies it into the selected* fields, sets up the inline
     * pickers and loads the allowed time window for that day. It is also used to reset the form
     * after a rejected date or time.
     */
    @SuppressLint("NewApi")
    final void initDateTime() {
        this.calendar = Calendar.getInstance();
        final int clockHour = calendar.get(Calendar.HOUR_OF_DAY);
        final int clockMinute = calendar.get(Calendar.MINUTE);

        // The earliest bookable day is one or two days after today, depending on the current hour
        // and minute compared with the booking cut-off time (AppConstants.eighteenValue and
        // zeroValueC). The calendar keeps the current clock time, and that time seeds the time
        // picker and resetTimeToNow.
        if (clockHour < AppConstants.eighteenValue) {
            this.calendar.add(Calendar.DATE, 1);
        } else if (clockMinute < AppConstants.zeroValueC) {
            this.calendar.add(Calendar.DATE, 1);
        } else {
            this.calendar.add(Calendar.DATE, 2);
        }

        // The selected hour and minute are the current clock time, because only the date was moved
        // forward.
        this.selectedYear = this.calendar.get(Calendar.YEAR);
        this.selectedMonth = this.calendar.get(Calendar.MONTH) + 1;
        this.selectedDay = this.calendar.get(Calendar.DATE);
        this.selectedHour = this.calendar.get(Calendar.HOUR_OF_DAY);
        this.selectedMinute = this.calendar.get(Calendar.MINUTE);
        this.selectedWeekday = this.calendar.get(Calendar.DAY_OF_WEEK);

        // Convert to Monday = 1 ... Sunday = 7
        if (this.selectedWeekday == 1) {
            this.selectedWeekday = 7;
        } else {
            this.selectedWeekday--;
        }

        // setMinDate exists only from API 11, so older devices get no lower bound on the inline
        // date picker.
        if (Build.VERSION.SDK_INT >= 11) {
            this.preferredDatePicker.setMinDate(this.calendar.getTimeInMillis());
        }

        // DatePicker.init takes a 0-based month, so the raw Calendar.MONTH is passed here rather
        // than selectedMonth.
        this.preferredDatePicker.init(this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DATE), dateChangeListener);
        this.preferredTimePicker.setOnTimeChangedListener(timeChangeListener);

        // The window source depends on the mode: stored lab working hours for LAB_SELECTED, fixed
        // weekday or Sunday hours for DIRECT_PACKAGE.
        if (this.bookingMode == BookingMode.LAB_SELECTED) {
            this.checkAvailability();
        } else {
            this.applyVisitTimeWindow(this.selectedWeekday);
        }
    }

    /**
     * Keeps the selected* fields and the calendar in step with the inline date picker. It
     * recomputes the weekday with the same shift as initDateTime, so Calendar's Sunday = 1 becomes
     * 7 and Monday = 2 becomes 1.
     */
    private DatePicker.OnDateChangedListener dateChangeListener = new DatePicker.OnDateChangedListener() {
        @Override
        public final void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedYear = year;
            selectedMonth = monthOfYear + 1;
            selectedDay = dayOfMonth;
            // calendar.set receives the raw 0-based monthOfYear, not the adjusted selectedMonth.
            calendar.set(selectedYear, monthOfYear, selectedDay);
            selectedWeekday = calendar.get(Calendar.DAY_OF_WEEK);

            if (selectedWeekday == 1) {
                selectedWeekday = 7;
            } else {
                selectedWeekday--;
            }
        }
    };

    /**
     * Copies the inline time picker's hour and minute into the selected fields and the calendar;
     * no range check happens until the panel is confirmed.
     */
    private TimePicker.OnTimeChangedListener timeChangeListener = new TimePicker.OnTimeChangedListener() {
        @Override
        public final void onTimeChanged(final TimePicker timePicker, final int hourOfDay, final int minute) {
            selectedHour = hourOfDay;
            selectedMinute = minute;
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
        }
    };

    /**
     * Replaces healthPackages with the non-deleted packages of the given city, ordered by name,
     * and then re-sorted by rating in populateHealthPackages. When none are found, it leaves the
     * name as a placeholder text with id 0 and locks the spinner.
     */
    private void loadPackagesForCity(final int cityId) {
        this.healthPackages.clear();
        final String query = "select * from TestPackage where is_deleted=0 AND city_id=" + cityId + " order by package_name asc";
        this.healthPackages = this.localDatabase.getTestPackages(query);

        // With an empty list the spinner's selection listener returns early, so the placeholder
        // name and id 0 set here stay in place.
        if (this.healthPackages.size() > 0) {
            this.populateHealthPackages(this.healthPackages, 0);
        } else {
            this.testPackageName = "No health packages available";
            this.testPackageId = 0;
            this.populateHealthPackages(this.healthPackages, 1);
        }
    }

    /**
     * Rebuilds the member spinner from familyMembers and selects the first entry, which fills the
     * contact fields through the selection listener.
     */
    private void populateFamilyMembers() {
        final LabTestSpinnerAdapter<String> adapter = new LabTestSpinnerAdapter<String>(this.activityContext, extractMemberNames(this.familyMembers));
        this.familyMembersSpinner.setAdapter(adapter);
        this.familyMembersSpinner.setSelection(0);
    }

    /**
     * Expects "d/M/yyyy" text built from the selected ints without padding; SimpleDateFormat's
     * default lenient parsing accepts single-digit day and month. The stored and shown value uses
     * "dd MMM, yyyy", so day 5 of month 3 shows as "05 Mar, …".
     */
    final void setPreferredDate(String date) {
        try {
            final SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
            Date parsedDate = null;

            try {
                parsedDate = inputFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final String displayDate = new SimpleDateFormat("dd MMM, yyyy").format(parsedDate);
            this.preferredDateEdit.setText(displayDate);
            this.preferredDate = displayDate;
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation before leaving; a yes comes back through onResult with the
     * dialogActionCancelProcess tag.
     */
    private void showCancelDialog() {
        final DialogHelper dialog = new DialogHelper();
        dialog.showConfirmDialog(this, this.getString(R.string.no), this.getString(R.string.yes),
                this.getString(R.string.CancelLabOrderMessage), AppConstants.dialogActionCancelProcess);
    }

    /**
     * Parses "H:m" text such as "9:5", shows "09:05 AM" in the field and stores "09:05:00 AM" in
     * preferredTime. The stored form is what the order preview receives after the date.
     */
    final void setPreferredTime(String time) {
        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            Date date = null;

            try {
                date = simpleDateFormat.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            final String tempTime = new SimpleDateFormat("hh:mm a").format(date);
            this.preferredTimeEdit.setText(tempTime);
            final String tempTime12 = new SimpleDateFormat("hh:mm:ss a").format(date);
            this.preferredTime = tempTime12;
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the lab's working hours for selectedWeekday. Each row holds the weekday number in
     * subtitle, using the same Monday = 1 … Sunday = 7 numbering, and start and end times as
     * "HH:mm" in code and detail. The first matching row sets the window, the message and the
     * visible time row, then returns with noSlotsForDay false.
     */
    final void checkAvailability() {
        final ArrayList<ValueRecord> items = this.localDatabase.getWorkingHours(this.locationId);

        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (this.selectedWeekday == Integer.parseInt(items.get(i).subtitle)) {
                    this.noSlotsForDay = false;
                    this.preferredTimeLayout.setVisibility(View.VISIBLE);
                    this.linePreferredTime.setVisibility(View.VISIBLE);
                    // Each "HH:mm" value is split on the colon, so "08:30" gives hour 8 and minute
                    // 30.
                    final String[] startString = items.get(i).code.split(":");
                    final String[] endString = items.get(i).detail.split(":");
                    this.windowStartHour = Integer.parseInt(startString[0]);
                    this.windowStartMinute = Integer.parseInt(startString[1]);
                    this.windowEndHour = Integer.parseInt(endString[0]);
                    this.windowEndMinute = Integer.parseInt(endString[1]);
                    this.timeValidationMessage = this.getString(R.string.visit_appointment_time_validation_msg) + " " + AppUtils.formatTime(items.get(i).code) + " to " + AppUtils.formatTime(items.get(i).detail);
                    return;
                }

                // Set after every row that does not match, so the flag stays true only when no row
                // matches the weekday.
                this.noSlotsForDay = true;
            }
        } else {
            // No stored working hours for this location counts as closed on every day.
            this.noSlotsForDay = true;
        }
    }

    /**
     * Builds the closed-day message from the weekday name, hides the time row and its divider so
     * no time can be picked, and shows the message.
     */
    final void showLabClosed() {
        this.timeValidationMessage = this.getString(R.string.lab_closed_msg) + " " + AppUtils.getDayName(this.selectedWeekday) + this.getString(R.string.day);
        this.preferredTimeLayout.setVisibility(View.GONE);
        this.linePreferredTime.setVisibility(View.GONE);
        this.showMessageDialog(this.timeValidationMessage);
    }

    /**
     * Compares the selected hour and minute with the current window fields, so the window must
     * already be set by applyVisitTimeWindow or checkAvailability for the chosen day.
     */
    final void validateTimeRange() {
        final boolean allow = AppUtils.isWithinTimeWindow(this.windowStartHour, this.windowStartMinute, this.windowEndHour, this.windowEndMinute, this.selectedHour, this.selectedMinute);

        if (allow) {
            this.timeSlotValid = true;
        } else {
            this.timeSlotValid = false;

            // An empty message, possible before any window has been loaded, means the failure is
            // recorded without a dialog.
            if (this.timeValidationMessage != null && this.timeValidationMessage.length() > 0) {
                this.showMessageDialog(this.timeValidationMessage);
            }
        }
    }

    /**
     * Called after each accepted date so a time chosen for an earlier date cannot carry over; the
     * pickers return to the current clock time and the time must be chosen and validated again.
     */
    final void resetTimeToNow() {
        final Calendar now = Calendar.getInstance();
        this.selectedHour = now.get(Calendar.HOUR_OF_DAY);
        this.selectedMinute = now.get(Calendar.MINUTE);
        this.calendar.set(Calendar.HOUR_OF_DAY, this.selectedHour);
        this.calendar.set(Calendar.MINUTE, this.selectedMinute);
        this.preferredTimePicker.setCurrentHour(this.selectedHour);
        this.preferredTimePicker.setCurrentMinute(this.selectedMinute);
        this.preferredTime = null;
        this.preferredTimeEdit.setText("");
        this.timeSlotValid = false;
    }

    /**
     * Public method taking a View, in the form used for a layout onClick handler; it shares the
     * confirmation path with the hardware back key.
     */
    public void BackPress(View view) {
        this.showCancelDialog();
    }

    protected final void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by familyMemberManager when its member list is ready, after onCreate registered this
     * activity as a listener.
     */
    @Override
    public final void onAction() {
        this.smallLoadingProgress.setVisibility(View.GONE);
        this.familyMembers = this.familyMemberManager.members;

        if (this.familyMembers.size() > 0) {
            this.populateFamilyMembers();
        }
    }

    /**
     * Receives the tag of the confirmation dialog's chosen action; only the cancel action closes
     * the screen with the slide-out animation.
     */
    @Override
    public final void onResult(final String result) {
        if (result.equals(AppConstants.dialogActionCancelProcess)) {
            this.finish();
            overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
        }
    }

    /**
     * Request code 122 is the lab search started from onClick, and 123 is the order preview
     * started by the request button.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 122) {
                this.labName = data.getStringExtra("LabName");
                this.locationId = data.getStringExtra("LocationID");
                this.cityId = data.getIntExtra("CityID", 0);
                this.labLocation = data.getStringExtra("LabLocation");

                // In DIRECT_PACKAGE mode the package list depends on the lab's city, so a new lab
                // reloads it; in the other mode the package is already fixed.
                if (this.isDirect) {
                    this.loadPackagesForCity(this.cityId);
                }

                this.labSelectEdit.setText(this.labName);
                this.labLocationEdit.setVisibility(View.VISIBLE);
                this.labLocationEdit.setText(this.labLocation);
            } else if (requestCode == 123) {
                this.finish();
            }
        }
    }

    /**
     * Routed through the confirmation dialog so an accidental back press does not drop the entered
     * data.
     */
    @Override
    public void onBackPressed() {
        this.showCancelDialog();
    }

    /**
     * One handler serves every clickable view in the form, chosen by view id. The date and time
     * fields open dialog pickers, and the date-time icon confirms the inline pickers.
     */
    @Override
    public void onClick(final View view) {
        boolean goBack = false;
        final int viewId = view.getId();

        if ((viewId == R.id.lnrLabtestAndLocation) || (viewId == R.id.edtSelectLab) || (viewId == R.id.edtLabLocation)) {
            final Intent intent = new Intent(this, LabtestSearchActivity.class);

            // Outside DIRECT_PACKAGE mode the search receives the current city, with the id sent
            // as a string.
            if (!this.isDirect) {
                intent.putExtra("cityId", String.valueOf(this.cityId));
                intent.putExtra("cityName", this.cityName);
            }

            intent.putExtra("returnLabLocation", true);
            this.startActivityForResult(intent, 122);
            overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        } else if (viewId == R.id.edtPreferredDate) {
            // The date depends on the lab's working hours, so a lab must be chosen before the date
            // picker opens.
            if (this.locationId == null || this.locationId.trim().length() <= 0) {
                this.showToast(this.getString(R.string.SelectLabLocation));
            } else {
                // minDate is given the shared calendar, which initDateTime set to the earliest
                // bookable date.
                final DatePickerFragment newFragment = DatePickerFragment.newInstance(DatePickerFragment.DatePickerMode.FIRST - 1);
                newFragment.minDate = this.calendar;
                newFragment.dateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public final void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                        selectedYear = year;
                        selectedMonth = monthOfYear + 1;
                        selectedDay = dayOfMonth;
                        boolean goBack = false;
                        // A result of 0 from compareWithToday rejects the date, and initDateTime
                        // then resets the form to the earliest bookable date.
                        final int validate = AppUtils.compareWithToday(selectedYear, selectedMonth, selectedDay);

                        if (validate == 0) {
                            showToast(getResources().getString(R.string.DateValidationMsg));
                            initDateTime();
                        } else {
                            // A new date clears the time and reloads the window; in LAB_SELECTED
                            // mode a day with no working hours shows the lab-closed dialog at
                            // once.
                            setPreferredDate(selectedDay + "/" + selectedMonth + "/" + selectedYear);
                            resetTimeToNow();
                            goBack = true;
                            if (bookingMode != BookingMode.LAB_SELECTED) {
                                applyVisitTimeWindow(selectedWeekday);
                            } else {
                                checkAvailability();

                                if (noSlotsForDay) {
                                    showLabClosed();
                                }
                            }
                        }

                        // The request button, disabled while the picker was opening, is enabled
                        // again only after an accepted date.
                        if (goBack) {
                            dateTimeLayout.setVisibility(View.GONE);
                            requestButton.setEnabled(true);
                        }

                        AppUtils.hideKeyboard(preferredDateEdit, RequestHealthPackagesActivity.this);
                    }
                };

                // Scrolling and the request button are disabled until the dialog's listener
                // accepts a value.
                newFragment.show(this.getSupportFragmentManager(), "mDatePicker");
                this.scrollView.setEnabled(false);
                this.requestButton.setEnabled(false);
            }
        } else if (viewId == R.id.edtPreferredTime) {
            // A time is checked against the chosen date's window, so a date must be set first and
            // then a lab.
            if (this.preferredDateEdit.getText().toString() == null || this.preferredDateEdit.getText().toString().length() <= 0) {
                Toast.makeText(this.context, this.getString(R.string.SelectPreferredDate), Toast.LENGTH_LONG).show();
            } else if (this.locationId == null || this.locationId.trim().length() <= 0) {
                this.showToast(this.getString(R.string.SelectLabLocation));
            } else {
                final TimePickerFragment newFragment = new TimePickerFragment();
                newFragment.timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public final void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
                        Logger.debug("TAG", "TIME, ProfileFragment, onTimeChanged");
                        selectedHour = hourOfDay;
                        selectedMinute = minute;
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        boolean goBack = false;
                        // isValidTime checks the picked time together with the selected date; on
                        // failure the form resets through initDateTime.
                        final boolean returnValue = AppUtils.isValidTime(selectedYear, selectedMonth, selectedDay, selectedHour,
                                selectedMinute);

                        if (!returnValue) {
                            Toast.makeText(context,
                                    getResources().getString(R.string.TimeValidationMsg),
                                    Toast.LENGTH_LONG).show();
                            initDateTime();
                        } else {
                            setPreferredTime(selectedHour + ":" + selectedMinute);
                            goBack = true;
                            // The time is stored and shown before the window check, so an
                            // out-of-window time stays in the field while timeSlotValid is false
                            // and the request button refuses it.
                            validateTimeRange();
                        }

                        if (goBack) {
                            dateTimeLayout.setVisibility(View.GONE);
                            requestButton.setEnabled(true);
                        }

                        AppUtils.hideKeyboard(preferredTimeEdit, RequestHealthPackagesActivity.this);
                    }
                };
                newFragment.show(this.getSupportFragmentManager(), "mTimePicker");
                this.scrollView.setEnabled(false);
                this.requestButton.setEnabled(false);
            }
        } else if (viewId == R.id.imgDateTimeSelect) {
            // Confirms the inline panel; which picker is visible decides whether a date or a time
            // is being accepted, using the same checks as the dialog listeners.
            this.scrollView.setEnabled(true);
            this.requestButton.setEnabled(true);

            if (this.preferredDatePicker.getVisibility() == View.VISIBLE) {
                final int validate = AppUtils.compareWithToday(this.selectedYear, this.selectedMonth, this.selectedDay);

                if (validate == 0) {
                    this.showToast(this.getResources().getString(R.string.DateValidationMsg));
                    this.initDateTime();
                } else {
                    this.setPreferredDate(this.selectedDay + "/" + this.selectedMonth + "/" + this.selectedYear);
                    resetTimeToNow();
                    goBack = true;

                    if (this.bookingMode != BookingMode.LAB_SELECTED) {
                        this.applyVisitTimeWindow(this.selectedWeekday);
                    } else {
                        this.checkAvailability();

                        if (this.noSlotsForDay) {
                            this.showLabClosed();
                        }
                    }
                }
            } else {
                final boolean returnValue = AppUtils.isValidTime(this.selectedYear, this.selectedMonth, this.selectedDay, this.selectedHour, this.selectedMinute);

                if (!returnValue) {
                    this.showToast(this.getResources().getString(R.string.TimeValidationMsg));
                    this.initDateTime();
                } else {
                    this.setPreferredTime(this.selectedHour + ":" + this.selectedMinute);
                    goBack = true;
                    this.validateTimeRange();
                }
            }

            // The inline panel closes only after an accepted value, so a rejected one keeps it
            // open after the reset.
            if (goBack) {
                this.dateTimeLayout.setVisibility(View.GONE);
            }

            if (this.preferredDatePicker.getVisibility() == View.VISIBLE) {
                AppUtils.hideKeyboard(this.preferredDateEdit, RequestHealthPackagesActivity.this);
            } else {
                AppUtils.hideKeyboard(this.preferredTimeEdit, RequestHealthPackagesActivity.this);
            }
        } else if (viewId == R.id.imgNoteShow) {
            // The two note icons swap visibility with each other so only one of them is shown at a
            // time.
            fastingInstructionsLayout.setVisibility(View.VISIBLE);
            noteShowImage.setVisibility(View.GONE);
        } else if (viewId == R.id.imgNoteHide) {
            fastingInstructionsLayout.setVisibility(View.GONE);
            noteShowImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the views, wires the listeners, loads the primary locations and reads the extras to
     * set the booking mode. It then sets the dates, loads the family members and shows the cut-off
     * message. initDateTime runs only when extras are present, since it needs bookingMode and, for
     * LAB_SELECTED, locationId.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate, child");
        AppUtils.init();
        this.setContentView(R.layout.layout_request_health_packages);
        this.activityContext = this;
        this.context = this.getApplicationContext();
        this.localDatabase = MetropolisDatabase.getInstance(this.context);
        this.localDatabase.getDatabase();
        this.configStore = ApiClient.getInstance(this.context);
        this.preferenceStore = AppPreferences.getInstance(this.context);
        this.sessionStore = LoginManager.getInstance(this.context);
        final View headerview = this.findViewById(R.id.inHeader);
        final TextView txtTitle = (TextView) (headerview.findViewById(R.id.txtHeaderTitle));
        txtTitle.setText("Book Health Package");
        final RelativeLayout headerBackgroundRltive = (RelativeLayout) (headerview.findViewById(R.id.rltContainer));
        headerBackgroundRltive.setBackgroundColor(this.getResources().getColor(R.color.White));
        this.mainContainer = (RelativeLayout) this.findViewById(R.id.rltMainContainer);
        this.mainContainer.setBackgroundColor(this.getResources().getColor(R.color.White));
        this.loadingProgress = (ProgressBar) this.findViewById(R.id.pbLoading);
        this.smallLoadingProgress = (ProgressBar) this.findViewById(R.id.pbLoadingSmall);
        this.scrollView = (ScrollView) this.findViewById(R.id.scrollMiddleView);
        this.familyMembersSpinner = (Spinner) this.findViewById(R.id.spnrFamilyMembers);
        this.labSelectEdit = (EditText) this.findViewById(R.id.edtSelectLab);
        this.labLocationEdit = (EditText) this.findViewById(R.id.edtLabLocation);
        this.healthPackageSpinner = (Spinner) this.findViewById(R.id.spnrHealthPackageName);
        this.preferredDateEdit = (EditText) this.findViewById(R.id.edtPreferredDate);
        this.preferredTimeEdit = (EditText) this.findViewById(R.id.edtPreferredTime);
        this.emailEdit = (EditText) this.findViewById(R.id.edtEmailAddress);
        this.phoneEdit = (EditText) this.findViewById(R.id.edtPhoneNumber);
        this.healthPackageLayout = (LinearLayout) this.findViewById(R.id.lnrHealthPackageName);
        this.labtestLocationLayout = (LinearLayout) this.findViewById(R.id.lnrLabtestAndLocation);
        this.preferredDateLayout = (LinearLayout) this.findViewById(R.id.lnrPreferredDate);
        this.preferredTimeLayout = (LinearLayout) this.findViewById(R.id.lnrPreferredTime);
        this.selectLabLayout = (LinearLayout) this.findViewById(R.id.lnrSelectLab);
        this.emailLayout = (LinearLayout) this.findViewById(R.id.lnrEmail);
        this.fastingInstructionsLayout = (LinearLayout) this.findViewById(R.id.lnrFastingInstructions);
        this.fastingInstructionsText = (TextView) this.findViewById(R.id.txtFastingInstructions);
        this.lineSelectLab = this.findViewById(R.id.horizontalLineSelectLab);
        this.lineHealthPackage = this.findViewById(R.id.horizontalLineHealthPackageName);
        this.linePreferredDate = this.findViewById(R.id.horizontalLinePreferredDate);
        this.linePreferredTime = this.findViewById(R.id.horizontalLinePreferredTime);
        this.lineCity = this.findViewById(R.id.horizontalLineCity);
        this.downArrowSelectLab = (ImageView) this.findViewById(R.id.imgDownArrowSelectLab);
        this.downArrowHealthPackage = (ImageView) this.findViewById(R.id.imgDownArrowHealthPackageName);
        this.noteShowImage = (ImageView) this.findViewById(R.id.imgNoteShow);
        this.noteHideImage = (ImageView) this.findViewById(R.id.imgNoteHide);
        this.dateTimeLayout = (RelativeLayout) this.findViewById(R.id.relDateTime);
        this.preferredDatePicker = (DatePicker) this.findViewById(R.id.datePickerPreferredDate);
        this.preferredTimePicker = (TimePicker) this.findViewById(R.id.timePickerPreferredTime);
        this.dateTimeSelectImage = (ImageView) this.findViewById(R.id.imgDateTimeSelect);
        // Blocking descendant focus keeps the pickers' text fields from taking focus and opening
        // the keyboard.
        this.preferredDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        this.preferredTimePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        this.requestButton = (Button) this.findViewById(R.id.btnRequestHealthPackage);
        this.requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                boolean openOrderPage = false;
                int msgId = 0;

                // Checks the fields in form order and stops at the first failure: member, lab and
                // location, date, time, then the time window.
                if (patientId == null || patientId.trim().length() <= 0) {
                    msgId = R.string.SelectFamilyMember;
                } else if (locationId == null || locationId.trim().length() <= 0 || labName == null || labName.trim().length() <= 0) {
                    msgId = R.string.SelectLabLocation;
                } else if (preferredDate == null || preferredDate.trim().length() <= 0) {
                    // TextUtils.isEmpty is true only for null or empty text, so a date of only
                    // spaces reaches the noSlotsForDay branch.
                    if (TextUtils.isEmpty(preferredDate)) {
                        msgId = R.string.SelectPreferredDate;
                    } else if (noSlotsForDay) {
                        errorMessage = "";
                    }
                } else if (preferredTime == null || preferredTime.trim().length() <= 0) {
                    if (noSlotsForDay) {
                        errorMessage = "";
                    } else {
                        msgId = R.string.SelectPreferredTime;
                    }
                } else if (timeSlotValid) {
                    openOrderPage = true;
                } else {
                    errorMessage = "";
                }

                // A set message id is shown as a toast; branches that only clear errorMessage fall
                // through to a dialog with timeValidationMessage, which explains the closed day or
                // the allowed hours.
                if (msgId != 0) {
                    errorMessage = getString(msgId);
                }

                if (openOrderPage) {
                    final Intent orderPreview = new Intent(RequestHealthPackagesActivity.this, OrderPreviewActivity.class);
                    final Bundle bundle = new Bundle();
                    bundle.putBoolean("isDirect", isDirect);
                    bundle.putInt("testPackageId", testPackageId);
                    bundle.putString("patientId", patientId);
                    bundle.putString("locationId", locationId);
                    // The preview receives the display date plus the 12-hour time with seconds,
                    // for example "05 Mar, … 09:05:00 AM", under the key as spelled here.
                    bundle.putString("prefferedDate", preferredDate + " " + preferredTime);
                    bundle.putString("requestType", "LAB_VISIT");
                    bundle.putString("testPackageCode", testPackageCode);
                    bundle.putString("testPackageName", testPackageName);
                    bundle.putString("labName", labName);
                    bundle.putString("labLocation", labLocation);
                    bundle.putString("datetime", "On " + preferredDate + "  -  " + preferredTimeEdit.getText().toString());
                    bundle.putString("userName", userName);
                    // Email and phone are sent as one string separated by a newline.
                    bundle.putString("emailphone", email + "\n" + phoneNumber);
                    // price is a float and is widened to a double for the bundle.
                    bundle.putDouble("price", price);
                    bundle.putSerializable("selectedHealthPackage", selectedHealthPackage);
                    bundle.putString("PID", mrn);
                    orderPreview.putExtras(bundle);
                    startActivityForResult(orderPreview, 123);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
                } else {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        showToast(errorMessage);
                    } else {
                        showMessageDialog(timeValidationMessage);
                    }
                }
            }
        });
        this.familyMembersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                             final long id) {
                // The spinner position is used as an index into familyMembers, per the
                // one-to-one order built in extractMemberNames.
                final PatientRegistration member = familyMembers.get(position);
                // Copies the member's display name, id, contact fields and mrn; email and phone
                // are filled from the member's gender and birthDate fields and shown in the two
                // edit boxes.
                userName = member.givenName + " " + member.familyName;
                patientId = String.valueOf(member.patientId);
                email = member.gender;
                phoneNumber = member.birthDate;
                emailEdit.setText(email);
                phoneEdit.setText(phoneNumber);
                mrn = member.mrn;
            }

            @Override
            public final void onNothingSelected(final AdapterView<?> parent) {
                // Falls back to the first member, which relies on familyMembers being non-empty;
                // populateFamilyMembers is only called for a non-empty list.
                final PatientRegistration record = familyMembers.get(0);
                userName = record.givenName + " " + record.familyName;
                patientId = String.valueOf(record.patientId);
                email = record.gender;
                phoneNumber = record.birthDate;
                emailEdit.setText(email);
                phoneEdit.setText(phoneNumber);
                mrn = record.mrn;
            }
        });
        // Copies the chosen package's name, id, code and price; rating is used as the price. The
        // guard keeps an empty list from throwing, leaving the placeholder from
        // loadPackagesForCity.
        this.healthPackageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if (healthPackages.size() > 0) {
                    selectedHealthPackage = healthPackages.get(position);
                    testPackageName = selectedHealthPackage.title;
                    testPackageId = selectedHealthPackage.recordId;
                    price = selectedHealthPackage.rating;
                    testPackageCode = selectedHealthPackage.subtitle;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        this.labtestLocationLayout.setOnClickListener(this);
        this.labSelectEdit.setOnClickListener(this);
        this.labLocationEdit.setOnClickListener(this);
        this.healthPackageLayout.setOnClickListener(this);
        this.preferredDateEdit.setOnClickListener(this);
        this.preferredTimeEdit.setOnClickListener(this);
        this.dateTimeSelectImage.setOnClickListener(this);
        this.noteShowImage.setOnClickListener(this);
        this.noteHideImage.setOnClickListener(this);
        // Loads only non-deleted locations whose isPrimary matches the mlov row for
        // AppConstants.primaryCode, ordered by city.
        this.locationItems.clear();
        final String query = "select * from Location where isDeleted=0 and isPrimary=(select mlov_id from mlov where code='" + AppConstants.primaryCode + "') order by city asc";
        this.locationItems = this.localDatabase.getLocationsByQuery(query);
        final DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Converts 73 dp to pixels for this screen's density.
        this.offsetPx = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                73f, dm));
        final Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            this.isDirect = bundle.getBoolean("isDirect");

            if (!this.isDirect) {
                this.bookingMode = BookingMode.LAB_SELECTED;

                // Launched with a lab: the lab and location are fixed and locked, and packages
                // load for the lab's city.
                if (bundle.containsKey("LabName")) {
                    this.labName = bundle.getString("LabName");
                    this.locationId = bundle.getString("LocationID");
                    this.cityId = bundle.getInt("CityID");
                    this.labLocation = bundle.getString("LabLocation");
                    this.loadPackagesForCity(this.cityId);
                    this.labSelectEdit.setText(this.labName);
                    this.labLocationEdit.setVisibility(View.VISIBLE);
                    this.labLocationEdit.setText(this.labLocation);
                    this.labtestLocationLayout.setEnabled(false);
                    this.labtestLocationLayout.setClickable(false);
                    this.labSelectEdit.setEnabled(false);
                    this.labSelectEdit.setClickable(false);
                    this.labLocationEdit.setEnabled(false);
                    this.labLocationEdit.setClickable(false);
                } else {
                    // Launched with a package: the package is fixed as the only spinner entry and
                    // locked, and the city id and name are kept for the lab search.
                    this.testPackageId = bundle.getInt("testPackageId");
                    this.testPackageName = bundle.getString("testPackageName");
                    this.testPackageCode = bundle.getString("testPackageCode");
                    this.cityName = bundle.getString("cityName");
                    this.cityId = bundle.getInt("cityId");
                    this.price = bundle.getFloat("charges");

                    if (bundle.containsKey("selectedHealthPackage")) {
                        this.selectedHealthPackage = (PatientRecord) bundle.getSerializable("selectedHealthPackage");
                    }

                    this.healthPackages.add(this.selectedHealthPackage);
                    this.populateHealthPackages(this.healthPackages, 1);
                }
            } else {
                // Direct mode hides the lab selector row, takes the lab from the extras and loads
                // that city's packages; testPackageId stays 0 until a package is selected.
                this.bookingMode = BookingMode.DIRECT_PACKAGE;
                this.testPackageId = 0;
                this.selectLabLayout.setVisibility(View.GONE);
                this.lineSelectLab.setVisibility(View.GONE);
                this.labName = bundle.getString("LabName");
                this.locationId = bundle.getString("LocationID");
                this.cityId = bundle.getInt("CityID");
                this.labLocation = bundle.getString("LabLocation");
                this.loadPackagesForCity(this.cityId);
            }

            this.initDateTime();
        }

        // The member list is shared through the application object; STATE_TWO shows the small
        // progress bar and waits for onAction, and onDestroy removes the listener.
        this.familyMemberManager = ((CoreSystemContext) this.context).getFamilyList(this.context);
        this.familyMembers = this.familyMemberManager.members;

        if (this.familyMemberManager.status == FamilyMemberManager.ListMode.STATE_TWO) {
            this.smallLoadingProgress.setVisibility(View.VISIBLE);
            this.familyMemberManager.addListener(this);
        }

        if (this.familyMembers.size() > 0) {
            this.populateFamilyMembers();
        }

        // Builds today's date at the cut-off hour and minute with zero seconds, formats it with
        // AppConstants.timeFormat and puts it into the cut-off message that opens with the screen.
        final int hourOfDay = AppConstants.eighteenValue;
        final int minute = AppConstants.zeroValueC;
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        final Date date = new Date(cal.getTimeInMillis());
        final SimpleDateFormat formatter = new SimpleDateFormat(AppConstants.timeFormat);
        final String formattedDate = formatter.format(date);
        this.showMessageDialog(String.format(this.getString(R.string.cut_off_time_msg), formattedDate));
    }

    /**
     * Removes the listener so the member manager no longer calls back into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.familyMemberManager != null) {
            this.familyMemberManager.removeListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final NetworkChecker checker = new NetworkChecker(this.context);

        // Without a network connection the screen closes each time it resumes.
        if (!checker.isConnected()) {
            this.finish();
        }

        // One-shot notice driven by an application-level flag; clearing the flag after showing
        // keeps it from appearing on later resumes.
        if (((CoreSystemContext) this.context).getRequestsEnabled()) {
            final DialogHelper toast = new DialogHelper();
            toast.showMessageDialog(this, this.getString(R.string.profile_created),
                    this.getString(R.string.representative_will_call_you));
            ((CoreSystemContext) this.context).setRequestsEnabled(false);
        }
    }

    /**
     * Shows a full-width, title-less message sheet at the bottom of the screen, closed by its
     * close icon; several can stack if called in a row.
     */
    final void showMessageDialog(final String message) {
        // Writes a shared AppConstants field each time a message is shown, so other code reading
        // AppConstants.counter sees requestCodeA afterwards.
        AppConstants.counter = AppConstants.requestCodeA;
        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.custom_alert_dialog);
        final TextView tvHeader = (TextView) dialog.findViewById(R.id.txtMessage);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tvHeader.setText(message);
        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // Clears the dim flag so the form stays fully visible behind the message.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);
        dialog.show();
        dialog.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dialog.dismiss();
            }
        });
    }
}
