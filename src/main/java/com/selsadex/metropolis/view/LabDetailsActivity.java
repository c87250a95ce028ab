/*
 * Shows the details of one lab from a serialized LocationItem passed as the "lab_details" extra:
 * its name, address, phones, email, and working hours read from the local database. The bottom
 * buttons open directions, start booking, share the address as text, dial a number or send an
 * email. A GoogleApiClient for location is built and connected in onStart and disconnected in
 * onStop. Location updates are requested only when directions are tapped and no location is cached
 * yet. A 5-second handler fallback then uses the last known location, with waitingForLocation
 * shared between the update callback and the timeout.
 */
package com.selsadex.metropolis.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.NetworkChecker;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.LocationHelper;
import com.selsadex.controller.ProfileDialogHelper;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.LabTestORHealthPackageActivity;
import com.selsadex.metropolis.controller.LoginActivity;
import com.selsadex.model.ApiClient;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.NetworkHelper;
import com.selsadex.model.LocationItem;
import com.selsadex.model.LoginManager;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.ValueRecord;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;

import java.util.ArrayList;

/**
 * Activity for displaying lab details
 */
public class LabDetailsActivity extends BaseActivity implements
		View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener, StringCallback {


	/**
	 * User id
	 */
	private String userId = "";

	/**
	 * Source screen
	 */
	private String sourceScreen = "Registration";
	/**
	 * Loading indicator
	 */
	RelativeLayout progressBar;

	/**
	 * Set to true when updates are requested; onLocationChanged or the timeout clears it, and the
	 * timeout acts only while it is still true.
	 */
	boolean waitingForLocation;
	/**
	 * Layout object
	 */
	private LinearLayout timingsLayout, directionsButton, bookButton, shareButton;

	/**
	 * Request used for location updates
	 */
	private LocationRequest locationRequest;
	/**
	 * Client for the location services
	 */
	GoogleApiClient googleApiClient;
	/**
	 * Divider shown above the working hours
	 */
	private View timingsDivider;

	private TextView nameView, addressView, primaryPhoneView, secondaryPhoneView,
			mailView;

	private TableRow primaryPhoneRow, secondaryPhoneRow, mailRow;
	/**
	 * Used as the log tag in the connection callbacks.
	 */
	private String className = getClass().getSimpleName();
	/**
	 * Source coordinates
	 */
	private Double srcLatitude = 0.0, srcLongitude = 0.0;
	Activity activity;
	private Context appContext;
	private AppPreferences prefs;
	private LoginManager configStore;
	private ApiClient appConfig;
	/**
	 * Locationitem object
	 */
	LocationItem labInfo;
	private LocationHelper locationHelper = new LocationHelper();
	/**
	 * Location object
	 */
	Location currentLocation = null;
	/**
	 * Local data store
	 */
	private MetropolisDatabase dataStore;
	/**
	 * Created while the activity is constructed on the main thread, so its delayed runnables run
	 * on the UI thread and can change views.
	 */
	private Handler handler = new Handler();

	/**
	 *  Start the updates to get current location of the user
	 */
	private void startLocationUpdates() {
		// When the client is missing or not yet connected, nothing is requested; only the 5-second
		// fallback runs, and it then finds no connection and hides the spinner.
		if (googleApiClient != null && googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					googleApiClient, locationRequest, this);
		}
	}

	/*
	 *  Stop the updates to get current location of the user
	 */
	final void stopLocationUpdates() {
		// Removes this activity as a listener; when the client is not connected, nothing is done.
		if (googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(
					googleApiClient, this);
		}

	}

	/**
	 * Method to display working hours for lab
	 */
	private void showWorkingHours() {
		// Fetch working hours from the database

		ArrayList<ValueRecord> workingHours = dataStore
				.getWorkingHours(labInfo.locationId);
		Logger.log("Working Hours ", "userId" + userId + "location Id"
				+ labInfo.locationId);

		LayoutInflater inflater = LayoutInflater.from(activity);
		// Each record gives one row: the day number from subtitle, which is parsed as an int and
		// throws NumberFormatException if it is not numeric, and an "open - close" time from code
		// and detail. Rows are appended without clearing, so this runs once, from onCreate.
		if (workingHours.size() > 0) {
			timingsLayout.setVisibility(View.VISIBLE);
			timingsDivider.setVisibility(View.VISIBLE);
			for (int i = 0; i < workingHours.size(); i++) {
				View dividerView = inflater.inflate(
						R.layout.layout_timings_lab_details, null);
				TextView txtDay = (TextView) dividerView
						.findViewById(R.id.txtDay);
				TextView txtTime = (TextView) dividerView
						.findViewById(R.id.txtTime);

				txtDay.setText(AppUtils.getDayName(Integer
						.parseInt(workingHours.get(i).subtitle)));
				txtTime.setText(AppUtils.formatTime(workingHours.get(i).code)
						+ " - "
						+ AppUtils.formatTime(workingHours.get(i).detail));
				timingsLayout.addView(dividerView);
			}

		} else {
			// With no records, both the list and its divider are hidden.
			timingsLayout.setVisibility(View.GONE);
			timingsDivider.setVisibility(View.GONE);
		}

	}

	public void BackPress(View v) {
		exitScreen();
	}

	@Override
	public final void onResult(String dialogCode) {
		// Only the open-settings code is handled; any other dialog code is ignored.
		if (dialogCode.equals(AppConstants.dialogActionOpenSetting)) {
			Intent intent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, 0);
		}
	}

	@Override
	public void onBackPressed() {
		exitScreen();
	}

	/**
	 * Method to perform actions based on user interaction
	 *
	 * @param view
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.lnrDirections:
            // A cached location is reused, so only the first tap waits for a fix.
            if(currentLocation == null){
                // The spinner is shown before the network check; the no-network branch hides it
                // again.
                progressBar.setVisibility(View.VISIBLE);
                if (NetworkHelper.isNetworkConnected(appContext)) {
                    // Updates and the timeout start only when the location permission is already
                    // held.
                    if (AppUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        startLocationUpdates();
                        waitingForLocation = true;
                        // Trace: if no update arrives within 5000 ms, updates are stopped and the
                        // last known location is tried; if that is null, the spinner is hidden and
                        // no directions open.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (waitingForLocation) {
                                    waitingForLocation = false;
                                    stopLocationUpdates();
                                    Location location = googleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
                                    progressBar.setVisibility(View.GONE);
                                    if (location != null) {
                                        currentLocation = location;
                                        AppUtils.openDirections(activity, currentLocation.getLatitude(), currentLocation.getLongitude(), labInfo.latitude, labInfo.longitude);
                                    }
                                }
                            }
                        }, 5000L);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    // Its action code is the one onResult handles, which opens the location
                    // settings.
                    new DialogHelper().showConfirmDialog(this,
                            getString(R.string.no),
                            getString(R.string.yes),
                            getString(R.string.GoToSettingScreen),
                            AppConstants.dialogActionOpenSetting);
                }
            }else{
                AppUtils.openDirections(activity, currentLocation.getLatitude(), currentLocation.getLongitude(), labInfo.latitude, labInfo.longitude);
            }

			break;
		case R.id.lnrBook:
            Bundle bundle = new Bundle();
            // The mode goes into the shared AppConstants.counter on both the login route and the
            // profile route.
            int mode = AppConstants.modeSeventeenth;
            Intent intent;
            bundle.putString("from", sourceScreen);
            bundle.putString("action", "");
            bundle.putBoolean("isDirect", false);
            bundle.putBoolean("returnLabLocation", false);
            bundle.putString("LabName", labInfo.locationName);
            bundle.putString("LocationID", labInfo.locationId);
            bundle.putString("LabLocation", labInfo.city);
            bundle.putInt("CityID", labInfo.cityId);
            // There are three outcomes: not logged in opens LoginActivity, logged in without a
            // profile shows the profile dialog and returns early, and otherwise the scheduling
            // screen opens.
            if (new NetworkChecker(appContext).isLoggedIn()) {
                if (!new NetworkChecker(appContext).isProfileCreated()) {
                    AppConstants.counter = mode;
                    // No activity is started on this path, so the booking bundle is placed on this
                    // activity's own intent instead.
                    activity.getIntent().putExtras(bundle);
                    ProfileDialogHelper profileDialogHelper = new ProfileDialogHelper(
                            (activity));
                    profileDialogHelper.show(getSupportFragmentManager());
                    return;
                }
		/*
		 * Display screen for scheduling
		 * lab tests or health packages
		 */
                intent = new Intent(getApplicationContext(), LabTestORHealthPackageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(getApplicationContext(), LoginActivity.class);
                AppConstants.counter = mode;
                // The bundle's "from" value was already written above, so this change affects only
                // bundles built on later taps.
                sourceScreen = "Login";
            }
            intent.putExtras(bundle);
            startActivity(intent);

            // The login state is read again after starting: the login screen slides up from the
            // bottom, and other screens slide in from the right.
            if (!new NetworkChecker(appContext).isLoggedIn())
                overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
            else
                overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);

			break;
		case R.id.lnrShare:
			Intent Email = new Intent(Intent.ACTION_SEND);
			Email.setType("text/plain");
			Email.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.email_subject));

			// Lines: name, street, "area, city", then "state - zipcode"; a map query with
			// "latitude,longitude" is appended below.
			String message = labInfo.locationName + "\n"
					+ labInfo.street + "\n" + labInfo.area
					+ ", " + labInfo.city
					+ "\n" + labInfo.state
					+ " - " + labInfo.zipcode;

			Email.putExtra(Intent.EXTRA_TEXT, message
					+ "\nhttp://maps.google.com/maps?z=18&q=" + labInfo.latitude + ","
					+ labInfo.longitude);
			// The chooser lets the user pick any app that accepts plain text.
			startActivity(Intent.createChooser(Email,
					getString(R.string.email_chooser_message_lab_addrs)));
			break;
		case R.id.trPrimaryPhoneNo:
			// The primary and secondary rows pass different numbers to the same dial helper.
			AppUtils.dialNumber(LabDetailsActivity.this,
					labInfo.primaryNumber);
			break;
		case R.id.trSecondaryPhoneNo:
			AppUtils.dialNumber(LabDetailsActivity.this,
					labInfo.secondaryNumber);
			break;
		case R.id.lnrMail:
			// Empty subject and body; only the lab's email address is filled in.
			AppUtils.sendEmail(LabDetailsActivity.this,
					"", "", labInfo.locationEmail);
			break;
		}
	}

	private void exitScreen() {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The connection callbacks only log; location requests are made on demand from onClick.
		Logger.log(className, "onConnected");

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Logger.log(className, "onConnectionFailed");

	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        AppUtils.init();
		setContentView(R.layout.layout_lab_details);
		activity = this;
		appContext = this.getApplicationContext();
		prefs = AppPreferences.getInstance(appContext);
		configStore = LoginManager.getInstance(appContext);
		appConfig = ApiClient.getInstance(appContext);
		dataStore = MetropolisDatabase.getInstance(appContext);
		dataStore.getDatabase();
		// String.valueOf turns a null into the text "null"; the value appears only in the
		// working-hours log line.
		userId = String.valueOf(prefs.getString("USERID"));
		locationRequest = LocationHelper.createLocationRequest();
        Bundle extras = getIntent().getExtras();
        // labInfo stays null without extras, and the lines below read it directly, so callers must
        // pass "lab_details".
        if (extras != null) {
            labInfo = (LocationItem) extras
                    .getSerializable("lab_details");
            // getDouble returns 0.0 when a key is missing.
            srcLatitude = extras.getDouble("srcLatitude");
            srcLongitude = extras.getDouble("srcLongitude");
        }

		View header = findViewById(R.id.inHeader);
		TextView txtHeaderTitle = (TextView) header
				.findViewById(R.id.txtHeaderTitle);
		ImageView imgRightHeader = (ImageView) header
				.findViewById(R.id.imgRightHeader);
		imgRightHeader.setVisibility(View.VISIBLE);
		txtHeaderTitle.setText("Lab Details");

		imgRightHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The right header icon only shows a toast.
				Toast.makeText(activity, "Add to Favorite", Toast.LENGTH_LONG)
						.show();

			}
		});
		nameView = (TextView) findViewById(R.id.txtLabTestName);
		addressView = (TextView) findViewById(R.id.txtLabAddress);

		primaryPhoneRow = (TableRow) findViewById(R.id.trPrimaryPhoneNo);
		secondaryPhoneRow = (TableRow) findViewById(R.id.trSecondaryPhoneNo);
		mailRow = (TableRow) findViewById(R.id.lnrMail);

		primaryPhoneView = (TextView) findViewById(R.id.txtPrimaryPhoneNo);
		secondaryPhoneView = (TextView) findViewById(R.id.txtSecondaryPhoneNo);
		mailView = (TextView) findViewById(R.id.txtMail);

		timingsLayout = (LinearLayout) findViewById(R.id.lnrTimings);
		directionsButton = (LinearLayout) findViewById(R.id.lnrDirections);
		bookButton = (LinearLayout) findViewById(R.id.lnrBook);
		shareButton = (LinearLayout) findViewById(R.id.lnrShare);
		timingsDivider = findViewById(R.id.horizontalLineTimings);
		progressBar = (RelativeLayout) findViewById(R.id.pbLoading);

		nameView.setText(labInfo.locationName);
		// Same address layout as the share text, but without the lab name.
		addressView.setText(labInfo.street + "\n"
				+ labInfo.area + ", "
				+ labInfo.city + "\n"
				+ labInfo.state + " - "
				+ labInfo.zipcode);

		showWorkingHours();
		primaryPhoneView.setText(labInfo.primaryNumber);
		mailView.setText(labInfo.locationEmail);

		// The secondary row is hidden for a null or empty number; the primary and mail rows are
		// always shown.
		if (!TextUtils
				.isEmpty(labInfo.secondaryNumber)) {
			secondaryPhoneRow.setVisibility(View.VISIBLE);
			secondaryPhoneView
					.setText(labInfo.secondaryNumber);
		} else {
			secondaryPhoneRow.setVisibility(View.GONE);
		}

		primaryPhoneRow.setOnClickListener(this);
		secondaryPhoneRow.setOnClickListener(this);
		mailRow.setOnClickListener(this);
		directionsButton.setOnClickListener(this);
		bookButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
	}

	@Override
	public void onLocationChanged(Location location) {
        // Any callback hides the spinner, even one with a null location.
        progressBar.setVisibility(View.GONE);
        if (location != null) {
            currentLocation = location;
            waitingForLocation = false;
            // Updates stop after the first fix, and waitingForLocation is cleared, so the pending
            // timeout does not open directions a second time.
            stopLocationUpdates();
            AppUtils.openDirections(activity, currentLocation.getLatitude(), currentLocation.getLongitude(), labInfo.latitude, labInfo.longitude);
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Only request code 100 is handled; when the permission is granted it starts the same
		// update-and-timeout flow as the directions tap.
		case 100: {
			prefs.setFlag(permissions[0]);
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startLocationUpdates();
                waitingForLocation = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        if (waitingForLocation) {
                            waitingForLocation = false;
                            stopLocationUpdates();
                            Location location = googleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(googleApiClient) : null;
                            progressBar.setVisibility(View.GONE);
                            if (location != null) {
                                currentLocation = location;
                                AppUtils.openDirections(activity, currentLocation.getLatitude(), currentLocation.getLongitude(), labInfo.latitude, labInfo.longitude);
                            }
                        }
                    }
                }, 5000L);
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The error code is used only in the toast text.
		int errorCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);

		if (LocationHelper.isPlayServicesAvailable(this)) {
			// A new client is built on each onStart and connected; onStop disconnects it.
			googleApiClient = new GoogleApiClient.Builder(appContext)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(LabDetailsActivity.this)
					.addOnConnectionFailedListener(LabDetailsActivity.this)
					.build();
			googleApiClient.connect();

		} else {
			Toast.makeText(appContext,
					"Google Play Service Error " + errorCode,
					Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onStop() {
		// Stop the update and disconnect the client
		if (googleApiClient != null) {
			// Updates are removed while still connected, before disconnecting.
			if (googleApiClient.isConnected()) {
				stopLocationUpdates();
			}
			googleApiClient.disconnect();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops any pending 5-second timeout, so it cannot touch views or the client after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
