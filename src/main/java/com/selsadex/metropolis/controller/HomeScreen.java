/*
 * Runs the app's home screen: it sets up the header, an intro pager and a grid of feature tiles,
 * and sends each tap either straight to a screen or through launchScreen, which routes logged-out
 * users to login and users without a profile to a profile prompt. On each resume it reads login
 * state from AppPreferences, loads the family list from the application object, and fills in
 * patient MRNs from the preference cache or from an async API call whose reply comes back through
 * onSuccess. Location detection uses a GoogleApiClient that is connected in onStart and
 * disconnected in onStop. A tap on the current-location tile takes the last known fix or requests
 * updates, then geocodes the fix, and the text result arrives in onAddressResolved. Booking and
 * chat hours come from the local database; the chat hours decide whether Help opens or shows an
 * availability message.
 */
package com.selsadex.metropolis.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.NetworkChecker;
import com.selsadex.callback.ActionCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.LocationCallback;
import com.selsadex.controller.LocationHelper;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.view.AboutUsActivity;
import com.selsadex.metropolis.view.AddLabTestActivity;
import com.selsadex.metropolis.view.CallActivity;
import com.selsadex.metropolis.view.ChangeLocationActivity;
import com.selsadex.metropolis.view.CommonSearchActivity;
import com.selsadex.metropolis.view.Feedback;
import com.selsadex.metropolis.view.HelpActivity;
import com.selsadex.metropolis.view.IntroCardActivity;
import com.selsadex.metropolis.view.MyLabReportsActivity;
import com.selsadex.metropolis.view.NewsAndUpdateWithFacebookFeedsActivity;
import com.selsadex.metropolis.view.PackagesActivity;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Attachment3;
import com.selsadex.model.Dosage;
import com.selsadex.model.FamilyMemberManager;
import com.selsadex.model.LocationItem;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.view.PatientRegistration;
import com.selsadex.view.WebViewActivity;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.social.FacebookActivity;
import com.selsadex.xtremum.view.DialogHelper;
import com.selsadex.xtremum.view.MyFamilyActivity;
import com.selsadex.xtremum.view.ThanksActivity;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements every callback it uses, so this one object receives view clicks,
 * overflow-menu selections, Play services connection events, location fixes, geocoder and API
 * results, feed-load notices and dialog-button actions.
 */
public class HomeScreen extends BaseActivity implements OnClickListener, OnItemClickListener,
        ConnectionCallbacks, OnConnectionFailedListener, LocationListener, ActionCallback,
        LocationCallback, ApiRequests.ResponseListener, FeedLoadListener, StringCallback {
    /**
     * Set from the "city_name" intent extra in onCreate and shown as the current location until
     * onResume finds a stored address.
     */
    String cityName;
    /**
     * Set from the "city_id" intent extra and saved as the string preference LAB_CITY_ID, which
     * later picks the lab locations for the search-lab tile.
     */
    int cityId;
    /**
     * The family list obtained from the application object in onResume; its members list supplies
     * the primary patient and every patient ID sent in the MRN request.
     */
    protected FamilyMemberManager session;
    private Context context;
    Activity activity;
    private MetropolisDatabase database;
    AppPreferences preferences;
    private LoginManager logoutManager;
    private ArrayList<Attachment3> newsItems;
    /**
     * Uses the same offset (the database status constant minus one) that refreshNewsCount uses
     * when it counts unread feed rows.
     */
    private int newsStatus;
    private RelativeLayout viewPagerContainer;
    private ViewPager homeViewPager;
    private HomeCirclePageIndicator pageIndicator;
    private EditText labSearchField;
    private LinearLayout currentLocationContainer;
    private LinearLayout currentLocationLayout;
    private ImageView currentLocationIcon;
    private TextView currentLocationText;
    TextView messageText;
    private LinearLayout secondHalfLayout;
    private LinearLayout requestLabTestLayout;
    private LinearLayout searchLabTestLayout;
    private LinearLayout helpLayout;
    private LinearLayout myLabReportsLayout;
    private LinearLayout healthPackagesLayout;
    private LinearLayout myFamilyLayout;
    private LinearLayout callMeBackLayout;
    private LinearLayout newsLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout shareLayout;
    private ProgressBar loadingBar;
    private TextView newsCountText;
    Dialog optionMenuDialog;
    ListView optionMenuList;
    /**
     * ID of the first family member. onSuccess compares each returned patientId against it to
     * decide which MRN also goes into USER_MRN.
     */
    private long primaryPatientId;
    Typeface appFont;
    private LocationRequest locationRequest;
    private GoogleApiClient apiClient;
    /**
     * Either the first family member or, when the family list is empty, a placeholder that holds
     * only the stored first name. It becomes the first row of the overflow menu and supplies the
     * greeting in the help dialog.
     */
    PatientRegistration primaryPatient;
    private String simpleName = HomeScreen.class.getSimpleName();
    /**
     * Pixel offsets for the overflow-menu dialog, converted from 10dp and 60dp in onCreate.
     */
    int popupMarginX = 0;
    int popupMarginY = 0;
    /**
     * Re-read from the TOKEN preference on every resume and passed to the menu adapter when the
     * overflow menu is built.
     */
    String authToken = "";
    /**
     * MRN cached under USER_MRN. When present it replaces the primary patient's MRN before any
     * server lookup.
     */
    private String mrn = null;
    private ArrayList<Dosage> timeSlots;
    /**
     * Rebuilt on each fetchPatientMrns call, so the request carries only the current members' IDs.
     */
    private JSONArray patientIdArray;
    View headerView;
    ImageView leftHeaderImage;
    ImageView middleHeaderImage;
    ImageView rightHeaderImage;
    TextView leftHeaderText;
    TextView headerTitleText;
    TextView locationText;
    TextView rightHeaderText;
    /**
     * Action names compared case-insensitively against the action argument of onSuccess to choose
     * how a response is handled.
     */
    private final String regenerateOtpAction = "regenerateOtp";
    private final String contactVerifiedAction = "getContactVerifiedStatus";
    private final String actEmailAction = "ACT_EMAIL";
    String pendingLocality = "";
    String pendingCity = "";
    String pendingArea = "";
    String pendingState = "";
    String pendingPincode = "";
    String pendingLandmark = "";
    String pendingStreet = "";
    String pendingHouse = "";
    String pendingFloor = "";
    String pendingBuilding = "";
    private LocationHelper locationHelper = new LocationHelper();
    /**
     * Start at zero and are overwritten from the LATITUDE/LONGITUDE preferences on resume, from a
     * device fix, or from a "lat,lng" geocoder result.
     */
    double latitude = 0;
    double longitude = 0;
    String currentAddress = "";
    Bundle intentExtras = null;
    /**
     * Forwarded as the "from" extra by launchScreen. It is "Registration" when the activity starts
     * with no extras.
     */
    String sourceScreen = "";
    String versionLabel = "";
    /**
     * Filled only when the search-lab tile is tapped. launchScreen reads its first entry in the
     * AddLabTestActivity mode, and an empty list blocks that launch.
     */
    private ArrayList<LocationItem> labLocations = new ArrayList<LocationItem>();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        context = getApplicationContext();
        activity = HomeScreen.this;
        database = MetropolisDatabase.getInstance(context);
        database.getDatabase();
        preferences = AppPreferences.getInstance(context);
        logoutManager = LoginManager.getInstance(context);
        newsItems = new ArrayList<Attachment3>();
        // Builds the label for the overflow menu, for example the Version string, a space, then
        // the name returned by AppUtils.getVersionName.
        versionLabel = getString(R.string.Version) + " " + AppUtils.getVersionName(activity);

        // Each of the five config values is an "HH:mm"-style string, or empty when the account has
        // none. Empty values leave the matching AppConstants fields unchanged.
        String fromTime = database.getAccountConfigValue(AppConstants.homeVisitBookingFromTimeKey,
                AppConstants.emptyTextA);
        String toTime = database.getAccountConfigValue(AppConstants.homeVisitBookingToTimeKey,
                AppConstants.emptyTextA);
        String cutOffTime = database.getAccountConfigValue(AppConstants.bookingCutoffTimeKey, AppConstants.emptyTextA);
        String sundayFromTime = database.getAccountConfigValue(AppConstants.sundayHomeVisitFromTimeKey,
                AppConstants.emptyTextA);
        String sundayToTime = database.getAccountConfigValue(AppConstants.sundayHomeVisitToTimeKey,
                AppConstants.emptyTextA);
        // The value is split on ':' and the first two parts are written into shared static fields
        // of AppConstants, so other screens read the updated hours. For example, "07:30" gives
        // hour 7 and minute 30.
        if (!TextUtils.isEmpty(fromTime)) {
            String[] formatArray = fromTime.split(":");
            if (formatArray.length > 0) {
                AppConstants.sixValueA = Integer.parseInt(formatArray[0]);
                AppConstants.thirtyValueA = Integer.parseInt(formatArray[1]);
            }
        }
        if (!TextUtils.isEmpty(toTime)) {
            String[] formatArray = toTime.split(":");
            if (formatArray.length > 0) {
                AppConstants.nineteenValueA = Integer.parseInt(formatArray[0]);
                AppConstants.zeroValueA = Integer.parseInt(formatArray[1]);
            }
        }
        if (!TextUtils.isEmpty(sundayFromTime)) {
            String[] formatArray = sundayFromTime.split(":");
            if (formatArray.length > 0) {
                AppConstants.sixValueB = Integer.parseInt(formatArray[0]);
                AppConstants.thirtyValueB = Integer.parseInt(formatArray[1]);
            }
        }
        if (!TextUtils.isEmpty(sundayToTime)) {
            String[] formatArray = sundayToTime.split(":");
            if (formatArray.length > 0) {
                AppConstants.nineteenValueB = Integer.parseInt(formatArray[0]);
                AppConstants.zeroValueB = Integer.parseInt(formatArray[1]);
            }
        }
        // The booking cutoff is parsed the same way, so "18:00" gives hour 18 and minute 0.
        if (!TextUtils.isEmpty(cutOffTime)) {
            String[] formatArray = cutOffTime.split(":");
            if (formatArray.length > 0) {
                AppConstants.eighteenValue = Integer.parseInt(formatArray[0]);
                AppConstants.zeroValueC = Integer.parseInt(formatArray[1]);
            }
        }

        locationRequest = LocationHelper.createLocationRequest();
        intentExtras = getIntent().getExtras();
        // Converts dp to pixels for the current display. At a density factor of 3.0, 10dp becomes
        // 30px and 60dp becomes 180px; the cast drops any fraction.
        popupMarginX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                .getDisplayMetrics());
        popupMarginY = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources()
                .getDisplayMetrics());
        appFont = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        headerView = findViewById(R.id.inHeader);
        leftHeaderImage = (ImageView) headerView.findViewById(R.id.imgLeftHeader);
        leftHeaderText = (TextView) headerView.findViewById(R.id.txtLeftHeader);
        headerTitleText = (TextView) headerView.findViewById(R.id.txtHeaderTitle);
        locationText = (TextView) headerView.findViewById(R.id.txtlocation);
        middleHeaderImage = (ImageView) headerView.findViewById(R.id.imgMiddleHeader);
        rightHeaderImage = (ImageView) headerView.findViewById(R.id.imgRightHeader);
        rightHeaderText = (TextView) headerView.findViewById(R.id.txtRightHeader);
        // The header starts as a transparent bar with the logo in the middle, a sign-up text on
        // the left and a login/name text on the right. onResume later changes which side texts
        // show.
        headerView.findViewById(R.id.headerHorizontalLine).setVisibility(View.GONE);
        headerView.setBackgroundColor(Color.TRANSPARENT);
        leftHeaderImage.setVisibility(View.GONE);
        leftHeaderText.setVisibility(View.VISIBLE);
        headerTitleText.setVisibility(View.GONE);
        locationText.setVisibility(View.GONE);
        middleHeaderImage.setVisibility(View.VISIBLE);
        rightHeaderImage.setVisibility(View.GONE);
        rightHeaderText.setVisibility(View.VISIBLE);
        rightHeaderImage.setPadding(10, 10, 10, 10);
        middleHeaderImage.setImageResource(R.drawable.app_logo);
        leftHeaderText.setBackgroundResource(R.drawable.layout_include_header_default_selector);
        rightHeaderText.setBackgroundResource(R.drawable.layout_include_header_default_selector);

        // The left header text opens a full-width sign-in sheet fixed to the bottom of the screen.
        // Before that, it sets AppConstants.counter to requestCodeA.
        leftHeaderText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConstants.counter = AppConstants.requestCodeA;
                final Dialog dialog = new Dialog(HomeScreen.this, R.style.DialogSlideAnim);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.setContentView(R.layout.sign_up_menu_dialog);
                Button facebookButton, googleButton, emailButton;
                facebookButton = (Button) dialog.findViewById(R.id.btn_fb);
                googleButton = (Button) dialog.findViewById(R.id.btn_g);
                emailButton = (Button) dialog.findViewById(R.id.btn_email);
                dialog.findViewById(R.id.sign_header);
                emailButton.setTypeface(appFont);
                facebookButton.setTypeface(appFont);
                googleButton.setTypeface(appFont);
                // The Google button is hidden, so only the Facebook and email options can be used.
                // Its listener still dismisses the dialog if it is ever shown.
                googleButton.setVisibility(View.GONE);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams ab = window.getAttributes();
                ab.gravity = Gravity.BOTTOM;
                // Clears the dim flag so the screen behind the bottom sheet stays at full
                // brightness.
                ab.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                ab.width = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(ab);

                dialog.show();
                dialog.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.btn_fb).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent i = new Intent(HomeScreen.this, FacebookActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                    }
                });
                // The email path first sets all six stored social-profile fields to null, so none
                // of them remains stored when the details screen opens.
                dialog.findViewById(R.id.btn_email).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        preferences.putString("socialuserID", null);
                        preferences.putString("socialUserFName", null);
                        preferences.putString("socialUserLName", null);
                        preferences.putString("socialuserGender", null);
                        preferences.putString("socialuserDOB", null);
                        preferences.putString("socialuserEmail", null);
                        Intent i = new Intent(HomeScreen.this, SetDetailsActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
                    }
                });
                dialog.findViewById(R.id.btn_g).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        });

        // The right header acts as an overflow menu for a verified user and as a Login button
        // otherwise.
        rightHeaderText.setOnClickListener(new OnClickListener() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public void onClick(View v) {
                if (isPhoneVerified()) {
                    optionMenuDialog = new Dialog(HomeScreen.this);
                    optionMenuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    optionMenuDialog.setContentView(R.layout.layout_option_menu);
                    optionMenuDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    optionMenuList = (ListView) optionMenuDialog.findViewById(R.id.lstOptionMenu);
                    ArrayList optionMenuListItems = new ArrayList();
                    optionMenuListItems.clear();
                    // The patient object is added as a non-String item. onItemClick checks only
                    // String items, so tapping this row just closes the menu.
                    if (primaryPatient != null) {
                        optionMenuListItems.add(primaryPatient);
                    }
                    optionMenuListItems.add(getString(R.string.menu_share));
                    optionMenuListItems.add(getString(R.string.menu_app_info));
                    optionMenuListItems.add(getString(R.string.menu_license));
                    optionMenuListItems.add(getString(R.string.menu_logout));
                    MenuItemAdapter menuAdapter = new MenuItemAdapter(activity, optionMenuListItems, authToken,
                            versionLabel);
                    optionMenuList.setAdapter(menuAdapter);
                    optionMenuList.setOnItemClickListener(HomeScreen.this);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    ViewGroup.LayoutParams lp = optionMenuList.getLayoutParams();
                    // Makes the menu list three quarters of the screen width using integer
                    // division. For example, 1080px gives 540 + 270 = 810px.
                    lp.width = metrics.widthPixels / 2 + metrics.widthPixels / 4;
                    optionMenuList.setLayoutParams(lp);
                    WindowManager.LayoutParams params = optionMenuDialog.getWindow().getAttributes();
                    // Anchors the dialog at the top-right corner, offset by the dp margins
                    // computed in onCreate, so it appears below the header.
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    params.x = popupMarginX;
                    params.y = popupMarginY;
                    optionMenuDialog.show();
                } else {
                    // For a user who is not verified, opens login with CLEAR_TOP and NEW_TASK,
                    // after first setting AppConstants.counter to requestCodeA.
                    Intent i = new Intent(activity, LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppConstants.counter = AppConstants.requestCodeA;
                    startActivity(i);
                    overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
                }
            }
        });
        IntroPagerAdapter introAdapter = new IntroPagerAdapter(HomeScreen.this);
        viewPagerContainer = (RelativeLayout) findViewById(R.id.relViewPager);
        homeViewPager = (ViewPager) findViewById(R.id.viewpagerHome);
        homeViewPager.setAdapter(introAdapter);
        homeViewPager.setCurrentItem(0);
        pageIndicator = (HomeCirclePageIndicator) findViewById(R.id.indicatorHome);
        pageIndicator.setViewPager(homeViewPager);
        labSearchField = (EditText) findViewById(R.id.edtFindNearestLab);
        currentLocationContainer = (LinearLayout) findViewById(R.id.lnrCurrentLocationContainer);
        currentLocationLayout = (LinearLayout) findViewById(R.id.lnrCurrentLocation);
        currentLocationIcon = (ImageView) findViewById(R.id.imgCurrentLocation);
        currentLocationText = (TextView) findViewById(R.id.txtCurrentLocation);
        secondHalfLayout = (LinearLayout) findViewById(R.id.lnrSecondHalf);

        requestLabTestLayout = (LinearLayout) findViewById(R.id.lnrRequestLabtest);
        myLabReportsLayout = (LinearLayout) findViewById(R.id.lnrMyLabReports);
        searchLabTestLayout = (LinearLayout) findViewById(R.id.lnrSearchLabtest);
        helpLayout = (LinearLayout) findViewById(R.id.lnrHelp);
        healthPackagesLayout = (LinearLayout) findViewById(R.id.lnrHealthPackages);
        myFamilyLayout = (LinearLayout) findViewById(R.id.lnrMyFamily);
        callMeBackLayout = (LinearLayout) findViewById(R.id.lnrCallMeback);
        newsLayout = (LinearLayout) findViewById(R.id.lnrNews);
        feedbackLayout = (LinearLayout) findViewById(R.id.lnrFeedback);
        shareLayout = (LinearLayout) findViewById(R.id.lnrShare);
        labSearchField.setOnClickListener(this);
        labSearchField.setLongClickable(false);
        currentLocationContainer.setOnClickListener(this);
        currentLocationLayout.setOnClickListener(this);

        requestLabTestLayout.setOnClickListener(this);
        searchLabTestLayout.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        myLabReportsLayout.setOnClickListener(this);
        healthPackagesLayout.setOnClickListener(this);
        myFamilyLayout.setOnClickListener(this);
        callMeBackLayout.setOnClickListener(this);

        newsLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        messageText = (TextView) findViewById(R.id.txtMsg);
        loadingBar = (ProgressBar) findViewById(R.id.pbLoadingSmall);
        newsCountText = (TextView) findViewById(R.id.txtNewsCount);
        newsCountText.setPaintFlags(newsCountText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // On low- and medium-density screens the intro pager container is hidden; every other
        // density keeps it visible.
        switch (getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                viewPagerContainer.setVisibility(View.GONE);
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                viewPagerContainer.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        if (intentExtras != null) {
            sourceScreen = intentExtras.getString("from");
            // A "showDialog" extra sends the request through launchScreen with HomeScreen as the
            // target, so the user meets the login or profile redirect, or this screen again, as
            // soon as it is created.
            if (intentExtras.containsKey("showDialog")) {
                HomeScreen.this.launchScreen(HomeScreen.class, AppConstants.requestCodeA);
            }
            // A city chosen elsewhere arrives as extras. It is saved as LAB_CITY_ID (stored as a
            // string) and CITY, and shown at once.
            if (intentExtras.containsKey("city_id")) {
                cityId = intentExtras.getInt("city_id");
                cityName = intentExtras.getString("city_name");
                preferences.putString("LAB_CITY_ID", String.valueOf(cityId));
                preferences.putString("CITY", cityName);
                preferences.commit();
                currentLocationText.setText(cityName);
            }
        } else {
            sourceScreen = "Registration";
            currentLocationText.setText(preferences.getString("CITY"));
        }

        timeSlots = new ArrayList<Dosage>();
        Dosage dosage = new Dosage(Dosage.TimeOfDay.MORNING.toString(), "abcdefghijklmnopqrstuvwxyz",
                "abcdefghijklmnopqrstuvwxyz", "abcdefghijklmnopqrstuvwxyz");
        for (int i = 0; i < 100; i++) {
            timeSlots.add(dosage);
        }

        // The in-memory news list is replaced by the cached feed rows, and its size picks the
        // starting news status.
        newsItems.clear();
        newsItems = database.getFacebookFeeds();

        if (newsItems.size() == 0) {
            newsStatus = MetropolisDatabase.RecordStatus.EMPTY - 1;
        } else {
            newsStatus = MetropolisDatabase.RecordStatus.UNREAD - 1;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        // Login state is read again on each resume, so the header and the family data reflect a
        // login or logout done on another screen.
        authToken = preferences.getString("TOKEN");
        mrn = preferences.getString("USER_MRN", null);
        secondHalfLayout.setBackgroundColor(getResources().getColor(R.color.White));
        supportInvalidateOptionsMenu();
        if (isPhoneVerified()) {
            String FirstName = preferences.getString("FIRSTNAME");
            rightHeaderText.setText(FirstName);
            rightHeaderText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_overflow, 0);
            leftHeaderText.setVisibility(View.INVISIBLE);
            // context is the application context, so the application object must be a
            // CoreSystemContext for this cast to succeed.
            session = ((CoreSystemContext) context).getFamilyList(context);
            // Registers this activity as a listener only while the family list is in STATE_TWO.
            // onAction then re-runs the MRN fetch once members are present, and onDestroy removes
            // the listener.
            if (session.status == FamilyMemberManager.ListMode.STATE_TWO) {
                session.addListener(this);
            }
            if (session.members.size() > 0) {
                fetchPatientMrns();
            } else {
                // With no family members yet, a minimal patient holding only the stored first name
                // fills in for the primary patient, so the menu and greeting still have a name.
                if (FirstName != null) {
                    primaryPatient = new PatientRegistration();
                    primaryPatient.givenName = FirstName;
                }
            }
        } else {
            // For a user who is not logged in, the sign-up text shows only when a profile already
            // exists, and the right header becomes a plain "Login" text with no icon.
            if (!new NetworkChecker(activity).isProfileCreated()) {
                leftHeaderText.setVisibility(View.GONE);
            } else {
                leftHeaderText.setVisibility(View.VISIBLE);
            }
            rightHeaderText.setText("Login");
            rightHeaderText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        new LocationHelper();
        // A stored, non-blank formatted address replaces the city text shown at creation; a blank
        // one leaves the city in place.
        currentAddress = LocationHelper.formatAddress(preferences);
        if (currentAddress != null && currentAddress.trim().length() > 0)
            currentLocationText.setText(currentAddress);

        // Missing coordinates default to "0.0", so a user who was never located gets 0, 0.
        latitude = Double.parseDouble(preferences.getString("LATITUDE", "0.0"));
        longitude = Double.parseDouble(preferences.getString("LONGITUDE", "0.0"));
        refreshNewsCount();

        // Once the Profile is Created show a dialog
        if (((CoreSystemContext) context).getRequestsEnabled()) {
            new DialogHelper().showMessageDialog(HomeScreen.this, getString(R.string.profile_created),
                    getString(R.string.representative_will_call_you));
            ((CoreSystemContext) context).setRequestsEnabled(false);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The status code is used only in the error toast. The connect decision comes from
        // LocationHelper.isPlayServicesAvailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (LocationHelper.isPlayServicesAvailable(this)) {
            // A new client is built and connected on every start. The matching disconnect in
            // onStop means no client stays connected while the screen is hidden.
            apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            apiClient.connect();
        } else {
            Toast.makeText(context, "Google Play Service Error " + resultCode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (session != null) {
            session.removeListener(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient != null) {
            // Location updates are removed while the client is still connected, before it is
            // disconnected.
            if (apiClient.isConnected())
                stopLocationUpdates();
            apiClient.disconnect();
        }
    }

    /**
     * Writes the MRN into the first family member whose version field equals the ID; the version
     * field serves as the patient ID, as in fetchPatientMrns. An unknown ID changes nothing.
     */
    @SuppressWarnings("unchecked")
    private void updatePatientMrn(long patientId, String mrn) {
        for (PatientRegistration patient : session.members) {
            if (patient.version == patientId) {
                patient.mrn = mrn;
                break;
            }
        }
    }

    /**
     * Opens launchClass only for a logged-in user with a profile. A user without a profile is sent
     * to a thank-you screen with a create-profile prompt, and a logged-out user is sent to login.
     * In both redirect cases launchMode is stored in AppConstants.counter first.
     */
    private void launchScreen(Class<?> launchClass, int launchMode) {
        boolean canLaunch = true;
        Intent intent = null;
        Bundle extras = new Bundle();
        extras.putString("from", sourceScreen);
        if (new NetworkChecker(context).isLoggedIn()) {
            // The profile prompt returns early: it sends "from" as "HomeScreen" instead of
            // sourceScreen and skips the transition override below.
            if (!new NetworkChecker(context).isProfileCreated()) {
                AppConstants.counter = launchMode;
                intent = new Intent(context, ThanksActivity.class);
                extras.putString("successLabel", getString(R.string.create_profile_dialog_label));
                extras.putString("successMessage", getString(R.string.create_profile_dialog_message));
                extras.putString("action", "CreateProfile");
                extras.putString("from", "HomeScreen");
                intent.putExtras(extras);
                startActivity(intent);
                return;
            } else {
                intent = new Intent(getApplicationContext(), launchClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            intent = new Intent(getApplicationContext(), LoginActivity.class);
            AppConstants.counter = launchMode;
        }
        // In the AddLabTestActivity mode, the first lab location supplies name, ID and city
        // extras; an empty list shows a toast and stops any launch, including the login redirect.
        if (launchMode == AppConstants.modeEighteenth) {
            if (labLocations.size() > 0) {
                extras.putString("LabName", labLocations.get(0).locationName);
                extras.putString("LocationID", labLocations.get(0).locationId);
                extras.putString("LabLocation", labLocations.get(0).city);
            }
        }
        if (launchMode == AppConstants.modeEighteenth) {
            if (labLocations.size() == 0) {
                canLaunch = false;
                Toast toast = Toast.makeText(activity, getString(R.string.select_other_lab_location),
                        Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        }
        intent.putExtras(extras);
        if (canLaunch) {
            startActivity(intent);
        }
        // The slide animation is overridden even when canLaunch is false and nothing was started.
        if (new NetworkChecker(context).isLoggedIn()) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
        } else {
            overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
        }
    }

    /**
     * Returns true when chat hours are not configured or the current time falls within today's
     * hours, inclusive at both ends. When it returns false it writes a display message into
     * messageResult[0]; the early-true path leaves that slot untouched.
     */
    private boolean isOnlineChatAvailable(String[] messageResult) {
        String fromTime = null, toTime = null;
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, which matches the indexes of the short weekday
        // names; index 0 is not used.
        String[] days = new DateFormatSymbols().getShortWeekdays();
        String dayName = days[day];

        boolean isToday = false;
        if (dayName.equalsIgnoreCase(AppConstants.sundayLabel)) {
            fromTime = database.getAccountConfigValue(AppConstants.onlineChatSunFromTimeKey, AppConstants.emptyTextA);
            toTime = database.getAccountConfigValue(AppConstants.onlineChatSunToTimeKey, AppConstants.emptyTextA);
            // On a Sunday the Sunday hours count unless both are "00:00:00". If the from time and
            // to time are both that value, Sunday counts as closed, and the Mon-Sat hours are
            // loaded only to build the message.
            isToday = (!fromTime.equalsIgnoreCase(toTime) || !fromTime.equalsIgnoreCase("00:00:00"));
        }
        if (!isToday || !dayName.equalsIgnoreCase(AppConstants.sundayLabel)) {
            fromTime = database.getAccountConfigValue(AppConstants.onlineChatMonSatFromTimeKey,
                    AppConstants.emptyTextA);
            toTime = database.getAccountConfigValue(AppConstants.onlineChatMonSatToTimeKey, AppConstants.emptyTextA);
        }

        // An empty from or to value means chat is always available, and no message is produced.
        if (TextUtils.isEmpty(fromTime) || TextUtils.isEmpty(toTime)) {
            return true;
        } else {

            String[] fromTimeSplit = fromTime.split(":");
            String[] toTimeSplit = toTime.split(":");

            // Both bounds are built on today's date from "HH:mm:ss" strings, so the time of day
            // can be compared directly with the current Calendar.
            Calendar fromCalendar = Calendar.getInstance();
            fromCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fromTimeSplit[0]));
            fromCalendar.set(Calendar.MINUTE, Integer.parseInt(fromTimeSplit[1]));
            fromCalendar.set(Calendar.SECOND, Integer.parseInt(fromTimeSplit[2]));
            // The message shows the 12-hour hour plus AM/PM. For example, "09:00:00" becomes 9
            // with the AM marker and "21:00:00" becomes 9 with the PM marker.
            String formattedFromTime = fromCalendar.get(Calendar.HOUR) + " " + AppUtils.getAmPm(fromCalendar);

            Calendar toCalendar = Calendar.getInstance();
            toCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(toTimeSplit[0]));
            toCalendar.set(Calendar.MINUTE, Integer.parseInt(toTimeSplit[1]));
            toCalendar.set(Calendar.SECOND, Integer.parseInt(toTimeSplit[2]));
            String formattedToTime = toCalendar.get(Calendar.HOUR) + " " + AppUtils.getAmPm(toCalendar);

            // The message names Mon-Sun when Sunday hours apply, and Mon-Sat otherwise.
            String day24To = isToday ? "Mon-Sun" : "Mon-Sat";
            messageResult[0] = String.format(getString(R.string.online_chat_not_available_msg), formattedFromTime,
                    formattedToTime, day24To);
            // A closed Sunday always returns false. Otherwise, with hours 09:00:00 to 21:00:00, a
            // check at 10:15 returns true and one at 22:00 returns false.
            return dayName.equalsIgnoreCase(AppConstants.sundayLabel) && !isToday ? false : calendar
                    .compareTo(fromCalendar) >= 0
                    && calendar.compareTo(toCalendar) <= 0;

        }
    }

    /**
     * A user counts as verified only when logged in and the IS_PHONE_VERIFIED preference is true.
     * A missing preference counts as not verified.
     */
    final boolean isPhoneVerified() {
        return new NetworkChecker(activity).isLoggedIn()
                && new NetworkChecker(activity).preferences.getBoolean("IS_PHONE_VERIFIED", false);
    }

    private void stopLocationUpdates() {
        if (apiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
    }

    /**
     * Counts feed rows whose status equals the unread value minus one, the same offset used in
     * onCreate. The underlined badge appears only for a count above zero.
     */
    private void refreshNewsCount() {
        Cursor cursor = database.getDatabase().rawQuery(
                "SELECT feed_id from facebook_feed where status == "
                        + (MetropolisDatabase.RecordStatus.UNREAD - 1), null);
        int count = cursor.getCount();
        cursor.close();
        if (count > 0) {
            newsCountText.setVisibility(View.VISIBLE);
            newsCountText.setText(String.valueOf(count));
        } else {
            newsCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only while the detect animation is running: it stops location updates, returns the icon
     * to its first frame and sets the background again.
     */
    private void stopLocationAnimation() {
        AnimationDrawable frameAnimation = (AnimationDrawable) currentLocationIcon.getBackground();
        if (frameAnimation.isRunning()) {
            if (apiClient.isConnected()) {
                stopLocationUpdates();
            }
            frameAnimation.stop();
            frameAnimation.selectDrawable(0);
            currentLocationIcon.setBackgroundResource(R.drawable.auto_detect_anim);
        }
    }

    /**
     * The first family member becomes the primary patient. If every member has an MRN cached in
     * preferences the cache is applied; otherwise one async request asks for the MRNs of all
     * members.
     */
    private void fetchPatientMrns() {
        patientIdArray = new JSONArray();
        primaryPatient = session.members.get(0);
        primaryPatientId = primaryPatient.version;
        if (!TextUtils.isEmpty(mrn)) {
            primaryPatient.mrn = mrn;
        }
        HashMap<Long, String> mrns = getCachedMrns();
        // The cache is used only when there is one entry per member. For example, three members
        // with two cached IDs gives a map size of 2, not 3, so all three IDs are requested.
        if (mrns.size() == session.members.size()) {
            for (Long patientId : mrns.keySet()) {
                String mrnValue = mrns.get(patientId);
                updatePatientMrn(patientId, mrnValue);
            }
        } else {
            for (PatientRegistration patient : session.members) {
                patientIdArray.put(patient.version);
            }
            JSONObject request = new JSONObject();
            try {
                request.put("patientIds", patientIdArray);
                // If building the JSON fails, the stack trace is printed and the request is still
                // sent with whatever fields were already added.
                request.put("accountCode", AppConstants.emptyTextA);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The reply comes back to onSuccess with this action name, where each MRN is applied
            // and cached under its patient ID.
            ApiRequests.sendAsync(context, request, 0, "getPatientExternalMRNForAccount",
                    AppConstants.patientAppName, simpleName, true, com.android.volley.Request.Priority.IMMEDIATE, this);
        }
    }

    /**
     * Collects MRNs stored under the patient ID as the preference key, for example key "42" for
     * patient 42. Members with no stored key are left out, so the map can be smaller than the
     * member list.
     */
    private HashMap<Long, String> getCachedMrns() {
        HashMap<Long, String> mrns = new HashMap<Long, String>();
        for (PatientRegistration patient : session.members) {
            if (preferences.contains(patient.version + "")) {
                mrns.put(patient.version,
                        preferences.getString(patient.version + "", null));
            }
        }
        return mrns;
    }

    @Override
    public void onError(VolleyError error) {
    }

    /**
     * The result is either "lat,lng" coordinates or an address text. Text that fails number
     * parsing is shown and saved as ADDRESS, but only while the detect animation is still running.
     */
    @Override
    public void onAddressResolved(String result) {
        // For example, "19.07,72.87" sets latitude 19.07 and longitude 72.87, while "Main Street,
        // City" fails to parse and is treated as the address.
        if (!result.equals("")) {
            try {
                String[] latlng = result.split(",");
                latitude = Double.valueOf(latlng[0]);
                longitude = Double.valueOf(latlng[1]);
            } catch (NumberFormatException e) {
                AnimationDrawable frameAnimation = (AnimationDrawable) currentLocationIcon.getBackground();
                if (frameAnimation.isRunning()) {
                    currentLocationText.setText(result);
                    currentAddress = result;
                    preferences.putString("ADDRESS", result);
                    preferences.commit();
                }
            }
            stopLocationAnimation();
        } else {
            stopLocationAnimation();
            Toast toast = Toast.makeText(
                    context,
                    activity.getResources().getString(
                            R.string.LocationNotAvailable), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    @Override
    public void onSuccess(String response, String action) {
        // After an OTP regeneration the spinner and message are hidden, and the message is shown
        // again 500ms later.
        if (regenerateOtpAction.equalsIgnoreCase(action)) {
            loadingBar.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    messageText.setVisibility(View.VISIBLE);
                }
            }, 500);

        } else if (contactVerifiedAction.equalsIgnoreCase(action)) {
            // The verification flag is read from the "isVarified" key. A reply that fails to parse
            // or lacks the key leaves it false, so nothing is stored.
            boolean isEmailVerified = false;
            try {
                JSONObject json = new JSONObject(response);
                isEmailVerified = json.getBoolean("isVarified");
            } catch (Exception e) {
            }
            if (isEmailVerified) {
                preferences.putBoolean("IS_EMAIL_VERIFIED", true);
                preferences.commit();
                messageText.setVisibility(View.GONE);
            }
        } else if ("getPatientExternalMRNForAccount".equalsIgnoreCase(action)) {
            if (response != null) {
                try {
                    JSONArray internalArray = new JSONArray(response);
                    if (internalArray.length() > 0) {
                        for (int count = 0; count < internalArray.length(); count++) {
                            JSONObject patientMrnJSON = internalArray.getJSONObject(count);
                            if (patientMrnJSON.has("patientId") && patientMrnJSON.has("identifierValue")) {
                                long patientId = patientMrnJSON.getLong("patientId");
                                String mrnValue = patientMrnJSON.getString("identifierValue");
                                if (primaryPatientId == patientId) {
                                    preferences.putString("USER_MRN", patientMrnJSON.getString("identifierValue"));
                                    preferences.commit();
                                    primaryPatient.mrn = mrnValue;
                                }
                                updatePatientMrn(patientId, mrnValue);
                                preferences.putString(String.valueOf(patientId), mrnValue);
                                preferences.commit();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Stores the resolved place fields and clears LAB_CITY_ID, so lab lookups no longer use a city
     * chosen earlier.
     */
    @Override
    public void onLocationResolved(String address, String area, String city, String state, String latitude,
            String longitude, boolean shouldUpdate) {
        preferences.putString("AREA", area);
        preferences.putString("CITY", city);
        preferences.putString("STATE", state);
        preferences.putString("LATITUDE", latitude);
        preferences.putString("LONGITUDE", longitude);
        preferences.putString("ADDRESS", address);
        preferences.putString("LAB_CITY_ID", null);
        preferences.commit();

    }

    /**
     * Refreshes only the unread badge from the database; the passed list is not used.
     */
    @Override
    public void onFeedLoaded(ArrayList<Attachment3> itemFeeds) {
        refreshNewsCount();
    }

    /**
     * Called when the family list reports back. The MRN fetch runs only if the list now has
     * members.
     */
    @Override
    public void onAction() {
        if (session.members.size() > 0) {
            fetchPatientMrns();
        }
    }

    /**
     * Maps the confirm-dialog actions: open the location settings, open the store listing, or open
     * Help through launchScreen.
     */
    @Override
    public void onResult(String action) {
        if (action.equals(AppConstants.dialogActionOpenSetting)) {
            startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
        } else if (action.equals(AppConstants.dialogActionRateUs)) {
            AppUtils.openStoreListing(activity);
        } else if (action.equals(AppConstants.dialogActionOnlineChat)) {
            HomeScreen.this.launchScreen(HelpActivity.class, AppConstants.modeTwentieth);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edtFindNearestLab) {
            Intent commonSearch = new Intent(this, CommonSearchActivity.class);
            startActivity(commonSearch);
            overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);

        } else if (id == R.id.lnrCurrentLocationContainer) {
            Intent searchIntent = new Intent(activity, ChangeLocationActivity.class);
            searchIntent.putExtra("ScreenCode", 3);
            searchIntent.putExtra("from", HomeScreen.class.getSimpleName());

            startActivity(searchIntent);
            overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);

        } else if (id == R.id.lnrCurrentLocation) {
            // The location tile toggles detection. A tap while the animation runs cancels it;
            // otherwise the animation starts and, if the client is connected, a fix is requested.
            AnimationDrawable frameAnimation = (AnimationDrawable) currentLocationIcon.getBackground();
            if (frameAnimation.isRunning()) {
                if (apiClient != null && apiClient.isConnected())
                    stopLocationUpdates();
                frameAnimation.stop();
                frameAnimation.selectDrawable(0);
                currentLocationIcon.setBackgroundResource(R.drawable.auto_detect_anim);
            } else {
                frameAnimation.start();
                if (apiClient != null && apiClient.isConnected()) {

                    // With location services switched off, the animation stops and a dialog offers
                    // the settings screen; its action is handled in onResult.
                    if (!AppUtils.isLocationEnabled(context)) {
                        stopLocationAnimation();
                        new DialogHelper().showConfirmDialog(this, getString(R.string.no), getString(R.string.yes),
                                getString(R.string.GoToSettingScreen), AppConstants.dialogActionOpenSetting);
                    } else {
                        Location mCurrentLocation = LocationServices.FusedLocationApi
                                .getLastLocation(apiClient);
                        // A missing last-known fix starts continuous updates, which are handled in
                        // onLocationChanged. An existing fix is geocoded at once.
                        if (mCurrentLocation == null) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,
                                    this);
                        } else {
                            Logger.log("Tag", "LOCATION, in onLocationChanged, latitude  = " + mCurrentLocation.getLatitude());
                            Logger.log("Tag", "LOCATION, in onLocationChanged, longitude = " + mCurrentLocation.getLongitude());
                            stopLocationUpdates();
                            latitude = mCurrentLocation.getLatitude();
                            longitude = mCurrentLocation.getLongitude();
                            LocationHelper locationHelper = new LocationHelper();
                            // The geocode task receives this activity, and its text result is
                            // handled by onAddressResolved.
                            locationHelper.new GeocodeTask(this, mCurrentLocation).execute();
                        }
                    }
                }
            }
        } else if (id == R.id.lnrRequestLabtest) {
            HomeScreen.this.launchScreen(LabTestORHealthPackageActivity.class, AppConstants.modeSeventeenth);

        } else if (id == R.id.lnrMyLabReports) {
            HomeScreen.this.launchScreen(MyLabReportsActivity.class, AppConstants.modeFifteenth);

        } else if (id == R.id.lnrHealthPackages) {
            Intent packages = new Intent(this, PackagesActivity.class);
            startActivity(packages);
            overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);

        } else if (id == R.id.lnrMyFamily) {
            HomeScreen.this.launchScreen(MyFamilyActivity.class, AppConstants.modeSecond);

        }

        else if (id == R.id.lnrCallMeback) {
            Intent packages = new Intent(this, CallActivity.class);
            startActivity(packages);
            overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
        } else if (id == R.id.lnrNews) {
            Intent news = new Intent(activity, NewsAndUpdateWithFacebookFeedsActivity.class);
            news.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            news.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(news);
            overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);

        } else if (v.getId() == R.id.lnrFeedback) {
            HomeScreen.this.launchScreen(Feedback.class, AppConstants.modeSeventh);

        } else if (id == R.id.lnrShare) {
            Intent aboutUsIntent = new Intent(this, AboutUsActivity.class);
            startActivity(aboutUsIntent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);

        } else if (id == R.id.lnrSearchLabtest) {
            // The lab locations for the stored city are loaded right before launchScreen, which
            // needs at least one of them to open AddLabTestActivity.
            labLocations = database.getLocations(preferences.getString("LAB_CITY_ID", null),
                    preferences.getString("CITY", null));
            HomeScreen.this.launchScreen(AddLabTestActivity.class, AppConstants.modeEighteenth);
        } else if (id == R.id.lnrHelp) {
            String[] messageResult = new String[1];
            // Outside chat hours, the dialog text is the availability message from
            // isOnlineChatAvailable. It starts with "Hello <name>, " only when the primary patient
            // has a given name.
            if (isOnlineChatAvailable(messageResult)) {
                HomeScreen.this.launchScreen(HelpActivity.class, AppConstants.modeTwentieth);
            } else {
                String text = primaryPatient != null && !TextUtils.isEmpty(primaryPatient.givenName) ? getString(R.string.Hello_)
                        + " " + primaryPatient.givenName + ", "
                        : "";
                    text += messageResult[0];
                // The OK button of this dialog sends dialogActionOnlineChat back to onResult,
                // which still opens Help through launchScreen.
                new DialogHelper().showConfirmDialog(activity, getString(R.string.close),
                        getString(R.string.ok), text, AppConstants.dialogActionOnlineChat);
            }
        }

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger.log(simpleName, "onConnected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.log(simpleName, "onConnectionFailed");
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only String rows are matched against menu labels; the patient row falls through. Every
        // branch ends with the dialog being dismissed.
        Object selectedMenu = optionMenuList.getItemAtPosition(position);
        if (selectedMenu instanceof String) {
            if (((String) selectedMenu).equals(getString(R.string.menu_share))) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_message));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.email_chooser_message)));
            } else if (((String) selectedMenu).equals(getString(R.string.menu_help))) {
                String[] messageResult = new String[1];
                if (isOnlineChatAvailable(messageResult)) {
                    Intent onlineChatIntent = new Intent(activity, HelpActivity.class);
                    startActivity(onlineChatIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
                } else {
                    // The greeting here reads primaryPatient.givenName directly, without the null
                    // check used in the tile handler.
                    new DialogHelper().showConfirmDialog(activity, getString(R.string.close), "",
                            getString(R.string.Hello_) + " " + primaryPatient.givenName + ", " + messageResult[0],
                            AppConstants.dialogActionWhatIsThis);
                }
            } else if (((String) selectedMenu).equals(getString(R.string.menu_app_info))) {
            	Intent intent = new Intent(activity, IntroCardActivity.class);
            	intent.putExtra("App Info", true);
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
            } else if (((String) selectedMenu).equals(getString(R.string.menu_logout))) {
                // The LoginManager static flag is set before logout starts, and a progress dialog
                // is passed in for the logout call.
                LoginManager.isEnabled = true;
                logoutManager.logout(this, AppUtils.showProgressDialog(this, "Logging out..."));
            } else if (((String) selectedMenu).equals(getString(R.string.menu_license))) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("action", "attributions");
                intent.putExtra("title", "Third-party Attributions");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
        optionMenuDialog.dismiss();
    }

    /**
     * Takes the first non-null fix, stops further updates so detection runs once, stores the
     * coordinates and geocodes them. Null fixes are ignored and updates keep running.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Logger.log("Tag", "LOCATION, in onLocationChanged, latitude  = " + location.getLatitude());
            Logger.log("Tag", "LOCATION, in onLocationChanged, longitude = " + location.getLongitude());
            stopLocationUpdates();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            LocationHelper locationHelper = new LocationHelper();
            locationHelper.new GeocodeTask(this, location).execute();
        }
    }
}
