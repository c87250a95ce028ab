/*
 * Runs a three-step country, state and city picker, plus an auto-detect button that fills the same
 * preferences from the device location. screenCode tracks the step: each choice is saved to
 * AppPreferences and the next LocationFragment is loaded, keyed by that choice. Auto-detect uses
 * the GoogleApiClient built in onStart and released in onStop. A fix goes to
 * LocationHelper.GeocodeTask, which reports back through the LocationCallback methods. Both routes
 * end in finishAndNavigate, which either opens HomeScreen or returns RESULT_OK to the caller,
 * depending on the "from" extra.
 */
package com.selsadex.metropolis.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.LocationCallback;
import com.selsadex.controller.LocationHelper;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LocationItem;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;

public class LocationSelectionActivity extends BaseActivity implements
		View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, LocationListener,
		LocationCallback, LocationFragment.OnLocationSelectedListener, StringCallback {

	private RelativeLayout useCurrentLocationButton;
	private ImageView autoDetectIcon;
	private AppPreferences prefs;
	private LocationHelper locationUtils = new LocationHelper();
	private Context appContext;

	private LocationRequest locationRequest;
	private GoogleApiClient apiClient;
    /**
     * Current picker step: 1 is country, 2 is state, and any other value is the city step. That
     * includes the default 0 when no extras are passed.
     */
    int screenCode;

    private TextView headerTitle;
    private Handler handler = new Handler();
    /**
     * Runs through the handler, so it executes after the current callback returns. An empty
     * fromScreen clears the stack down to HomeScreen; otherwise the caller gets RESULT_OK and this
     * screen slides out downward.
     */
    private Runnable finishAndNavigate = new Runnable() {
            @Override
            public void run() {
				if (TextUtils.isEmpty(fromScreen)) {
					Intent intent = new Intent(LocationSelectionActivity.this,
							HomeScreen.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					LocationSelectionActivity.this.startActivity(intent);
					finish();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.empty_anim);
				} else {
					LocationSelectionActivity.this.setResult(RESULT_OK);
					LocationSelectionActivity.this.finish();
					overridePendingTransition(R.anim.empty_anim,
							R.anim.bottom_out);
				}
            }
    };
    private String fromScreen;
    /**
     * Set only when requestLocation has to connect first. It is cleared by onLocationChanged or by
     * the 5-second fallback, so the fallback acts only if no update came in before it.
     */
    private boolean waitingForLocation;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_selection);

        Bundle b = getIntent().getExtras();
        if(b != null) {
            screenCode = b.getInt("ScreenCode");
            fromScreen = b.getString("from");
        }
		locationRequest = LocationHelper.createLocationRequest();
		appContext = getApplicationContext();
		prefs = AppPreferences.getInstance(getApplicationContext());
		String cityName = "";
		// Only the city step starts with a saved key, the stored STATE. Steps 1 and 2 open the
		// fragment with an empty key.
		if (screenCode == 3) {
			cityName = prefs.getString("STATE", cityName);
		}
		
		useCurrentLocationButton = (RelativeLayout) findViewById(R.id.rltUseCurrentLocation);
		autoDetectIcon = (ImageView) findViewById(R.id.imgAutoDetect);
		// The running state of this frame animation is the auto-detect on/off toggle. The click
		// handler and resetAutoDetect both cast the background back to AnimationDrawable.
		autoDetectIcon.setBackgroundResource(R.drawable.auto_detect_anim);
		useCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AnimationDrawable frameAnimation = (AnimationDrawable) autoDetectIcon
						.getBackground();
				// A tap while the animation runs cancels detection: updates are removed, the
				// animation stops on frame 0 and the background is reset.
				if (frameAnimation.isRunning()) {
					if (apiClient.isConnected()) {
						stopLocationUpdates();
					}
					frameAnimation.stop();
					frameAnimation.selectDrawable(0);
					autoDetectIcon
							.setBackgroundResource(R.drawable.auto_detect_anim);
				} else {
					// The animation starts before the checks so that resetAutoDetect, which only
					// acts on a running animation, can undo it in the failure branches.
					frameAnimation.start();
					// With location services off, detection is cancelled and a confirm dialog
					// offers the settings screen. The chosen action comes back through onResult.
					if (!AppUtils.isLocationEnabled(appContext)) {
						resetAutoDetect();
						DialogHelper dHelper = new DialogHelper();
						dHelper.showConfirmDialog(
								LocationSelectionActivity.this,
								getString(R.string.no),
								getString(R.string.yes),
								getString(R.string.GoToSettingScreen),
								AppConstants.dialogActionOpenSetting);
					} else {
						// When checkPermission returns false, nothing more happens here. Detection
						// continues only if onRequestPermissionsResult later receives request code
						// 100.
						if (AppUtils
								.checkPermission(
										LocationSelectionActivity.this,
										Manifest.permission.ACCESS_FINE_LOCATION)) {
							requestLocation();
						}
					}
				}
			}

		});
		
		View headerLayout = findViewById(R.id.inHeader);
        LinearLayout leftButton = (LinearLayout)headerLayout.findViewById(R.id.lnrLeftHeader);
        ImageView backButton = (ImageView)headerLayout.findViewById(R.id.imgLeftHeader);
        headerTitle = (TextView) headerLayout.findViewById(R.id.txtHeaderTitle);
        ImageView rightButton = (ImageView)headerLayout.findViewById(R.id.imgRightHeader);

        leftButton.setEnabled(false);
        backButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.GONE);
		updateTitle();

        rightButton.setImageResource(R.drawable.close_green);
		rightButton.setOnClickListener(LocationSelectionActivity.this);
		backButton.setOnClickListener(LocationSelectionActivity.this);
		// The close button's visibility is decided once, from the step the screen opened on. Later
		// step changes do not update it.
		if(screenCode==3){
			rightButton.setVisibility(View.VISIBLE);
		}
		else{
			rightButton.setVisibility(View.GONE);
		}
		showFragment(cityName);
	}

	/**
	 * Removing updates needs a connected client, so a disconnected client is skipped.
	 */
	private void stopLocationUpdates() {
		if (apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient,
					this);
		}
	}

	/**
	 * Does nothing unless the animation is running, so it is safe to call from every end of the
	 * detection flow.
	 */
	private void resetAutoDetect() {
		AnimationDrawable frameAnimation = (AnimationDrawable) autoDetectIcon
				.getBackground();
		if (frameAnimation.isRunning()) {
			if (apiClient.isConnected()) {
				stopLocationUpdates();
			}
			frameAnimation.stop();
			frameAnimation.selectDrawable(0);
			autoDetectIcon.setBackgroundResource(R.drawable.auto_detect_anim);
		}
	}

	private void updateTitle() {
		// For example, screenCode 2 gives "Select State", while 3 or 0 gives "Select a City".
		String headerText = screenCode==1?"Select Country":screenCode == 2?"Select State":"Select a City";
		headerTitle.setText(headerText);
	}

	private void showFragment(String key) {
		LocationFragment listFragment = LocationFragment.newInstance(key);
		FragmentManager fragmentManager = getSupportFragmentManager();
		// The fragment is swapped in only when the container view exists in the layout.
		if (findViewById(R.id.frmScreenContainer) != null) {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.frmScreenContainer, listFragment);
			fragmentTransaction.commit();

		}
	}
	
	/**
	 * Moves one step up. The country step closes the screen, the state step returns to the country
	 * list (empty key), and the city step returns to the state list for the saved COUNTRY.
	 */
	private void handleBackNavigation() {
		if (screenCode == 1) {
			finish();
			overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
		} else if (screenCode == 2) {
			screenCode = 1;
			updateTitle();
			showFragment("");
		} else {
			screenCode = 2;
			updateTitle();
			showFragment(prefs.getString("COUNTRY",""));
		}
	}

	@Override
	public void onLocationSelected(LocationItem selectedItem) {
		
		// Steps 1 and 2 save the choice, advance screenCode and load the next list keyed by the
		// chosen country or state.
		if (screenCode == 1) {
            screenCode = 2;
            prefs.putString("COUNTRY", selectedItem.country);
			prefs.commit();

			updateTitle();
			showFragment(selectedItem.country);
		} else if (screenCode == 2) {
            screenCode = 3;
            prefs.putString("STATE",selectedItem.state);
            prefs.commit();

			updateTitle();
			showFragment(selectedItem.state);

        } else {
			// The final city choice overwrites LATITUDE and LONGITUDE with "0.0" and clears AREA
			// and ADDRESS, values a previous auto-detect may have written in onLocationResolved.
			prefs.putString("LAB_CITY_ID",String.valueOf(selectedItem.cityId));
			prefs.putString("CITY", selectedItem.city);
			prefs.putString("LATITUDE", "0.0");
			prefs.putString("LONGITUDE", "0.0");
			prefs.putString("AREA", null);
			prefs.putString("STATE", selectedItem.state);
			prefs.putString("ADDRESS", "");

			prefs.commit();
			handler.post(finishAndNavigate);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Close ends the screen directly, with no result code and no custom transition.
		case R.id.imgRightHeader:
			finish();
			break;
		case R.id.imgLeftHeader:
			handleBackNavigation();
			break;
		}

	}

	/**
	 * Connection events are ignored; requestLocation checks isConnected itself.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		// status is used only in the error toast text.
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// apiClient is assigned only on this branch.
		if (LocationHelper.isPlayServicesAvailable(this)) {
			apiClient = new GoogleApiClient.Builder(appContext)
					.addApi(LocationServices.API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();

			apiClient.connect();
		} else {
			Toast.makeText(appContext, "Google Play Service Error " + status,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onStop() {
		if (apiClient.isConnected()) {
			stopLocationUpdates();
		}
		// Disconnects after removing updates, since removing them needs a connected client.
		apiClient.disconnect();
		super.onStop();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Null fixes are ignored. Clearing the flag makes any pending fallback do nothing, and
		// removing updates means only this fix is geocoded.
		if (location != null) {
			Logger.log("Tag", "LOCATION, in onLocationChanged, latitude  = "
					+ location.getLatitude());
			Logger.log("Tag", "LOCATION, in onLocationChanged, longitude = "
					+ location.getLongitude());
			waitingForLocation = false;
			stopLocationUpdates();
			LocationHelper util = new LocationHelper();
			util.new GeocodeTask(this, location).execute();

		}
	}

	@Override
	public void onAddressResolved(String address) {
		// Every geocode outcome stops the animation. A null or empty address also shows the "not
		// available" toast.
		resetAutoDetect();
		if (TextUtils.isEmpty(address)) {
			Toast.makeText(appContext,
					getResources().getString(R.string.LocationNotAvailable),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLocationResolved(String completeAddress, String area,
								   String city, String state, String latitude, String longitude,
								   boolean addressChanged) {
		// The detected address replaces the stored location. LAB_CITY_ID is cleared because no
		// list city was picked. Navigation follows 200 ms later.
		prefs.putString("AREA", area);
		prefs.putString("CITY", city);
		prefs.putString("STATE", state);
		prefs.putString("LATITUDE", latitude);
		prefs.putString("LONGITUDE", longitude);
		prefs.putString("ADDRESS", completeAddress);
        prefs.putString("LAB_CITY_ID", null);
		prefs.commit();
		handler.postDelayed(finishAndNavigate, 200);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 100:
			// Empty arrays mean no grant result arrived, so detection is cancelled.
			if (permissions.length == 0 || grantResults.length == 0) {
				resetAutoDetect();
				break;
			}
			prefs.setFlag(permissions[0]);
			// Fetch the location if the permission was granted
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				requestLocation();
			else
				resetAutoDetect();
			break;
		}
	}

	private void requestLocation() {
		// If the client is not connected, it connects and arms a fallback: after 5000 ms, if no
		// update has arrived, the last known location is geocoded. If the client is connected,
		// updates are requested and delivered to onLocationChanged.
		if (!apiClient.isConnected()) {
			apiClient.connect();
			waitingForLocation = true;
			// Fall back to the last known location if no update arrives in time
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(waitingForLocation) {
						waitingForLocation = false;
						stopLocationUpdates();
						// If the client is still not connected after 5 seconds, the location is
						// null. That leads to onAddressResolved(null), which resets the button and
						// shows the toast.
						Location location = apiClient.isConnected() ? LocationServices.FusedLocationApi
								.getLastLocation(apiClient) : null;
						if (location != null) {
							Logger.log("Tag",
									"LOCATION, in onLocationChanged, latitude  = "
											+ location.getLatitude());
							Logger.log("Tag",
									"LOCATION, in onLocationChanged, longitude = "
											+ location.getLongitude());
							LocationHelper util = new LocationHelper();
							util.new GeocodeTask(
									LocationSelectionActivity.this,
									location).execute();

						} else {
							onAddressResolved(null);
						}
					}
				}
			}, 5000);
		} else {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					apiClient, locationRequest,
					LocationSelectionActivity.this);
		}

	}

	@Override
	public void onResult(String value) {
		String flag = value;
		// Only the open-settings action from the location dialog is acted on here.
		if (flag.equals(AppConstants.dialogActionOpenSetting)) {
			startActivityForResult(new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
		}

	}

	@Override
	public void onBackPressed() {
		// The system back key follows the same step-up logic as the header back arrow.
		handleBackNavigation();
	}
}
