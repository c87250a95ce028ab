/*
 * Runs a two-page profile-creation form. It collects name, gender, birthdate or age, marital
 * status, blood group and, for one package, a city, then posts the profile to the server on a
 * background task. onCreate loads the primary locations and fonts, then bindViews wires the views
 * and calls loadUserData, which fills the form from preferences, the launching intent's extras or
 * scan data handed over through the application context. loadLookups and selectLookupId turn each
 * selection into a lookup id through three shared parallel lists and store it in static fields
 * that RegistrationTask reads when building the request. After the server replies,
 * RegistrationTask and onResult either return the new member to the caller, log the user in again
 * or open the next screen.
 */
package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.DatePickerFragment;
import com.selsadex.model.AddressInfo;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.LocationItem;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.Reminder;
import com.selsadex.model.SearchParams;
import com.selsadex.model.ServerErrorMapper;
import com.selsadex.model.custom.views.RoundedImageView;
import com.selsadex.view.PatientRegistration;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.controller.TextSpinnerAdapter;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons, the item listener for the city spinner, and the
 * StringCallback that receives dialog choices through onResult.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener,
                                                                  AdapterView.OnItemSelectedListener, StringCallback {
    /**
     * Static, so these ids are shared by every instance of the activity and keep a value set by an
     * earlier instance until selectLookupId overwrites them; submitRegistration treats a zero
     * bloodGroupId as not chosen.
     */
    static int nationalityId = 0, citizenshipId = 0, identityTypeId = 0,bloodGroupId = 0  ;

    /**
     * Filled by selectLookupId from the lookup lists; genderId is always sent by
     * submitRegistration, maritalStatusId only when non-zero.
     */
    static int genderId, maritalStatusId, phoneTypeId, emailTypeId, prefixId;
    /**
     * activityContext feeds the spinner adapter; applicationContext is used for toasts,
     * preferences, the database and the handover fields of CoreSystemContext.
     */
    private Context activityContext, applicationContext;
    private RelativeLayout loadingLayout;
    private ProgressBar loadingProgress;
    private MetropolisDatabase database;
    private ViewPager registrationPager;
    private TextView userNameView, maritalStatusView, genderView, bloodGroupView;
    private EditText firstNameEdit, middleNameEdit, lastNameEdit, dobEdit, ageEdit;
    private TextView birthdayLabel, ageToggleLabel;
    private Button marriedButton, singleButton, maleButton, femaleButton;
    private Button oPlusButton, oMinusButton, aPlusButton, aMinusButton, abPlusButton, abMinusButton, bPlusButton, bMinusButton;
    /**
     * Primary locations loaded in onCreate; bindViews builds the city spinner from them and
     * onItemSelected maps a chosen city name back to one of them.
     */
    private ArrayList<LocationItem> locations = new ArrayList<LocationItem>();
    private Button getStartedButton;
    private ImageButton prevButton, nextButton;
    private LinearLayout cityLayout;
    private Spinner citySpinner;
    /**
     * Id of the location picked in the city spinner; submitRegistration sends it only when it is
     * non-blank.
     */
    private String locationId;
    /**
     * True while the age field replaces the birthdate field; validateProfile then requires an age.
     */
    private boolean ageEntryMode;
    /**
     * Parsed from preferences or from the scan preferences in loadUserData; personId is replaced
     * by the server's reply after a successful submit.
     */
    private int userId, personId;
    private long patientId;
    private AppPreferences preferences;
    private LoginManager syncManager;
    /**
     * Photo chosen for the profile; when non-null it is uploaded after the profile is created and
     * attached as PNG bytes to the person returned to the caller.
     */
    private Bitmap profileBitmap;
    private RoundedImageView profileImage;
    private ImageView scanButton, backImage;
    /**
     * The person record sent to the server; several of its fields carry registration data, for
     * example city holds the birthdate text and address the middle name.
     */
    private PatientRegistration personInfo;
    /**
     * serverMessage holds the server's msgToClient from the last submit and decides the navigation
     * in onResult and onPostExecute; formattedDob is the birthdate in the request format.
     */
    private String currentPhotoPath, formattedDob, serverMessage = "";
    /**
     * Loaded from the app's font assets in onCreate before bindViews applies them.
     */
    private Typeface fontLight, fontRegular, fontSemibold;

    /**
     * Currently selected birth date, with month zero-based as in Calendar; these values seed the
     * date picker and the age-to-birthdate conversion.
     */
    int day = 1;
    int month = 0;
    int year = 1980;
    /**
     * Read from the launching intent's extras in loadUserData; an absent extra makes the field
     * null, which the checks below treat differently from an empty string.
     */
    private String action = "", type = "", from = "";
    /**
     * The initializer copies the button fields while they are still null, so every slot is null
     * until bindViews assigns the eight buttons in the order O+, O-, A+, A-, AB+, AB-, B+, B-.
     */
    private Button[] bloodGroupButtons = {oPlusButton, oMinusButton, aPlusButton, aMinusButton, abPlusButton, abMinusButton,
                                          bPlusButton, bMinusButton};
    /**
     * Working copy of the form values; the empty-string defaults let calls such as
     * maritalStatus.equals run before any value is loaded.
     */
    String socialUserId = "", userName = "", firstName = "", middleName = "", lastName = "", gender = "", dob = "", phone = "",
                                                                                                                   password = "", age = "", maritalStatus = "", bloodGroup = "";
    /**
     * Parallel lists in which lookupLabels.get(i) and lookupIds.get(i) describe the same lookup
     * item; loadLookups appends without clearing, so several lookup types share one pair of lists.
     */
    ArrayList<SearchParams> lookupItems = new ArrayList<SearchParams>();
    ArrayList<String> lookupLabels = new ArrayList<String>();
    ArrayList<Integer> lookupIds = new ArrayList<Integer>();


    /**
     * Derives the birthdate by subtracting the typed age from the current year while keeping the
     * stored day and month; with age 30 and the defaults day 1, month 0, the text becomes "1 /1 /"
     * followed by the current year minus 30. A non-integer age text throws NumberFormatException.
     */
    private void updateDobFromAge() {
        int sysYear = Calendar.getInstance().get(Calendar.YEAR);
        year = sysYear - Integer.parseInt(ageEdit.getText().toString());
        dobEdit.setText(day + " /" + (month + 1) + " /" + year);
    }

    /**
     * Marks the blood group button with the given view id as selected (filled background, white
     * text) and resets the other seven to the plain style, so at most one appears selected.
     */
    private void highlightBloodGroupButton(int id) {
        for (int i = 0; i < bloodGroupButtons.length; i++) {
            if (bloodGroupButtons[i].getId() == id) {
                bloodGroupButtons[i].setBackgroundResource(R.drawable.submit_button_bg);
                bloodGroupButtons[i].setTextColor(getResources().getColor(R.color.White));
            } else {
                bloodGroupButtons[i].setBackgroundResource(R.drawable.edt_bg_white_square);
                bloodGroupButtons[i].setTextColor(getResources().getColor(R.color.Black));
            }
        }
    }

    /**
     * Accepts a picked date only if it is not after today, comparing year, then month, then day; a
     * rejected date shows a toast and leaves the text, the age and the stored fields unchanged.
     */
    final void setDateOfBirth(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH);
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);
        boolean invalidDate = false;

        if (year > currentYear) {
            invalidDate = true;
        } else {
            if (year == currentYear) {
                if (month > currentMonth) {
                    invalidDate = true;
                } else {
                    if (month == currentMonth && day > currentDay) {
                        invalidDate = true;
                    }
                }
            }
        }
        if (invalidDate) {
            Toast.makeText(applicationContext, "Please select valid date", Toast.LENGTH_LONG).show();
        } else {
            String dob = String.valueOf(day) + " /" + String.valueOf(month + 1) + " /" + String
                    .valueOf(year);
            dobEdit.setText(dob);

            int selectedYear = year;
            int selectedMonth = month;
            int selectedDay = day;
            Calendar calDOB = Calendar.getInstance();
            calDOB.set(selectedYear, selectedMonth, selectedDay);
            // The age is the plain difference of calendar years, so a birth year 30 years back
            // gives 30 even when this year's birthday is still ahead.
            int resultYear = cal.get(Calendar.YEAR) - calDOB.get(Calendar.YEAR);
            int resultDays = cal.get(Calendar.DAY_OF_YEAR);
            int resultDaysOfDOB = calDOB.get(Calendar.DAY_OF_YEAR);
            int ageYears = resultYear;
            int ageDays = resultDays - resultDaysOfDOB;

            // The fields are stored only after the date passed the check, so the picker reopens at
            // the last accepted date.
            this.year = year;
            this.day = day;
            this.month = month;
            ageEdit.setText(String.valueOf(ageYears));
        }
    }

    /**
     * Handles the button chosen in a dialog: the cancel action closes the screen with a slide-out,
     * and "ok" repeats the post-registration navigation only when serverMessage holds one of the
     * two success strings.
     */
    @Override
    public void onResult(String str) {
        if (str.equals(AppConstants.dialogActionCancelProcess)) {
            finish();
            overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
        } else if (str.equals("ok")) {
            if (serverMessage.equals(getResources().getString(R.string.success)) || serverMessage.equals(
                    getResources().getString(R.string.successwithresponse))) {
                // from starts as an empty string and becomes null only when the launching extras
                // had no "from" entry, so the AddMember branch below runs only in that case.
                if (from != null) {
                    if (from.equals("Login")) {
                        Class<?> cls = null;
                        try {
                            // Picks the next screen by package and by AppConstants.counter; for
                            // the metropolis package a counter matching none of the listed modes
                            // leaves cls null.
                            if (getPackageName().equals("com.selsadex.metropolis")) {
                                // Stores the first name and clears the partial-registration flag
                                // before leaving the screen.
                                preferences.putString("FIRSTNAME", firstName);
                                preferences.putBoolean("IS_REGISTERPARTIAL", false);
                                preferences.commit();
                                if (AppConstants.counter == AppConstants.modeSeventeenth) {
                                    cls = Class.forName("com.selsadex.metropolis.controller.LabTestORHealthPackageActivity");
                                } else if (AppConstants.counter == AppConstants.modeFifteenth) {
                                    cls = Class.forName("com.selsadex.metropolis.view.MyLabReportsActivity");
                                } else if (AppConstants.counter == AppConstants.modeSecond) {
                                    cls = Class.forName("com.selsadex.xtremum.view.MyFamilyActivity");
                                } else if (AppConstants.counter == AppConstants.modeSeventh) {
                                    cls = Class.forName("com.selsadex.metropolis.view.Feedback");
                                } else if (AppConstants.counter == AppConstants.modeThirteenth) {
                                    cls = Class.forName("com.selsadex.metropolis.controller.RequestHealthPackagesActivity");
                                }
                            } else {
                                cls = Class.forName("com.selsadex.xtremum.view.MyFamilyActivity");
                            }
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        // When the counter equals requestCodeA the screen just closes instead of
                        // opening cls.
                        if (AppConstants.counter == AppConstants.requestCodeA) {
                            finish();
                            overridePendingTransition(R.anim.top_out, R.anim.bottom_out);
                        } else {
                            Intent intent = new Intent(RegistrationActivity.this, cls);
                            // NEW_TASK is required because the activity is started from the
                            // application context rather than from this activity; the original
                            // extras are passed on to the next screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (getIntent().getExtras() != null)
                                intent.putExtras(getIntent().getExtras());
                            applicationContext.startActivity(intent);
                            finish();
                        }
                        overridePendingTransition(R.anim.top_out, R.anim.bottom_out);
                    } else {
                        // Any other origin logs in again with the stored user name and password,
                        // after clearing the stored USERID.
                        userName = preferences.getString("USER_NAME");
                        password = AppPreferences.getPassword();
                        preferences.putString("USERID", null);
                        preferences.commit();
                        setIntent(getIntent());
                        syncManager.loginWithProgressBar(RegistrationActivity.this, loadingProgress, userName, password);
                    }
                } else if (action != null && action.equals("AddMember")) {
                    // Returns the new member to the caller: the ids come from the server reply,
                    // and names, birthdate, gender and address come from personInfo. The tags are
                    // read by position 0 and 1, so personInfo needs at least two tags and a
                    // non-null addressInfo.
                    Intent intent = new Intent();
                    intent.putExtra("memberId", personId);
                    intent.putExtra("patientId", patientId);
                    intent.putExtra("fName", personInfo.givenName);
                    intent.putExtra("lName", personInfo.familyName);
                    intent.putExtra("dob", formattedDob);
                    intent.putExtra("genderId", genderId);
                    intent.putExtra("gender", personInfo.insurance);
                    intent.putExtra("number", personInfo.tags.get(0).type);
                    intent.putExtra("email", personInfo.tags.get(1).type);
                    AddressInfo addressInfo = personInfo.addressInfo;
                    intent.putExtra("street", addressInfo.street);
                    intent.putExtra("cityName", addressInfo.cityName);
                    intent.putExtra("stateName", addressInfo.stateName);
                    intent.putExtra("zipCode", addressInfo.zipcodeName);
                    intent.putExtra("bloodGrp", personInfo.visitType);
                    intent.putExtra("relation", personInfo.referrer);
                    // The photo is compressed to PNG at quality 100 and stored on personInfo,
                    // which is handed to the next screen through the application context's
                    // viewSecond field.
                    if (profileBitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        profileBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        personInfo.setPhoto(byteArray);
                    }
                    ((CoreSystemContext) applicationContext).viewSecond = personInfo;
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    /**
     * Collects lookup items from database and stores key, value tags and the index in lists.
     */
    private void loadLookups(String lookupType) {
        // Replaces lookupItems with this type's database rows, then appends to lookupLabels and
        // lookupIds only the items this type keeps. Each id is status parsed as an integer, so a
        // non-numeric status throws NumberFormatException.
        lookupItems = database.getMlovItemsByType(lookupType);
        Iterator<SearchParams> iterator = lookupItems.iterator();
        SearchParams searchItem;
        while (iterator.hasNext()) {
            searchItem = iterator.next();
            // Telecom equipment keeps only the CP and X_400 items, both stored under their code
            // rather than their display text.
            if (lookupType.equals(AppConstants.telecomEquipmentType)) {
                if (searchItem.label.equals("CP")) {
                    lookupLabels.add(searchItem.label);
                    lookupIds.add(Integer.valueOf(searchItem.status));
                } else if (searchItem.label.equals("X_400")) {
                    lookupLabels.add(searchItem.label);
                    lookupIds.add(Integer.valueOf(searchItem.status));
                }
            } else if (lookupType.equals(AppConstants.telecomUseCodeType)) {
                if (searchItem.label.equals("PRN")) {
                    lookupLabels.add(searchItem.label);
                    lookupIds.add(Integer.valueOf(searchItem.status));
                }
            } else if (lookupType.equals(AppConstants.genderType)) {
                if (searchItem.query.equals("Male")) {
                    lookupLabels.add(searchItem.query);
                    lookupIds.add(Integer.valueOf(searchItem.status));
                } else if (searchItem.label.equals("F")) {
                    lookupLabels.add(searchItem.query);
                    lookupIds.add(Integer.valueOf(searchItem.status));
                }
            } else if (lookupType.equals(AppConstants.maritalStatusType)) {
                if (searchItem.label.equals("M")) {
                    lookupLabels.add(searchItem.query);
                    lookupIds.add(Integer.valueOf(searchItem.status));
                } else if (searchItem.label.equals("S")) {
                    lookupLabels.add(searchItem.query);
                    lookupIds.add(Integer.valueOf(searchItem.status));
                }
            } else if (lookupType.equals(AppConstants.bloodGroupType)) {
                lookupLabels.add(searchItem.query);
                lookupIds.add(Integer.valueOf(searchItem.status));
            } else if (lookupType.equals(AppConstants.addressType)) {
                if (searchItem.label.equals("H")) {
                    lookupLabels.add(searchItem.query);
                }
                lookupIds.add(Integer.valueOf(searchItem.status));

            }  else if (lookupType.equals(AppConstants.relationType)) {
                lookupLabels.add(searchItem.query);
                lookupIds.add(Integer.valueOf(searchItem.status));

            }
        }
    }

    /**
     * Compares each label for the selected label and set global id corresponding to the matching
     * index.
     */
    private void selectLookupId(final String lookupType, final String selectedLabel) {
        // Scans the shared parallel lists for the first label equal to selectedLabel and copies
        // its id into the static field chosen by lookupType. The match does not check which type
        // the item was loaded for, and a label that is not found leaves the field unchanged.
        for (int j = 0; j < lookupIds.size(); j++) {
            if (lookupLabels.get(j).toString().equals(selectedLabel)) {
                int lookupId = lookupIds.get(j);
                if (lookupType.equals(AppConstants.genderType)) {
                    genderId = lookupId;
                    break;
                } else if (lookupType.equals(AppConstants.bloodGroupType)) {
                    bloodGroupId = lookupId;
                    break;
                } else if (lookupType.equals(AppConstants.maritalStatusType)) {
                    maritalStatusId = lookupId;
                    break;
                } else if (lookupType.equals(AppConstants.telecomEquipmentType)) {
                    phoneTypeId = lookupId;
                    break;
                } else if (lookupType.equals(AppConstants.telecomUseCodeType)) {
                    emailTypeId = lookupId;
                    break;
                } else if (lookupType.equals(AppConstants.addressType)) {
                    prefixId = lookupId;
                    break;
                }  else if (lookupType.equals(AppConstants.searchCityKey)) {
                    nationalityId = lookupId;
                    break;
                } else if (lookupType.equals(AppConstants.searchStateKey)) {
                    citizenshipId = lookupId;
                    break;
                } else if (lookupType.equals(AppConstants.searchZipcodeKey)) {
                    identityTypeId = lookupId;
                    break;
                } else if (lookupType.equals(AppConstants.relationType)) {
                    relationshipId = lookupId;
                    break;
                }
            }
        }
    }

    /**
     * Static like the other ids; filled from the relation lookup and sent only with AddMember
     * submissions when non-zero.
     */
    static int relationshipId;
    /**
     * Looks up every view, styles the header per package, wires the listeners and the pager, fills
     * the city spinner, and ends by calling loadUserData. It runs from onCreate and again when the
     * scanner returns, so every step must be repeatable.
     */
    private void bindViews() {
        loadingLayout = (RelativeLayout)findViewById(R.id.rltPbLoading);
        loadingProgress = (ProgressBar)findViewById(R.id.pbLoading);
        registrationPager = (ViewPager)findViewById(R.id.viewPagerUserRegistration);
        userNameView = (TextView)findViewById(R.id.txtUserName);
        maritalStatusView = (TextView)findViewById(R.id.txtUserMaritalStatus);
        genderView = (TextView)findViewById(R.id.txtUserGender);
        bloodGroupView = (TextView)findViewById(R.id.txtUserBloodGroup);
        firstNameEdit = (EditText)findViewById(R.id.edtFirstName);
        middleNameEdit = (EditText)findViewById(R.id.edtMiddleName);
        lastNameEdit = (EditText)findViewById(R.id.edtLastName);
        dobEdit = (EditText)findViewById(R.id.edtUserDOB);
        ageEdit = (EditText)findViewById(R.id.edtUserAge);
        birthdayLabel = (TextView)findViewById(R.id.txtUserBirthday);
        ageToggleLabel = (TextView)findViewById(R.id.txtUserAge);
        View headerLayout = findViewById(R.id.inHeader);
        TextView title = (TextView)headerLayout.findViewById(R.id.txtHeaderTitle);
        scanButton = (ImageView)headerLayout.findViewById(R.id.imgRightHeader);
        scanButton.setVisibility(View.VISIBLE);
        backImage = (ImageView)headerLayout.findViewById(R.id.imgLeftHeader);
        title.setText("Create your profile");
        ageToggleLabel.setPaintFlags(ageToggleLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        marriedButton = (Button)findViewById(R.id.btnUserMarried);
        singleButton = (Button)findViewById(R.id.btnUserSingle);
        maleButton = (Button)findViewById(R.id.btnUserMale);
        femaleButton = (Button)findViewById(R.id.btnUserFemale);
        // Fills the slots that the field initializer left null; onClick and
        // highlightBloodGroupButton rely on this index order.
        bloodGroupButtons[0] = (Button)findViewById(R.id.btnUserOPlus);
        bloodGroupButtons[1] = (Button)findViewById(R.id.btnUserOMinus);
        bloodGroupButtons[2] = (Button)findViewById(R.id.btnUserAPlus);
        bloodGroupButtons[3] = (Button)findViewById(R.id.btnUserAMinus);
        bloodGroupButtons[4] = (Button)findViewById(R.id.btnUserABPlus);
        bloodGroupButtons[5] = (Button)findViewById(R.id.btnUserABMinus);
        bloodGroupButtons[6] = (Button)findViewById(R.id.btnUserBPlus);
        bloodGroupButtons[7] = (Button)findViewById(R.id.btnUserBMinus);
        cityLayout = (LinearLayout)findViewById(R.id.lnrCity);
        citySpinner = (Spinner)findViewById(R.id.spnrCity);
        // The city row is shown only for the metropolis package.
        cityLayout.setVisibility(View.GONE);
        if (applicationContext.getPackageName().equalsIgnoreCase("com.selsadex.metropolis")) {
            cityLayout.setVisibility(View.VISIBLE);
        }
        getStartedButton = (Button)findViewById(R.id.btnUserGetStarted);
        prevButton = (ImageButton)findViewById(R.id.imgbtnPrev);
        nextButton = (ImageButton)findViewById(R.id.imgbtnNext);
        // The previous button always returns to page 0, shows the next arrow and focuses the first
        // name.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrationPager.setCurrentItem(0);
                nextButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.INVISIBLE);
                AppUtils.showKeyboard(firstNameEdit, RegistrationActivity.this);
            }
        });
        // The next button moves to page 1 only when validateProfile accepts page 0.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateProfile()) {
                    nextButton.setVisibility(View.INVISIBLE);
                    prevButton.setVisibility(View.VISIBLE);
                    registrationPager.setCurrentItem(1);
                }
            }
        });
        // Header colours and arrow icons differ for the xtremum package.
        if (getPackageName().equals("com.selsadex.xtremum")) {
            title.setTextColor(getResources().getColor(R.color.White));
            headerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.titlebar_bottom_border));
            backImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_top_back));
            scanButton.setBackgroundResource(R.drawable.ic_import_profile);
            nextButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_down_arrow_round_white));
            prevButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_down_arrow_round_white));
            findViewById(R.id.headerHorizontalLine).setBackgroundColor(
                    Color.TRANSPARENT);
        } else {
            scanButton.setBackgroundResource(R.drawable.ic_import_profile_selected);
        }
        firstNameEdit.setTypeface(fontLight);
        middleNameEdit.setTypeface(fontLight);
        lastNameEdit.setTypeface(fontLight);
        userNameView.setTypeface(fontRegular);
        maritalStatusView.setTypeface(fontRegular);
        genderView.setTypeface(fontRegular);
        bloodGroupView.setTypeface(fontRegular);
        dobEdit.setTypeface(fontRegular);
        ageEdit.setTypeface(fontRegular);
        birthdayLabel.setTypeface(fontRegular);
        ageToggleLabel.setTypeface(fontRegular);
        marriedButton.setTypeface(fontRegular);
        singleButton.setTypeface(fontRegular);
        maleButton.setTypeface(fontRegular);
        femaleButton.setTypeface(fontRegular);
        bloodGroupButtons[0].setTypeface(fontRegular);
        bloodGroupButtons[1].setTypeface(fontRegular);
        bloodGroupButtons[2].setTypeface(fontRegular);
        bloodGroupButtons[3].setTypeface(fontRegular);
        bloodGroupButtons[4].setTypeface(fontRegular);
        bloodGroupButtons[5].setTypeface(fontRegular);
        bloodGroupButtons[6].setTypeface(fontRegular);
        bloodGroupButtons[7].setTypeface(fontRegular);
        getStartedButton.setTypeface(fontRegular);
        registrationPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // position receives the index of the newly selected page. A swipe to page 1 is sent back to
            // page 0 when validateProfile fails, so the second page can only be reached with a
            // valid first page, just as with the next button.
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    if (validateProfile()) {
                        nextButton.setVisibility(View.INVISIBLE);
                        prevButton.setVisibility(View.VISIBLE);
                        registrationPager.setCurrentItem(1);
                    } else {
                        registrationPager.setCurrentItem(0);
                    }
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                    prevButton.setVisibility(View.INVISIBLE);
                    registrationPager.setCurrentItem(position);
                }
            }
        });
        scanButton.setOnClickListener(this);
        dobEdit.setOnClickListener(this);
        birthdayLabel.setOnClickListener(this);
        ageToggleLabel.setOnClickListener(this);
        marriedButton.setOnClickListener(this);
        singleButton.setOnClickListener(this);
        maleButton.setOnClickListener(this);
        femaleButton.setOnClickListener(this);
        bloodGroupButtons[0].setOnClickListener(this);
        bloodGroupButtons[1].setOnClickListener(this);
        bloodGroupButtons[2].setOnClickListener(this);
        bloodGroupButtons[3].setOnClickListener(this);
        bloodGroupButtons[4].setOnClickListener(this);
        bloodGroupButtons[5].setOnClickListener(this);
        bloodGroupButtons[6].setOnClickListener(this);
        bloodGroupButtons[7].setOnClickListener(this);
        cityLayout.setOnClickListener(this);
        citySpinner.setOnItemSelectedListener(this);
        getStartedButton.setOnClickListener(this);
        // City names go into a TreeSet, which sorts them and drops duplicates, so spinner
        // positions follow this list and not the locations list; onItemSelected therefore maps the
        // chosen name back to a location.
        if (locations.size() > 0) {
            ArrayList<String> labList = new ArrayList<>();
            ArrayList<LocationItem> list = locations;
            TreeSet<String> set = new TreeSet<>();
            for (LocationItem location : list) {
                String locationCity = location.city;
                if (locationCity != null) {
                    set.add(locationCity);
                }
            }
            labList.addAll(set);
            TextSpinnerAdapter cusSpinnAdapter = new TextSpinnerAdapter(activityContext, R.layout.layout_spnr_item_lab_test,
                                                                        labList);
            citySpinner.setAdapter(cusSpinnAdapter);
            // Preselects the previously stored city when it is still in the list.
            String cityName = preferences.getString("CITY", null);
            if (cityName != null) {
                int cityNameIndex = labList.indexOf(cityName);
                if (cityNameIndex != -1) {
                    citySpinner.setSelection(cityNameIndex);
                }
            }
        }

        /**Get user data from preferences **/
        loadUserData();

    }

    /**
     * this method is for load user data to fields
     */
    private void loadUserData() {
        // A missing or non-numeric USERID or PERSONID throws NumberFormatException, which is
        // caught and leaves the id at its previous value; if USERID fails, PERSONID is not read at
        // all.
        try {
            userId = Integer.parseInt(preferences.getString("USERID"));
            personId = Integer.parseInt(preferences.getString("PERSONID"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // Defaults come from preferences, including the names, gender and birthdate stored for a
        // social login.
        userName = preferences.getString("USER_NAME");
        password = AppPreferences.getPassword();
        phone = preferences.getString("USER_PHONE");
        firstName = preferences.getString("socialUserFName");
        lastName = preferences.getString("socialUserLName");
        gender = preferences.getString("socialuserGender");
        dob = preferences.getString("socialuserDOB");

        // Create profile after QRCode or AADHAR scanned for social user.
        Intent i = getIntent();
        // The extras select the flow through action, type and from; Bundle.getString returns null
        // for an absent key, so these fields can become null here.
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            action = bundle.getString("action");
            type = bundle.getString("type");
            from = bundle.getString("from");
            if (!TextUtils.isEmpty(type)) {
                // After a scan, the values that onClick saved to the "pref" file before opening
                // the scanner are restored, overriding the preference values read above.
                if (type.equals("QRCodeScan") || type.equals("AadharCodeScan")) {
                    SharedPreferences sharedPreferences = getSharedPreferences("pref", 0);
                    SharedPreferences settings = sharedPreferences;
                    socialUserId = settings.getString("socialuserID", "");
                    userName = settings.getString("userEmail", "");
                    firstName = settings.getString("userFname", "");
                    lastName = settings.getString("userLname", "");
                    gender = settings.getString("userGender", "");
                    dob = settings.getString("userDOB", "");
                    userId = settings.getInt("userID", 0);
                    personId = settings.getInt("personID", 0);
                    phone = settings.getString("userPhone", "");
                    password = settings.getString("userPassword", "");
                    from = settings.getString("from", "");
                    if (type.equals("AadharCodeScan")) {
                        // Social user details got from intent.
                        String name = bundle.getString("aadharName"); // Full
                        // name of
                        // aadhar
                        // scanned user
                        if (name.trim().contains(" ")) {
                            // Split the total name to first and last in case there is a space.
                            String[] splitStr = name.split(" ");
                            // With two words the name becomes first and last; with three or more,
                            // words 0 and 2 are used, so for "A B C" A is the first name and C the
                            // last, and any further words are dropped.
                            if (splitStr.length == 2) {
                                // In case, when first and last name are only given.
                                firstName = splitStr[0];
                                lastName = splitStr[1];
                            } else {
                                // In case, when first last and middle names are given.
                                firstName = splitStr[0];
                                lastName = splitStr[2]; // Taking only last name, if there is middle and last names are given.
                            }
                        } else {
                            // A single word becomes the first name, and the last name keeps its
                            // earlier value.
                            firstName = name.trim();
                        }
                        gender = bundle.getString("aadharGender");
                    }
                }
            }
        }

        // personInfo is recreated on every run; for a QR scan it is replaced by the record handed
        // over in viewFirst, which is then cleared so it is taken only once.
        personInfo = new PatientRegistration();
        if (type != null && type.equals("QRCodeScan")) {
            personInfo = ((CoreSystemContext)applicationContext).viewFirst;
            ((CoreSystemContext)applicationContext).viewFirst = null;
            // Selected tags supply the user name (X_400) and the phone (CP).
            for (Reminder rem : personInfo.tags) {
                if (rem.selected) {
                    if (rem.value.equals("X_400")) {
                        userName = rem.type;
                    } else if (rem.value.equals("CP")) {
                        phone = rem.type;
                    }
                }
            }
            if (personInfo.givenName != null || personInfo.familyName != null) {
                firstName = personInfo.givenName;
                lastName = personInfo.familyName;
            }

            // In the scanned record, phone carries the marital status, insurance the gender, city
            // the birthdate text, notes the age and visitType the blood group.
            if (personInfo.phone != null) {
                maritalStatus = personInfo.phone;
            }

            if (personInfo.insurance != null) {
                gender = personInfo.insurance;
            }

            // The birthdate text is split on "/" into day, month and year, with the month kept as
            // written; an empty city text leaves dob empty.
            String date = "";
            String temp = personInfo.city;
            if (temp.length() > 0) {
                String[] dateParts = temp.split("/");
                date = temp;
                day = Integer.parseInt(dateParts[0].trim());
                month = Integer.parseInt(dateParts[1].trim());
                year = Integer.parseInt(dateParts[2].trim());
            }
            dob = date;
            age = personInfo.notes;

            if (personInfo.visitType != null) {
                bloodGroup = personInfo.visitType;
            }
        }

        Calendar.getInstance();
        new DatePicker(applicationContext);

        // The lookup lists are cleared here because loadLookups only appends; gender, marital
        // status and blood group items then share the lists.
        lookupItems.clear();
        lookupLabels.clear();
        lookupIds.clear();

        if (type != null) {
            type.equals("QRCodeScan");
        }

        loadLookups(AppConstants.genderType);
        loadLookups(AppConstants.maritalStatusType);
        loadLookups(AppConstants.bloodGroupType);

        // Add default contact tags
        selectLookupId(AppConstants.telecomUseCodeType, "X_400"); // E-Mail
        selectLookupId(AppConstants.telecomEquipmentType, "CP"); // Mobile phone

        // Set data to fields
        if (firstName != null && firstName != null) { // In case of social login,
            // Social or scanned names fill both name fields; otherwise the first name field takes
            // focus.
            firstNameEdit.setText(firstName);
            lastNameEdit.setText(lastName);
        } else {
            firstNameEdit.requestFocus();
        }

        // Restores the marital status button and id from the scanned or remembered value; anything
        // other than Married is shown as Single.
        if (!maritalStatus.equals("")) {
            if (maritalStatus.equalsIgnoreCase("Married")) {
                marriedButton.setBackgroundResource(R.drawable.submit_button_bg);
                selectLookupId(AppConstants.maritalStatusType, "Married");
            } else {
                singleButton.setBackgroundResource(R.drawable.submit_button_bg);
                selectLookupId(AppConstants.maritalStatusType, "Single");
            }
        }
        if (gender != null) {
            if (!gender.equals("")) {
                // "Male" or "0" selects the male button; any other non-empty value selects female.
                if (gender.equalsIgnoreCase("Male") || gender.equalsIgnoreCase("0")) {
                    maleButton.setBackgroundResource(R.drawable.submit_button_bg);
                    selectLookupId(AppConstants.genderType, "Male");
                } else {
                    femaleButton.setBackgroundResource(R.drawable.submit_button_bg);
                    selectLookupId(AppConstants.genderType, "Female");
                }
            }
        }
        // Here the parts are read as month, day and year, with the month reduced by one for
        // Calendar before setDateOfBirth validates it.
        if (!TextUtils.isEmpty(dob)) {
            String[] splitDOB = dob.trim().split("/");
            if (splitDOB.length > 2) {
                setDateOfBirth(Integer.parseInt(splitDOB[2].trim()),
                               Integer.parseInt(splitDOB[0].trim()) - 1,
                               Integer.parseInt(splitDOB[1].trim()));
                // The fields are set again because setDateOfBirth leaves them unchanged when it
                // rejects a date after today.
                year = Integer.parseInt(splitDOB[2].trim());
                month = Integer.parseInt(splitDOB[0].trim()) - 1;
                day = Integer.parseInt(splitDOB[1].trim());
            }
        }
        // Finds the button whose text equals the remembered blood group, marks it and sets
        // bloodGroupId.
        if (!bloodGroup.equals("")) {
            for (int j = 0; j < bloodGroupButtons.length; j++) {
                if (bloodGroupButtons[j].getText().toString().equals(bloodGroup)) {
                    bloodGroupButtons[j].setBackgroundResource(R.drawable.submit_button_bg);
                    selectLookupId(AppConstants.bloodGroupType, bloodGroup);
                    break;
                }
            }
        }

        // A fresh adapter is installed on each run, and page 0 is shown.
        RegistrationPagerAdapter adapterRegistration = new RegistrationPagerAdapter();
        registrationPager.setAdapter(adapterRegistration);
        registrationPager.setCurrentItem(0);
    }

    /**
     * Takes a View so it can serve as a click handler; like onBackPressed, it resets
     * AppConstants.counter and asks before cancelling.
     */
    public void BackPress(View v) {
        AppConstants.counter = 0;
        confirmCancel();
    }

    /**
     * The pages are not inflated: instantiateItem returns the two scroll views already in the
     * activity layout, and isViewFromObject compares by identity because the returned object is
     * the view itself.
     */
    final class RegistrationPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.scrollViewPageFirst;
                    break;
                case 1:
                    resId = R.id.scrollViewPageSecond;
                    break;
            }
            return findViewById(resId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Shows a no/yes confirmation whose action code is dialogActionCancelProcess, the value
     * onResult checks to close the screen.
     */
    private void confirmCancel() {
        DialogHelper dHelper = new DialogHelper();
        dHelper.showConfirmDialog(RegistrationActivity.this, getString(R.string.no),
                                  getString(R.string.yes),
                                  getString(R.string.CancelAlertMessage), AppConstants.dialogActionCancelProcess);
    }

    /**
     * Submits the profile off the main thread: onPreExecute shows the loading overlay,
     * doInBackground runs submitRegistration, and onPostExecute hides the overlay, reports the
     * outcome and navigates. Results travel through responseMessage, photoUploadFailed and the
     * activity's serverMessage, personId and patientId, not through the return value.
     */
    public final class RegistrationTask extends AsyncTask {
        private ApiClient client;
        private ServerErrorMapper mapper;
        /**
         * The user-facing outcome; the exact text "Profile created successfully!" marks success
         * and is compared in onPostExecute.
         */
        private String responseMessage = "";
        /**
         * Set when, after the profile was created, the photo upload reply is not a success or
         * cannot be parsed.
         */
        private boolean photoUploadFailed;

        /**
         * Builds the request JSON from personInfo and the static lookup ids, posts it and records
         * the outcome; without a network connection it only sets the message and sends nothing.
         */
        @SuppressLint("SimpleDateFormat")
        private String submitRegistration() {
            if (NetworkHelper.isNetworkConnected(applicationContext)) {
                JSONObject profileJson = new JSONObject();
                try {
                    profileJson.put("client", "apa");
                    profileJson.put("version", "1.0");
                    profileJson.put("userId", userId);
                    profileJson.put("personId", personId);
                    profileJson.put("genderId", genderId);
                    // Blood group and marital status are sent only when an id was chosen, that is
                    // non-zero.
                    if (bloodGroupId != 0) {
                        profileJson.put("bloodGroup", bloodGroupId);
                    }
                    if (maritalStatusId != 0) {
                        profileJson.put("maritalStatusId", maritalStatusId);
                    }
                    profileJson.put("fname", personInfo.givenName);
                    profileJson.put("mname", personInfo.address); // persponInfo.address --> used at registration as middle name
                    profileJson.put("lname", personInfo.familyName);
                    try {
                        // personInfo.city holds the birthdate text "day /month /year", which is
                        // reparsed and sent as, for example, "05 Mar, " plus the year and "
                        // 12:00:00 AM"; the month abbreviation follows the default locale, and a
                        // text that does not parse skips the field.
                        String temp = personInfo.city;
                        if (temp.length() > 0) {
                            SimpleDateFormat sdf1 = new SimpleDateFormat("dd /MM /yyyy");
                            Date dateObj = sdf1.parse(temp);
                            Logger.log("TAG", "DOB, dateObj = " + dateObj.toString());
                            sdf1 = new SimpleDateFormat("dd MMM, yyyy");
                            formattedDob = sdf1.format(dateObj);
                            formattedDob = formattedDob.concat(" 12:00:00 AM");
                            profileJson.put("dateOfBirth", formattedDob);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // Insertion of contacts.
                    JSONObject contactJson;
                    // Only the X_400 tag is sent as a contact; isPrimary comes from selected, and
                    // personContactId is added only when name is set.
                    JSONArray profileJsonList = new JSONArray();
                    for (Reminder temp : personInfo.tags) {
                        if (temp.value.equals("X_400")) { // To insert only EMAIL object, for the created profile.
                            contactJson = new JSONObject();
                            contactJson.put("isPrimary", temp.selected);
                            contactJson.put("contact", temp.type);
                            contactJson.put("telecomEquipmentTypeMlovCode", temp.value);
                            contactJson.put("telecomUseCodeMlovCode", temp.notes);
                            if (temp.name != null) {
                                contactJson.put("personContactId", temp.name);
                            }
                            profileJsonList.put(contactJson);
                        }
                    }
                    profileJson.put("contacts", profileJsonList);

                    if (locationId != null && locationId.trim().length() > 0) {
                        profileJson.put("locationId", locationId);
                    }

                    // The endpoint is the configured server address followed by the fixed
                    // addOrUpdatePatientAsUser path.
                    String url =
                            getResources().getString(R.string.ipaddress) + "XtrWS/ClientAccess?&addOrUpdatePatientAsUser=";
                    // For a QR scan, JSONObject.put replaces the personId sent above with the
                    // scanned record's patientId, and the address and country ids come from the
                    // scanned record.
                    if (type != null && type.equals("QRCodeScan")) {
                        profileJson.put("isFromQrCode", true);
                        profileJson.put("personId", personInfo.patientId);
                        profileJson.put("personAddressId", personInfo.email);

                        if (applicationContext.getPackageName().equalsIgnoreCase("com.selsadex.metropolis"))
                            profileJson.put("locationId", locationId);
                        profileJson.put("countryId", personInfo.addressInfo.countryId);
                    }


                    // The relationship is sent only when adding a family member and a relation was
                    // chosen.
                    if (action != null && action.equals("AddMember") && relationshipId != 0) {
                        profileJson.put("relationshipId", relationshipId);
                    }

                    profileJson.put("dontRegister", false);
                    Logger.log("TAG", "Requested Json Object :-" + profileJson);
                    client = ApiClient.getInstance(applicationContext);
                    String response = ApiClient.postJsonRequest(profileJson, url);
                    Logger.log("TAG", "Response of Registraion :-" + response);
                    // serverMessage is reset before parsing, so a failed parse leaves it empty
                    // rather than holding an earlier result.
                    serverMessage = "";
                    JSONObject resultJson = new JSONObject(response);
                    String msg = resultJson.getString("msgToClient");
                    serverMessage = msg;
                    // Either success string counts as success; reply is itself a JSON string that
                    // supplies the new personId and, when present, patientId.
                    if (msg.equals(getResources().getString(R.string.success)) || msg.equals(
                            getResources().getString(R.string.successwithresponse))) {
                        responseMessage = "Profile created successfully!";
                        JSONObject replyJson = new JSONObject(resultJson.getString("reply"));
                        personId = replyJson.getInt("personId");
                        if (replyJson.has("patientId"))
                            patientId = replyJson.getLong("patientId");

                        // Upload image, if selected, corresponding to patient.
                        if (profileBitmap != null) {
                            // The upload is keyed by the new personId, so it can run only after
                            // the reply is parsed; a non-success reply sets photoUploadFailed
                            // without undoing the created profile.
                            String uploadResponse = ApiClient.uploadUserPhoto(getResources().getString(R.string.ipaddress), profileBitmap, personId);
                            Logger.log("TAG","RESPONSE for upload image = " +uploadResponse);
                            String uploadMessage = new JSONObject(uploadResponse).getString("msgToClient");
                            if (!uploadMessage.equals(getResources().getString(R.string.success))
                                    && !uploadMessage.equals(getResources().getString(R.string.successwithresponse))) {
                                photoUploadFailed = true;
                            }
                        }
                    } else {
                        // Other messages are turned into readable text by ServerErrorMapper.
                        mapper = ServerErrorMapper.getInstance();
                        responseMessage = "" + ServerErrorMapper.getErrorMessage(msg);
                    }
                } catch (JSONException e) {
                    // A JSONException after success was recorded keeps the success and, when a
                    // photo was chosen, reports the upload as failed; one thrown earlier replaces
                    // the message with a generic error.
                    e.printStackTrace();
                    if ("Profile created successfully!".equals(responseMessage))
                        photoUploadFailed = profileBitmap != null;
                    else
                        responseMessage = "Unable to process the server response";
                }
            } else
                responseMessage = "No internet connectivity available";
            // Callers read the outcome from the fields, so nothing is returned.
            return null;
        }

        @SuppressLint("SimpleDateFormat")
        @Override
        protected Object doInBackground(Object[] params) {
            // The execute arguments are not read; everything comes from activity fields.
            return submitRegistration();
        }

        /**
         * Runs on the main thread: it hides the overlay, warns about a failed photo upload, then
         * shows either a one-button error dialog or runs the success handling, followed by
         * navigation.
         */
        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute((String)result);
            loadingLayout.setVisibility(View.GONE);
            if (photoUploadFailed)
                Toast.makeText(applicationContext, "Profile created, but the photo could not be uploaded.", Toast.LENGTH_LONG).show();

            // Any result other than the exact success text opens a dialog whose Ok button calls
            // onResult("ok"), which navigates only if serverMessage was a success.
            if (responseMessage == null || !responseMessage.equalsIgnoreCase("Profile created successfully!")) {
                final DialogHelper dHelper = new DialogHelper();
                dHelper.callback = RegistrationActivity.this;
                final AlertDialog dialog = new AlertDialog.Builder(RegistrationActivity.this).create();
                View dialogView = getLayoutInflater().inflate(R.layout.add_dialog, null);
                TextView messageView = (TextView)dialogView.findViewById(R.id.txtMessage);
                Button okButton = (Button)dialogView.findViewById(R.id.btnAction1);
                Button secondButton = (Button)dialogView.findViewById(R.id.btnAction2);
                Button thirdButton = (Button)dialogView.findViewById(R.id.btnAction3);
                messageView.setText(responseMessage);
                okButton.setText("Ok");
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        dHelper.callback.onResult("ok");
                    }
                });
                secondButton.setVisibility(View.GONE);
                dialogView.findViewById(R.id.imgDialogHeader).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.verticalDivider2).setVisibility(View.GONE);
                thirdButton.setVisibility(View.GONE);
                dialog.setView(dialogView);
                dialog.show();
            } else { // Success Case
                // When the created person has no mrn, requests are enabled on the application
                // context.
                if (personInfo != null) {
                    if (personInfo.mrn == null) {
                        ((CoreSystemContext)applicationContext).setRequestsEnabled(true);
                    }
                }
            }
            // Navigate to next page
            if (serverMessage.equals(getResources().getString(R.string.success)) || serverMessage.equals(
                    getResources().getString(R.string.successwithresponse))) {
                // Same routing as onResult: from "Login" opens MyFamilyActivity, any other
                // non-null from logs in again, and a null from with AddMember returns the member
                // to the caller.
                if (from != null) {
                    if (from.equals("Login")) {
                        Class<?> cls = null;
                        try {
                            cls = Class.forName("com.selsadex.xtremum.view.MyFamilyActivity");
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(applicationContext, cls);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        applicationContext.startActivity(intent);
                        overridePendingTransition(R.anim.top_out, R.anim.bottom_out);
                    } else {
                        userName = preferences.getString("USER_NAME");
                        password = AppPreferences.getPassword();
                        preferences.putString("USERID", null);
                        preferences.commit();
                        setIntent(getIntent());
                        syncManager.loginWithProgressBar(RegistrationActivity.this, loadingProgress, userName, password);

                    }
                } else if (action != null && action.equals("AddMember")) {
                    Intent intent = new Intent();
                    intent.putExtra("memberId", personId);
                    intent.putExtra("patientId", patientId);
                    intent.putExtra("fName", personInfo.givenName);
                    intent.putExtra("lName", personInfo.familyName);
                    intent.putExtra("dob", formattedDob);
                    intent.putExtra("genderId", genderId);
                    intent.putExtra("gender", personInfo.insurance);
                    intent.putExtra("number", personInfo.tags.get(0).type);
                    intent.putExtra("email", personInfo.tags.get(1).type);
                    AddressInfo addressInfo = personInfo.addressInfo;
                    intent.putExtra("street", addressInfo.street);
                    intent.putExtra("cityName", addressInfo.cityName);
                    intent.putExtra("stateName", addressInfo.stateName);
                    intent.putExtra("zipCode", addressInfo.zipcodeName);
                    intent.putExtra("bloodGrp", personInfo.visitType);
                    intent.putExtra("relation", personInfo.referrer);
                    if (profileBitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        profileBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        personInfo.setPhoto(byteArray);
                    }
                    ((CoreSystemContext)applicationContext).viewSecond = personInfo;
                    // The result is set either way, but the screen closes only when
                    // responseMessage is the success text.
                    setResult(RESULT_OK, intent);
                    if ("Profile created successfully!".equals(responseMessage))
                        finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // The overlay is shown before the request starts and hidden again in onPostExecute.
            super.onPreExecute();
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The system back key behaves like BackPress: counter reset, then the cancel confirmation
     * instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        AppConstants.counter = 0;
        confirmCancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keyboard starts hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        AppUtils.init();
        setContentView(R.layout.activity_registration);
        activityContext = this;
        // The application context is kept for the preferences, login and database singletons below
        // and for later toasts.
        applicationContext = getApplicationContext();
        preferences = AppPreferences.getInstance(applicationContext);
        syncManager = LoginManager.getInstance(applicationContext);
        database = MetropolisDatabase.getInstance(applicationContext);
        database.getDatabase();

        // Load location list.
        locations.clear();
        // Selects non-deleted locations whose isPrimary equals the mlov id with code
        // AppConstants.primaryCode, ordered by city; the constant is joined into the SQL text.
        String selectedLocationsQuery = "select * from Location where isDeleted=0 and isPrimary=(select mlov_id from mlov where code='"
                + AppConstants.primaryCode + "') order by city asc";
        locations = database.getLocationsByQuery(selectedLocationsQuery);

        // Fonts are loaded before bindViews because it applies them to the views.
        fontLight = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
        fontRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        fontSemibold = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");

        bindViews();
    }

    @Override
    public void onClick(View v) {
        // Opening the scanner saves the current user details to the "pref" file so loadUserData
        // can restore them when bindViews rebuilds the form after request 102 returns.
        if (v == scanButton) {
            Intent intent = new Intent(RegistrationActivity.this, ScannedDataActivity.class);
            intent.putExtra("action", "CreateProfile");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, 102);
            // Save social user details into preference
            SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
            editor.putString("socialuserID", socialUserId);
            editor.putString("userEmail", userName);
            editor.putString("userFname", firstName);
            editor.putString("userLname", lastName);
            editor.putString("userGender", gender);
            editor.putString("userDOB", dob);
            editor.putInt("userID", userId);
            editor.putInt("personID", personId);
            editor.putString("userPhone", phone);
            editor.putString("userPassword", password);
            editor.putString("from", from);
            editor.commit();
        } else if (v == dobEdit) {
            // The picker's maximum date is the date currently held in year, month and day, and the
            // chosen date goes through setDateOfBirth's not-after-today check.
            DatePickerFragment datePicker = DatePickerFragment.newInstance(DatePickerFragment.DatePickerMode.FIRST - 1);
            Calendar c = Calendar.getInstance();
            c.set(year, month, day);
            datePicker.maxDate = c;
            datePicker.dateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    setDateOfBirth(year, monthOfYear, dayOfMonth);
                }
            };
            datePicker.show(getSupportFragmentManager(), "mDatePicker");
        } else if (v == marriedButton) {
            // Married and Single exclude each other: one is styled as selected, the other reset,
            // and both the lookup id and the text are updated.
            marriedButton.setBackgroundResource(R.drawable.submit_button_bg);
            marriedButton.setTextColor(getResources().getColor(R.color.White));
            singleButton.setBackgroundResource(R.drawable.edt_bg_white_square);
            singleButton.setTextColor(getResources().getColor(R.color.Black));

            selectLookupId(AppConstants.maritalStatusType, "Married");
            maritalStatus = "Married";
        } else if (v == singleButton) {
            marriedButton.setBackgroundResource(R.drawable.edt_bg_white_square);
            marriedButton.setTextColor(getResources().getColor(R.color.Black));
            singleButton.setBackgroundResource(R.drawable.submit_button_bg);
            singleButton.setTextColor(getResources().getColor(R.color.White));

            selectLookupId(AppConstants.maritalStatusType, "Single");
            maritalStatus = "Single";
        } else if (v == maleButton) {
            // Male and Female work the same way, updating genderId and gender.
            maleButton.setBackgroundResource(R.drawable.submit_button_bg);
            maleButton.setTextColor(getResources().getColor(R.color.White));
            femaleButton.setBackgroundResource(R.drawable.edt_bg_white_square);
            femaleButton.setTextColor(getResources().getColor(R.color.Black));

            selectLookupId(AppConstants.genderType, "Male");
            gender = "Male";
        } else if (v == femaleButton) {
            maleButton.setBackgroundResource(R.drawable.edt_bg_white_square);
            maleButton.setTextColor(getResources().getColor(R.color.Black));
            femaleButton.setBackgroundResource(R.drawable.submit_button_bg);
            femaleButton.setTextColor(getResources().getColor(R.color.White));

            selectLookupId(AppConstants.genderType, "Female");
            gender = "Female";
        } else if (v == ageToggleLabel) {
            // The toggle label's own text records the mode: "or Age" means the birthdate field is
            // currently showing.
            if (ageToggleLabel.getText().toString().equals("or Age")) { // switch from birthdate to age mode
                ageEdit.setVisibility(View.VISIBLE);
                dobEdit.setVisibility(View.GONE);
                birthdayLabel.setText("Your Age");
                ageToggleLabel.setText("or Birthdate");
                ageEntryMode = true;
                AppUtils.showKeyboard(ageEdit, this);
                // Place the cursor at the end of the entered text
                if (ageEdit.getText().length() > 0)
                    ageEdit.setSelection(ageEdit.getText().length());

            } else { // switch from age to birthdate mode
                ageEdit.setVisibility(View.GONE);
                dobEdit.setVisibility(View.VISIBLE);
                birthdayLabel.setText("Your Birthdate");
                ageToggleLabel.setText("or Age");
                ageEntryMode = false;
                AppUtils.hideKeyboard(ageEdit, this);

                // Leaving age mode rebuilds the birthdate from the age, or clears it when no age
                // was typed.
                if (ageEdit.getText().length() > 0) {
                    updateDobFromAge();
                } else {
                    dobEdit.setText("");
                }
            }
        } else if (v == bloodGroupButtons[0]) {
            // Each blood group button highlights itself, sets bloodGroupId through the lookup text
            // and remembers the group text.
            highlightBloodGroupButton(bloodGroupButtons[0].getId());
            selectLookupId(AppConstants.bloodGroupType, "O+");
            bloodGroup = "O+";
        } else if (v == bloodGroupButtons[1]) {
            highlightBloodGroupButton(bloodGroupButtons[1].getId());
            selectLookupId(AppConstants.bloodGroupType, "O-");
            bloodGroup = "O-";
        }
        // A positive
        else if (v == bloodGroupButtons[2]) {
            highlightBloodGroupButton(bloodGroupButtons[2].getId());
            selectLookupId(AppConstants.bloodGroupType, "A+");
            bloodGroup = "A+";
        }
        // A negative
        else if (v == bloodGroupButtons[3]) {
            highlightBloodGroupButton(bloodGroupButtons[3].getId());
            selectLookupId(AppConstants.bloodGroupType, "A-");
            bloodGroup = "A-";
        }
        // AB positive
        else if (v == bloodGroupButtons[4]) {
            highlightBloodGroupButton(bloodGroupButtons[4].getId());
            selectLookupId(AppConstants.bloodGroupType, "AB+");
            bloodGroup = "AB+";
        }
        // AB negative
        else if (v == bloodGroupButtons[5]) {
            highlightBloodGroupButton(bloodGroupButtons[5].getId());
            selectLookupId(AppConstants.bloodGroupType, "AB-");
            bloodGroup = "AB-";
        }
        // B Positive
        else if (v == bloodGroupButtons[6]) {
            highlightBloodGroupButton(bloodGroupButtons[6].getId());
            selectLookupId(AppConstants.bloodGroupType, "B+");
            bloodGroup = "B+";
        }
        // B Negative
        else if (v == bloodGroupButtons[7]) {
            highlightBloodGroupButton(bloodGroupButtons[7].getId());
            selectLookupId(AppConstants.bloodGroupType, "B-");
            bloodGroup = "B-";
        } else if (v == cityLayout) {
            // Tapping anywhere on the city row opens the spinner.
            citySpinner.performClick();
        } else if (v == getStartedButton) {
            // Adding a scanned member submits the scanned personInfo as it is, without reading the
            // form.
            if (action != null && action.equals("AddMember") && type != null && type.equals("QRCodeScan")) {
                new RegistrationTask().execute(new String[]{null, null});
            } else {
                // firstName is not read here; it holds the value captured by validateProfile when
                // page 0 was accepted.
                middleName = middleNameEdit.getText().toString();
                lastName = lastNameEdit.getText().toString();
                dob = dobEdit.getText().toString();

                personInfo.givenName = firstName;
                personInfo.setAddress(middleName);
                personInfo.familyName = lastName;
                personInfo.city = dob;
                personInfo.visitType = bloodGroup;
                personInfo.insurance = gender;
                personInfo.referrer = "";
                // Address parts are blanked, creating the address object when personInfo has none,
                // so the AddMember result can read addressInfo without meeting null.
                AddressInfo addressInfo = personInfo.addressInfo;
                if (addressInfo == null) {
                    addressInfo = new AddressInfo();
                }
                addressInfo.street = "";
                addressInfo.cityName = "";
                addressInfo.stateName = "";
                addressInfo.zipcodeName = "";
                personInfo.addressInfo = addressInfo;


                // Contacts are rebuilt on each submit: the email tag (X_400, NET) first, then the
                // phone tag (CP, PRN), both marked primary.
                ArrayList<Reminder> tags = new ArrayList<Reminder>();
                Reminder currRem = new Reminder();
                currRem.selected = true;
                currRem.type = userName;
                currRem.value = "X_400";
                currRem.notes = "NET";
                tags.add(currRem);

                currRem = new Reminder();
                currRem.selected = true;
                currRem.type = phone;
                currRem.value = "CP";
                currRem.notes = "PRN";
                tags.add(currRem);
                personInfo.tags = tags;
                // A blood group is required; without one a toast is shown and nothing is sent.
                if (bloodGroup.length() == 0) {
                    Toast.makeText(applicationContext,getResources().getString(R.string.SelectBloodGroupMsg),Toast.LENGTH_LONG).show();
                } else {
                    new RegistrationTask().execute(new String[]{userName, password});
                }
            }
        }
    }

    /**
     * Checks page 0 and returns true only when every check passes, showing one toast for the first
     * failure in the order first name, gender, birthdate, age required in age mode, age from 0 to
     * 120. A non-empty age first rewrites the birthdate from it, and an empty age clears the
     * birthdate text, so the birthdate check then fails too.
     */
    private boolean validateProfile() {
        firstName = firstNameEdit.getText().toString();
        age = ageEdit.getText().toString();
        if (ageEdit.getText().length() > 0) {
            updateDobFromAge();
        } else {
            dobEdit.setText("");
        }
        dob = dobEdit.getText().toString();

        if (firstName.length() == 0) {
            Toast.makeText(applicationContext, "Please enter first name", Toast.LENGTH_LONG).show();
        } else if ((gender == null) || (gender.length() == 0)) {
            Toast.makeText(applicationContext, "Please select a gender", Toast.LENGTH_LONG).show();
        } else if (dob.length() == 0) {
            Toast.makeText(applicationContext, getResources().getString(R.string.SelectTheBirthdateMsg), Toast.LENGTH_LONG).show();
        } else if (age.length() == 0 && ageEntryMode) {
            Toast.makeText(applicationContext, "Please enter age", Toast.LENGTH_LONG).show();
        } else if ((age.length() > 0) && ((Integer.parseInt(age) < 0) || (Integer.parseInt(age) > 120))) {
            Toast.makeText(applicationContext, "Please enter age between 0 to 120", Toast.LENGTH_LONG).show();
        } else {
            return true;
        }
        return false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 101 loads the photo from currentPhotoPath; request 102 is the scanner, after
        // which bindViews rebuilds and refills the whole form.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == 101) {
            profileBitmap = AppUtils.loadBitmap(currentPhotoPath);
            if (profileBitmap != null) {
                profileImage.setImageBitmap(profileBitmap);
            }
        } else if (resultCode == RESULT_OK && requestCode == 102) {
            String result = data.getStringExtra("userName");
            Logger.log("TAG", "user Nnme value = " + result);
            bindViews();

        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner positions index the sorted, de-duplicated city names, so the location is looked
        // up by name; locations.get(position) is used only when no location matches the name.
        if (parent.getId() == R.id.spnrCity) {
            String selectedCity = parent.getItemAtPosition(position).toString();
            LocationItem selectedLocation = locations.get(position);
            for (LocationItem location : locations) {
                if (selectedCity.equals(location.city)) {
                    selectedLocation = location;
                    break;
                }
            }
            // Stores the location id, city id and city name, resets the saved coordinates to 0.0
            // and clears the area, state and address.
            locationId = selectedLocation.locationId;
            preferences.putString("LAB_CITY_ID",
                                  String.valueOf(selectedLocation.cityId));
            preferences.putString("CITY", selectedCity);
            // Clear stored location
            preferences.putString("LATITUDE", "0.0");
            preferences.putString("LONGITUDE", "0.0");
            preferences.putString("AREA", null);
            preferences.putString("STATE", null);
            preferences.putString("ADDRESS", "");
            preferences.commit();

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Reloads the photo whose path was saved in onSaveInstanceState.
        currentPhotoPath = state.getString("mCurrentPhotoPath");
        if ((currentPhotoPath != null) && (currentPhotoPath.length() > 0)) {
            profileBitmap = AppUtils.loadBitmap(currentPhotoPath);
            profileImage.setImageBitmap(profileBitmap);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the photo path across recreation under the key mCurrentPhotoPath.
        outState.putString("mCurrentPhotoPath", currentPhotoPath);
        super.onSaveInstanceState(outState);
    }
}
