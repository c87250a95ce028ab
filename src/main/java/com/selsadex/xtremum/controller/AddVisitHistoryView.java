/*
 * Shows a patient's visit history as list rows and supplies an editable form row for adding a
 * visit, acting as the list's row builder and click handler. The constructor looks up the OPD and
 * IPD encounter type ids, then requests the patient's stored visits and inserts each one as a row,
 * below the form row if that is open. createCustomView builds the form, with three name fields, a
 * reason field and day, month and year spinners preset to today, and registers this object as its
 * click listener. populateDays and populateMonths limit the spinners so the current year offers
 * months only up to the current month, and the current month offers days only up to today. On
 * submit the form values become a VisitHistory that replaces the form row at index 0 and is posted
 * to the server, while prepareItem maps both loaded and new entries onto the title and subtitle
 * fields by encounter type.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.BaseEntry;
import com.selsadex.model.DiagnosisCache;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.VisitHistory;
import com.selsadex.xtremum.MasterSearchActivity;
import com.selsadex.xtremum.MasterSearchFragment;
import com.selsadex.xtremum.view.VisitHistoryFragment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class AddVisitHistoryView extends ItemRowAdapter implements View.OnClickListener {

    /**
     * Must be a MyFamilyMemberMasterActivity, since the constructor casts it to read patientId; it
     * is also used to inflate views, start activities and show toasts.
     */
    Activity activity;
    private LayoutInflater inflater;
    private Context context;
    private Button opdButton;
    private Button ipdButton;
    private ImageView cancelImage;
    /**
     * Starts true, matching the OPD field order the form first shows, so an entry is saved with
     * ipdEncounterType only after the IPD button has been pressed.
     */
    private boolean opdSelected = true;
    private EditText clinicEdit;
    private EditText doctorEdit;
    private EditText reasonEdit;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private Spinner daySpinner;
    private ImageView attachmentImage;
    private ImageView submitImage;
    private EditText diagnosisEdit;
    /**
     * Month labels currently in monthSpinner, built from monthKeys and replaced by populateMonths,
     * so it holds 12 entries or, for the current year, the current month index plus one.
     */
    private String[] monthNames;
    /**
     * Day labels currently in daySpinner, zero-padded from 01; populateDays replaces it together
     * with the day adapter, and the month listener reads its length to clamp the chosen day.
     */
    private String[] days;
    /**
     * Year labels from 1900 up to the current year, ascending, built once in initSpinnerData.
     */
    private String[] years;
    private int monthCount;
    /**
     * Entry built from the form on the latest submit; it takes the form row's place at index 0.
     */
    private BaseEntry historyEntry;
    private EditText specialityEdit;
    /**
     * English short month names indexed 0 to 11 like Calendar.MONTH, passed through
     * AppUtils.localize before display.
     */
    private String[] monthKeys;
    /**
     * Read from the host activity and sent as patientId in both the load and the save request.
     */
    private long patientId;
    /**
     * Encounter type ids from the local database; a submit stores one of the two in visitCount,
     * sent as encounterTypeId, and prepareItem compares visitCount with opdEncounterType.
     */
    private int opdEncounterType;
    private int ipdEncounterType;
    /**
     * Holds the three name fields; onClick clears and refills it to switch their order between OPD
     * and IPD.
     */
    private LinearLayout topTextLayout;

    /**
     * The visit list of the member that activity (a MyFamilyMemberMasterActivity) shows. The
     * member's stored visits are loaded from the server into the list and into items.
     */
    public AddVisitHistoryView(Activity activity, final ArrayList<BaseEntry> items, ItemRowAdapter previous,
            ListView listView) {
        super(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
        // The cast throws ClassCastException for any other activity type.
        patientId = ((MyFamilyMemberMasterActivity) activity).patientId;
        MetropolisDatabase database = MetropolisDatabase.getInstance(context);
        // Integer.parseInt throws NumberFormatException if a lookup gives null or a non-numeric
        // id, which aborts construction.
        opdEncounterType = Integer.parseInt(database.getMlovIdByTypeAndCode("EncounterType", "OPD"));
        ipdEncounterType = Integer.parseInt(database.getMlovIdByTypeAndCode("EncounterType", "IPD"));
        // Locale.ENGLISH keeps these keys the same whatever the device locale; displayed text
        // comes from AppUtils.localize.
        monthKeys = new DateFormatSymbols(Locale.ENGLISH).getShortMonths();
        monthCount = 12;

        JSONObject params = new JSONObject();
        try {
            params.put("patientId", patientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The call returns at once and the listener fills the list later, so the form row may or
        // may not be at index 0 when rows arrive; the listener decides the insert index per row.
        ApiRequests.sendAsync(context, params, 0, "getVisitHistoryForPatient", AppConstants.planReadPermission,
                DiagnosisCache.className, true, com.android.volley.Request.Priority.IMMEDIATE,
                new ApiRequests.ResponseListener() {
                    @Override
                    public void onSuccess(String responseString, String type) {
                        // Rows are as sent with addOrUpdateVisitHistoryForPatient; each goes just
                        // below the editing row.
                        try {
                            JSONArray visits = new JSONArray(responseString);
                            for (int i = 0; i < visits.length(); i++) {
                                JSONObject row = visits.getJSONObject(i);
                                VisitHistory visit = new VisitHistory();
                                // getLong throws when visitHistoryId is missing, while the other
                                // keys fall back to opt defaults.
                                visit.id = row.getLong("visitHistoryId");
                                visit.visitType = row.optString("name");
                                visit.providerName = row.optString("accountName");
                                visit.specialityName = row.optString("specialtyName");
                                visit.visitCount = row.optInt("encounterTypeId");
                                visit.notes = row.optString("chiefComplaint");
                                // Converted into the same dd MMM yyyy form that a submit writes
                                // for new entries, so loaded and new rows carry dates alike.
                                visit.date = AppUtils.convertDateFormat(row.optString("onDate"),
                                        AppConstants.dateTimeFormat, "dd MMM yyyy");
                                items.add(visit);
                                // The editing row, when open, is VisitHistoryFragment.currentItem at 0.
                                boolean formOpen = getCount() > 0 && getItem(0) == VisitHistoryFragment.currentItem;
                                add(formOpen ? 1 : 0, visit);
                            }
                        } catch (JSONException e) {
                            // A parse error ends the loop, so rows after it are skipped while rows
                            // already added stay in the list.
                            Logger.error("TAG", String.valueOf(e));
                        }
                    }

                    @Override
                    public void onError(com.android.volley.VolleyError volleyError) {
                        Logger.error("TAG", "Visit history not loaded: " + volleyError.getMessage());
                    }
                });
    }

    /**
     * Selects value by its exact position in the spinner's ArrayAdapter and does nothing when the
     * spinner has no adapter yet. Callers run it after setSpinnerItems, because each of those
     * calls installs a new adapter.
     */
    private static void selectSpinnerItem(Spinner spinner, String value) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        if (adapter != null) {
            int pos = adapter.getPosition(value);
            spinner.setSelection(pos, true);
        }
    }


    /**
     * Used for both server-loaded and form-built entries; since a submit fills title and subtitles
     * in the same layout, a saved entry and its reloaded copy look alike. Any visitCount other
     * than opdEncounterType takes the IPD layout.
     */
    @Override
    public final BaseEntry prepareItem(BaseEntry entry) {
        VisitHistory _entry = (VisitHistory) entry;

        // OPD rows show the doctor first, IPD rows show the clinic first
        if (_entry.visitCount == opdEncounterType) {
            entry.title = _entry.visitType;
            entry.subTitle1 = _entry.specialityName;
            entry.subTitle2 = _entry.providerName;
        } else {
            entry.title = _entry.providerName;
            entry.subTitle1 = _entry.visitType;
            entry.subTitle2 = _entry.specialityName;
        }

        entry.subTitle3 = _entry.notes;
        return entry;
    }


    /**
     * Builds the form only while useCustomView or highlighted is set, and clears useCustomView so
     * later calls return the cached rowView instead of creating new fields and losing typed text.
     */
    @Override
    public final View createCustomView() {

        if (useCustomView || highlighted) {

            useCustomView = false;

            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // One LayoutParams object is shared by the three name fields, giving each a 50 px top
            // margin.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, 50, 0, 0);

            doctorEdit = new EditText(activity);
            doctorEdit.setLayoutParams(param);
            doctorEdit.setHint("Doctor Name");
            doctorEdit.setPadding(0, 0, 0, 30);
            doctorEdit.setBackgroundResource(R.drawable.visit_history_text_bg_with_bottom_line);
            doctorEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            doctorEdit.setEms(10);

            clinicEdit = new EditText(activity);
            clinicEdit.setLayoutParams(param);
            clinicEdit.setHint("Clinic Name");
            clinicEdit.setPadding(0, 0, 0, 30);
            clinicEdit.setBackgroundResource(R.drawable.visit_history_text_bg_with_bottom_line);
            clinicEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            clinicEdit.setEms(10);

            specialityEdit = new EditText(activity);
            specialityEdit.setLayoutParams(param);
            specialityEdit.setHint("Speciality");
            specialityEdit.setPadding(0, 0, 0, 30);
            specialityEdit.setBackgroundResource(R.drawable.visit_history_text_bg_with_bottom_line);
            specialityEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            specialityEdit.setEms(10);

            // Must run before the setSpinnerItems calls below, which read days, monthNames and
            // years.
            initSpinnerData();

            View view = inflater.inflate(R.layout.add_visit_history_layout, null);

            // The initial doctor, speciality, clinic order matches the OPD layout that opdSelected
            // starts with.
            topTextLayout = (LinearLayout) view.findViewById(R.id.lnr_topTextViews);
            topTextLayout.addView(doctorEdit);
                topTextLayout.addView(specialityEdit);
                topTextLayout.addView(clinicEdit);

            daySpinner = (Spinner) view.findViewById(R.id.spnrDay);
            monthSpinner = (Spinner) view.findViewById(R.id.spnrMonth);
            yearSpinner = (Spinner) view.findViewById(R.id.spnrYear);
            attachmentImage = (ImageView) view.findViewById(R.id.imgAttachment);

            opdButton = (Button) view.findViewById(R.id.btn_OPD);
            ipdButton = (Button) view.findViewById(R.id.btn_IPD);
            submitImage = (ImageView) view.findViewById(R.id.imgSubmit);
            cancelImage = (ImageView) view.findViewById(R.id.imgCancel);

            reasonEdit = (EditText) view.findViewById(R.id.edt_reason);
            diagnosisEdit = (EditText) view.findViewById(R.id.edt_diagnosis);
            // The diagnosis field stays hidden, yet its text is still copied into visitDate on
            // submit.
            diagnosisEdit.setVisibility(View.GONE);

            ipdButton.setOnClickListener(this);
            opdButton.setOnClickListener(this);
            submitImage.setOnClickListener(this);
            cancelImage.setOnClickListener(this);
            setSpinnerItems(daySpinner, days);
            setSpinnerItems(monthSpinner, monthNames);
            setSpinnerItems(yearSpinner, years);

            // Reformatting now into comma-separated parts gives six fields: day, short month,
            // year, hour, minute and AM/PM marker; only the first three are used.
            String currentDate = AppUtils.convertDateFormat(
                    AppUtils.formatNow("dd MMM, yyyy hh:mm:ss a"),
                    "dd MMM, yyyy hh:mm:ss a",
                    "dd,MMM,yyyy,hh,mm,a");
            String[] currentDateArray;

            if (currentDate != null && currentDate.contains(",")) {

                currentDateArray = currentDate.split(",");

            } else {

                currentDateArray = new String[]{};

            }
            // A null or comma-less result, or any count other than six, skips the preset to today.
            if (currentDateArray.length == 6) {
                // Order matters: month and year are chosen first so populateDays builds the right
                // day count, populateMonths then installs a new month adapter, so the month is
                // selected again last, and the day is selected only after its adapter is rebuilt.
                selectSpinnerItem(monthSpinner, currentDateArray[1]);
                selectSpinnerItem(yearSpinner, currentDateArray[2]);
                // The month position serves as the Calendar month index because monthNames starts
                // at January.
                populateDays(daySpinner, monthSpinner.getSelectedItemPosition() + "", (String) yearSpinner.getSelectedItem());
                populateMonths((String) yearSpinner.getSelectedItem());
                selectSpinnerItem(daySpinner, currentDateArray[0]);
                selectSpinnerItem(monthSpinner, currentDateArray[1]);
            }

            monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(final AdapterView<?> parent,
                                                 final View view,
                                                 final int position,
                                                 final long id) {
                    // A month change rebuilds the day list for that month and year, for example 29
                    // entries for February in a leap year, and keeps the chosen day where it exists.
                    int selectedDay = Integer.parseInt((String) daySpinner.getSelectedItem());
                    populateDays(daySpinner, monthSpinner.getSelectedItemPosition() + "",
                            (String) yearSpinner.getSelectedItem());
                    // Clamping example: with day 31 chosen and April picked, days has 30 entries,
                    // min(31, 30) − 1 = 29, so days[29], "30", is selected. In the current month
                    // the list ends at today, so a later day falls back to today.
                    selectSpinnerItem(daySpinner, days[Math.min(selectedDay, days.length) - 1]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public final void onItemSelected(final AdapterView<?> parent,
                                                 final View view,
                                                 final int position,
                                                 final long id) {
                    // A year change only rebuilds the month list, cut at the current month when
                    // the current year is chosen; the day list is not rebuilt here.
                    populateMonths((String) yearSpinner.getSelectedItem());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });


            this.rowView = view;
        }

        return rowView;
    }

    /**
     * Each branch matches its view by reference to fields that createCustomView assigns, so clicks
     * depend on that method having built the form.
     */
    @Override
    public void onClick(View view) {
        if (view == opdButton) {
            opdSelected = true;
            // Clearing first is needed because adding a view that already has a parent throws
            // IllegalStateException.
            topTextLayout.removeAllViews();
            topTextLayout.addView(doctorEdit);
            topTextLayout.addView(specialityEdit);
            topTextLayout.addView(clinicEdit);
            opdButton.setBackgroundColor(activity.getResources()
                    .getColor(R.color.txt_green));
            opdButton.setTextColor(activity.getResources().getColor(R.color.White));
            ipdButton.setBackgroundResource(R.drawable.border_green);
            ipdButton.setTextColor(activity.getResources().getColor(R.color.txt_green));
        } else if (view == ipdButton) {
            // Only the field order and button colours change; text typed so far stays in the same
            // EditTexts.
            opdSelected = false;
            topTextLayout.removeAllViews();
                topTextLayout.addView(clinicEdit);
              topTextLayout.addView(doctorEdit);
                topTextLayout.addView(specialityEdit);

            ipdButton.setBackgroundColor(activity.getResources().getColor(
                    R.color.txt_green));
            ipdButton.setTextColor(activity.getResources().getColor(R.color.White));
            opdButton.setBackgroundResource(R.drawable.border_green);
            opdButton.setTextColor(activity.getResources().getColor(R.color.txt_green));
        } else if (view == doctorEdit) {
            Intent intent = new Intent(activity, MasterSearchActivity.class);
            intent.putExtra("from", "VisitHistoryAdapter");
            intent.putExtra("AUTO_LOAD_SEARCH", true);
            intent.putExtra("AUTO_SEARCH_TYPE", MasterSearchFragment.SearchCategory.DOCTOR.toString());
            activity.startActivity(intent);

        } else if (view == clinicEdit) {
            Intent intent = new Intent(activity, MasterSearchActivity.class);
            intent.putExtra("from", "VisitHistoryAdapter");
            intent.putExtra("AUTO_LOAD_SEARCH", true);
            intent.putExtra("AUTO_SEARCH_TYPE", MasterSearchFragment.SearchCategory.HOSPITAL.toString());
            activity.startActivity(intent);

        } else if (view == submitImage) {
            useCustomView = false;
            historyEntry = new VisitHistory();

            // At least one of doctor, clinic, speciality or reason must be non-blank after
            // trimming.
            if (doctorEdit.getText().toString().trim().length() > 0
                    || clinicEdit.getText().toString().trim().length() > 0
                    || specialityEdit.getText().toString().trim().length() > 0
                    || reasonEdit.getText().toString().trim().length() > 0) {
                // Same title and subtitle layout as prepareItem, so the new row matches how its
                // server copy shows on the next load.
                if (opdSelected) {
                    historyEntry.title = (doctorEdit.getText().toString());
                    historyEntry.subTitle1 = (specialityEdit.getText().toString());
                    historyEntry.subTitle2 = (clinicEdit.getText().toString());
                } else {
                    historyEntry.subTitle1 = (doctorEdit.getText().toString());
                    historyEntry.subTitle2 = (specialityEdit.getText().toString());
                    historyEntry.title = (clinicEdit.getText().toString());
                }

                // The raw fields use the keys the constructor reads back: doctor goes to
                // visitType, sent as name; clinic to providerName, sent as accountName; speciality
                // and reason to specialityName and notes.
                historyEntry.subTitle3 = (reasonEdit.getText().toString());
                ((VisitHistory) historyEntry).visitType = doctorEdit.getText().toString();
                ((VisitHistory) historyEntry).specialityName = specialityEdit.getText().toString();
                ((VisitHistory) historyEntry).notes = reasonEdit.getText().toString();
                ((VisitHistory) historyEntry).providerName = clinicEdit.getText().toString();

                // visitCount carries the chosen encounter type id, sent as encounterTypeId.
                if (opdSelected) {
                    ((VisitHistory) historyEntry).visitCount = opdEncounterType;
                } else {
                    ((VisitHistory) historyEntry).visitCount = ipdEncounterType;
                }
                // Joins the spinner labels into the dd MMM yyyy form used for loaded visits,
                // converted below to AppConstants.dateTimeFormat for onDate.
                String dateStr = daySpinner.getSelectedItem()
                        + " " + monthSpinner.getSelectedItem() + " "
                        + yearSpinner.getSelectedItem();
                historyEntry.date = dateStr;

                new ProgressBar(activity);
                ((VisitHistory) historyEntry).visitDate = diagnosisEdit.getText().toString();

                final DiagnosisCache diagnosisCache = new DiagnosisCache(context);
                final VisitHistory visitHistory = (VisitHistory) historyEntry;
                final String patientUpdateAction = AppConstants.addAction;

                ApiRequests.ResponseListener responseListener = new ApiRequests.ResponseListener() {
                    @Override
                    public void onSuccess(String responseString, String type) {
                        try {
                            JSONObject configObj = new JSONObject(responseString);
                            String msgToClient = configObj.getString("msgToClient");
                            Logger.debug("TAG", "msgToClient = " + msgToClient);
                            // On a success message the reply array is parsed and the response
                            // logged; the list is not touched here, as the row was placed when the
                            // request was sent.
                            if (msgToClient.equals(context.getResources().getString(R.string.success))) {
                                JSONArray progressArray = new JSONArray(configObj.getString("reply"));
                                Logger.log("Response", responseString);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(com.android.volley.VolleyError volleyError) {
                        // On failure only a log line and a toast follow; the new row placed at
                        // index 0 stays in the list.
                        Logger.error("TAG", "Visit history not saved: " + volleyError.getMessage());
                        Toast.makeText(activity, "Visit history could not be saved",
                                Toast.LENGTH_LONG).show();
                    }
                };

                ArrayList<Long> emptyList = new ArrayList<Long>();
                JSONObject obj = null;
                try {
                    // Reverses the dd MMM yyyy join into AppConstants.dateTimeFormat, the format
                    // the constructor expects back in onDate.
                    String reportingDate = AppUtils.convertDateFormat(
                            visitHistory.date,
                            "dd MMM yyyy",
                            AppConstants.dateTimeFormat);

                    obj = new JSONObject();
                    obj.put("patientId", patientId);
                    obj.put("name", visitHistory.visitType);
                    obj.put("accountName", visitHistory.providerName);
                    obj.put("specialtyName", visitHistory.specialityName);
                    obj.put("encounterTypeId", visitHistory.visitCount);
                    obj.put("onDate", reportingDate);
                    obj.put("chiefComplaint", visitHistory.notes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                ApiRequests.sendAsync(diagnosisCache.context, obj,
                        1,
                        "addOrUpdateVisitHistoryForPatient",
                        AppConstants.planWritePermission,
                        DiagnosisCache.className,
                        true,
                        com.android.volley.Request.Priority.IMMEDIATE,
                        responseListener);

                // The form row at index 0 is swapped for the new entry right after the request is
                // sent, without waiting for the reply.
                remove(0);
                add(0, historyEntry);
            } else {
                // The form row stays in place so a field can be filled and the form submitted
                // again.
                Toast.makeText(activity, " fill at least one field to add visit history",
                        Toast.LENGTH_LONG).show();
            }
        } else if (view == cancelImage) {
            // Drops the form row at index 0 without saving; notifyDataSetChanged redraws the list.
            useCustomView = false;
            remove(0);
            notifyDataSetChanged();
        }
    }


    /**
     * Rebuilds the day spinner for a zero-based month index, as Calendar.MONTH, and a year, both
     * given as numeric strings; parseInt throws on anything else. Example: index 1 in a leap year
     * gives 29 entries, index 3 gives 30, and the current month gives one entry per day up to
     * today.
     */
    private void populateDays(final Spinner spinnerDay, final String monthIndex, final String year) {

        Calendar calendar = Calendar.getInstance();
        // Today's month and year are read before the calendar is moved to the selected month
        // below.
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentYear = calendar.get(Calendar.YEAR);
        int monsDays = calendar.get(Calendar.DATE);

        // Avoid rolling into the next month when today's day does not exist in the selected month
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, Integer.parseInt(monthIndex));
        calendar.set(Calendar.YEAR, Integer.parseInt(year));

        // In the current month only days up to today are offered
        if (
                (Integer.parseInt(monthIndex) == currentMonth) &&
                        (currentYear == Integer.parseInt(year))
        ) {

            monsDays = Calendar.getInstance().get(Calendar.DATE);

        } else {

            monsDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        }

        // Labels are zero-padded to two digits, 1 becoming "01", matching the dd day form the
        // spinner is preset from.
        days = new String[monsDays];

        for (int i = 0; i < days.length; i++) {

            String str = i + 1 + "";
            if (i + 1 < 10) {
                str = "0" + (i + 1);
            }
            days[i] = str;

        }

        setSpinnerItems(spinnerDay, days);

    }


    /**
     * Installs a new adapter on each call, so callers select the wanted item afterwards; all three
     * date spinners share these white item and drop-down layouts.
     */
    private void setSpinnerItems(Spinner spinner, String[] strArray) {

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                activity,
                R.layout.custom_simple_spinner_item_white,
                strArray);

        spinnerAdapter.setDropDownViewResource(R.layout.simple_custom_drop_down_item_white_bg);
        spinner.setAdapter(spinnerAdapter);

    }


    /**
     * Rebuilds monthSpinner for year: all 12 months for any other year, only January up to the
     * current month for the current year, so a current month index of 4 gives 5 entries. It always
     * writes the monthSpinner field, unlike populateDays, which takes its spinner.
     */
    private void populateMonths(String year) {

        Calendar calendar = Calendar.getInstance();

        int currentMonth = calendar.get(Calendar.MONTH);
        // Despite the name, selectedYear holds the current year; the chosen year arrives as the
        // year parameter.
        int selectedYear = calendar.get(Calendar.YEAR);

        int arrayCount = monthCount;
        if (selectedYear == Integer.parseInt(year)) {

            arrayCount = currentMonth + 1;

        }

        monthNames = new String[arrayCount];

        for (int i = 0; i < monthNames.length; i++) {

            // arrayCount never exceeds 12, so monthKeys is indexed within bounds.
            monthNames[i] = AppUtils.localize(monthKeys[i]).trim();

        }

        setSpinnerItems(monthSpinner, monthNames);

    }

    /**
     * Fills the initial spinner arrays before createCustomView installs them: 31 days, all 12
     * months and every year from 1900 to the current one.
     */
    private void initSpinnerData() {
        days = new String[31];
        monthNames = new String[12];

        for (int i = 0; i < days.length; i++) {

            String str = i + 1 + "";
            if (i + 1 < 10) {
                str = "0" + (i + 1);
            }
            days[i] = str;

        }
        for (int i = 0; i < monthNames.length; i++) {
            monthNames[i] = AppUtils.localize(monthKeys[i]).trim();
        }

        Calendar c = Calendar.getInstance();
        int currYear = c.get(Calendar.YEAR);
        // One slot per year from 1900 to the current year inclusive, so a current year Y gives Y −
        // 1899 entries, ascending with the current year last.
        years = new String[currYear - 1900 + 1];
        int year = 1900;

        for (int i = 0; i < years.length; i++) {

            // The check always holds because the array length stops at the current year, so every
            // slot is filled.
            if (year + i <= currYear) {
                years[i] = (year + i) + "";
            }
        }
    }
}
