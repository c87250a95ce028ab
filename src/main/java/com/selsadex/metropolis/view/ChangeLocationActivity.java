/*
 * Lets the user replace the location stored in AppPreferences in one of three ways: tapping a city
 * from the database's primary locations, picking an autocomplete suggestion, or auto-detecting the
 * device position with a fused location request through a GoogleApiClient. A tapped city is
 * written straight to preferences. The other two paths hand a place value or a Location to
 * LocationHelper's GeocodeTask together with this activity, which as a LocationCallback receives
 * onLocationResolved or onAddressResolved. Whether the auto-detect frame animation is running
 * doubles as the on/off state of detection. onStart builds and connects the client and onStop
 * disconnects it, so location requests go ahead only while it is connected.
 */
package com.selsadex.metropolis.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.selsadex.metropolis.controller.CityAdapter;
import com.selsadex.metropolis.controller.LocationAutocompleteAdapter;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LocationItem;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.NameValue;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;

import java.util.ArrayList;

public class ChangeLocationActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener, LocationCallback, StringCallback {

    /**
     * Null until onStart builds it, and stays null when Play Services are unavailable; onStop
     * disconnects it.
     */
    GoogleApiClient googleApiClient;
    private ListView cityList;
    private ImageView headerRightImage;
    private TextView headerTitle;
    AutoCompleteTextView locationSearch;
    private LocationRequest locationRequest;
    private Context activityContext;
    private Context appContext;
    private MetropolisDatabase cityDatabase;
    private AppPreferences prefs;
    private ArrayList<LocationItem> cities = new ArrayList<>();
    private RelativeLayout autoDetectLayout;
    ImageView autoDetectImage;
    private Handler handler = new Handler();
    /**
     * Set when updates are requested and cleared by whichever comes first, onLocationChanged or
     * the 5-second fallback in requestLocation, so only one of them starts geocoding.
     */
    private boolean awaitingLocation;
    private String className = getClass().getSimpleName();
    /**
     * Used only as the outer instance for the autocomplete GeocodeTask; the detection paths create
     * their own LocationHelper.
     */
    LocationHelper locationHelper = new LocationHelper();
    /**
     * The text watcher below keeps this true while the search box is empty and false once it holds
     * any text.
     */
    Boolean searchEmpty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 setContentView(R.layout.activity_change_location);
        this.activityContext = this;
        this.appContext = getApplicationContext();
        this.cityDatabase = MetropolisDatabase.getInstance(this.appContext);
        this.cityDatabase.getDatabase();
        this.prefs = AppPreferences.getInstance(this.appContext);
        this.locationRequest = LocationHelper.createLocationRequest();
        this.cities.clear();
        this.cities = this.cityDatabase.getPrimaryLocations();
        // Iterates backwards so a removal does not shift indexes still to be visited; for [A,
        // null, B], index 2 keeps B, index 1 removes the null entry and index 0 keeps A.
        for (int i = this.cities.size() - 1; i >= 0; i--) {
            if (this.cities.get(i).city == null) {
                this.cities.remove(i);
            }
        }
        this.headerTitle = (TextView) findViewById(R.id.txtHeaderTitle);
        this.headerRightImage = (ImageView) findViewById(R.id.imgRightHeader);
        this.locationSearch = (AutoCompleteTextView) findViewById(R.id.autocompleteSearchLocation);
        this.autoDetectLayout = (RelativeLayout) findViewById(R.id.lnrAutoDetectSearchLocation);
        this.autoDetectImage = (ImageView) findViewById(R.id.imgAutoDetect);
        this.headerTitle.setText(getString(R.string.change_location));
        // The click handler and stopAutoDetectAnimation read this background back and cast it to
        // AnimationDrawable, so it must stay an animation resource.
        this.autoDetectImage.setBackgroundResource(R.drawable.auto_detect_anim);
        int pixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(
                -2, -2);
        margin.setMargins(pixel, 0, 0, 0);
        this.autoDetectLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A running animation means detection is in progress, so this click cancels it;
                // otherwise the click starts detection.
                AnimationDrawable frameAnimation = (AnimationDrawable) autoDetectImage.getBackground();
                if (frameAnimation.isRunning()) {
                    if (googleApiClient != null && googleApiClient.isConnected()) {
                        stopLocationUpdates();
                    }
                    frameAnimation.stop();
                    // Showing frame 0 and then reassigning the resource returns the icon to its
                    // idle look, with a fresh drawable ready for the next start.
                    frameAnimation.selectDrawable(0);
                    autoDetectImage.setBackgroundResource(R.drawable.auto_detect_anim);
                } else {
                    frameAnimation.start();
                    // With location services off detection cannot run, so the animation is stopped
                    // and a dialog offers the settings screen; onResult handles its answer.
                    if (AppUtils.isLocationEnabled(getApplicationContext())) {
                        // When this check is false nothing more happens here and the animation
                        // keeps running until something else stops it, for example
                        // onRequestPermissionsResult.
                        if (AppUtils.checkPermission(ChangeLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        	requestLocation();
                        }
                    } else {
                        stopAutoDetectAnimation();
                        DialogHelper dialog = new DialogHelper();
                        dialog.showConfirmDialog(ChangeLocationActivity.this,
                                getString(R.string.no),
                                getString(R.string.yes),
                                getString(R.string.GoToSettingScreen),
                                AppConstants.dialogActionOpenSetting);
                    }
                }
            }
        });
        this.headerRightImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BackPress();
            }
        });
        this.locationSearch.setAdapter(new LocationAutocompleteAdapter(this));
        this.locationSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The suggestion's key is shown in the box with the cursor at its end, and its
                // value is what GeocodeTask resolves.
                NameValue item = (NameValue) parent.getItemAtPosition(position);
                locationSearch.setText(item.key);

                locationSearch.setSelection(item.key.length());

                locationHelper.new GeocodeTask(ChangeLocationActivity.this, item.value).execute();
            }
        });
        
        locationSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				//Check location search string
				if(s.length() > 0){
					searchEmpty = false;					
				} else {
					searchEmpty = true;
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
        this.cityList = (ListView) findViewById(R.id.listViewCity);
        this.cityList.setOnItemClickListener(this);
        // With no named cities the list gets no adapter and stays empty.
        if (this.cities.size() > 0) {
            CityAdapter cityAdapter = new CityAdapter(activityContext, getCityNames(this.cities));
            cityList.setAdapter(cityAdapter);
        }
    }

    /**
     * Null names are skipped. onItemClick indexes cities by row position, so onCreate drops
     * cities with a null name before the rows are built.
     */
    private static ArrayList<String> getCityNames(ArrayList<LocationItem> cities) {
        ArrayList<String> cityList = new ArrayList<String>();
        for (LocationItem city : cities) {
            if (city.city != null) {
                cityList.add(city.city);
            }
        }
        return cityList;
    }

    /**
     * Stores the tapped city by its database id and clears the detected-place fields: coordinates
     * become "0.0", area null and address empty. The row is ticked green at once and the finish
     * runs 200 ms later, so the tick stays visible briefly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView tvName = (TextView) view.findViewById(R.id.txtCityName);
        ImageView tvLogo = (ImageView) view.findViewById(R.id.imgDirection);
        tvName.setTextColor(getResources().getColor(R.color.color_0B7302));
        tvLogo.setImageResource(R.drawable.tick_green_city_selection);
        String cityId = String.valueOf(this.cities.get(position).cityId);
        String cityName = this.cities.get(position).city;
        this.prefs.putString("LAB_CITY_ID", String.valueOf(cityId));
        this.prefs.putString("CITY", cityName);
        this.prefs.putString("LATITUDE", "0.0");
        this.prefs.putString("LONGITUDE", "0.0");
        this.prefs.putString("AREA", null);
        this.prefs.putString("STATE", this.cities.get(position).state);
        this.prefs.putString("ADDRESS", "");
        this.prefs.commit();
        this.handler.postDelayed(this.finishRunnable, 200L);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.log(this.className, "onConnected");
    }

    /**
     * The first fix wins: clearing awaitingLocation turns the pending fallback into a no-op, and
     * updates are removed so no further fixes arrive while geocoding runs.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Logger.log("Tag", "LOCATION, in onLocationChanged, latitude  = " + location.getLatitude());
            Logger.log("Tag", "LOCATION, in onLocationChanged, longitude = " + location.getLongitude());
            awaitingLocation = false;
            stopLocationUpdates();
            LocationHelper locationHelper = new LocationHelper();
            locationHelper.new GeocodeTask(this, location).execute();
        }

    }

    /**
     * Only request code 100 is handled. The first permission name is passed to setFlag whenever
     * one is present; detection continues only if the first result is a grant, and a denial or an
     * empty result stops the animation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 100:
                if (permissions.length > 0) {
                    prefs.setFlag(permissions[0]);
                }
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	requestLocation();
                } else {
                    stopAutoDetectAnimation();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Builds a new client and connects it on every start. A request made before the connection
     * completes is turned away by requestLocation's connection check.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // status is read only to include it in the error toast.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (LocationHelper.isPlayServicesAvailable(this)) {
            googleApiClient = new GoogleApiClient.Builder(this.appContext).addApi(LocationServices.API).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            googleApiClient.connect();
        } else {
            Toast.makeText(this.appContext, "Google Play Service Error " + status, Toast.LENGTH_LONG).show();
        }

    }

    public void onStop() {
        // The client is only built when Play Services are available
        if (this.googleApiClient != null) {
            // Updates are removed while the client is still connected; after disconnect,
            // stopLocationUpdates would do nothing.
            if (this.googleApiClient.isConnected()) {
                stopLocationUpdates();
            }
            this.googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.log(this.className, "onConnectionFailed");
    }

    /**
     * Common exit for the header close image, the back key and finishRunnable; it plays the
     * bottom_out transition.
     */
    final void BackPress() {
        finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }

    @Override
    public void onBackPressed() {
        BackPress();
    }

    /**
     * Tests only the connection, not null, so callers need a client that onStart has already
     * built.
     */
    final void stopLocationUpdates() {
        if (this.googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this.googleApiClient, this);
        }
    }

    /**
     * Stops the animation when the client is not connected. Location settings are checked again
     * here because this is also reached from the permission result.
     */
    final void requestLocation() {
        if (AppUtils.isLocationEnabled(this.appContext)) {
            if (this.googleApiClient == null || !this.googleApiClient.isConnected()) {
                stopAutoDetectAnimation();
                return;
            }
            LocationServices.FusedLocationApi.requestLocationUpdates(this.googleApiClient, this.locationRequest, this);
            // Set after the request so that onLocationChanged and the fallback below can tell
            // whether a fix is still outstanding.
            this.awaitingLocation = true;
            // Fall back to the last known location if no update arrives in time
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 5000 ms later. If onLocationChanged has already fired, the flag is
                    // false and nothing happens; otherwise updates are removed and the last known
                    // location is geocoded, and when that is null no geocoding starts.
                    if (awaitingLocation) {
                        awaitingLocation = false;
                        if (googleApiClient == null || !googleApiClient.isConnected()) {
                            stopAutoDetectAnimation();
                            return;
                        }
                        stopLocationUpdates();
                        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                        if (location != null) {
                            Logger.log("Tag", "LOCATION, in onLocationChanged, latitude  = " + location.getLatitude());
                            Logger.log("Tag", "LOCATION, in onLocationChanged, longitude = " + location.getLongitude());
                            LocationHelper locationHelper = new LocationHelper();
                            locationHelper.new GeocodeTask(ChangeLocationActivity.this, location).execute();
                        }
                    }
                }
            }, 5000L);
        } else {
            stopAutoDetectAnimation();
            DialogHelper dialog = new DialogHelper();
            dialog.showConfirmDialog(ChangeLocationActivity.this,
                    getString(R.string.no),
                    getString(R.string.yes),
                    getString(R.string.GoToSettingScreen),
                    AppConstants.dialogActionOpenSetting);
        }
    }

    /**
     * Does nothing when the animation is already idle, so repeated calls from the failure paths
     * have no further effect. Otherwise it also removes pending updates and resets the drawable,
     * the same way the click handler does.
     */
    final void stopAutoDetectAnimation() {
        AnimationDrawable frameAnimation = (AnimationDrawable) this.autoDetectImage.getBackground();
        if (frameAnimation.isRunning()) {
            if (this.googleApiClient != null && this.googleApiClient.isConnected()) {
                stopLocationUpdates();
            }
            frameAnimation.stop();
            frameAnimation.selectDrawable(0);
            this.autoDetectImage.setBackgroundResource(R.drawable.auto_detect_anim);
        }
    }

    /**
     * Returns RESULT_OK to the caller; CommonSearchActivity uses that result with request code 126
     * to refresh its location label.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            setResult(RESULT_OK);
            BackPress();
        }
    };

    /**
     * Stores the geocoded place and sets LAB_CITY_ID to null, the reverse of onItemClick, so
     * preferences hold either a chosen city id or a detected place. Latitude and longitude arrive
     * as strings and are stored as given.
     */
    @Override
    public void onLocationResolved(String address, String area, String city, String state, String latitude, String longitude, boolean coordinatesOnly) {
        this.prefs.putString("AREA", area);
        this.prefs.putString("CITY", city);
        this.prefs.putString("STATE", state);
        this.prefs.putString("LATITUDE", latitude);
        this.prefs.putString("LONGITUDE", longitude);
        this.prefs.putString("ADDRESS", address);
        this.prefs.putString("LAB_CITY_ID", null);
        this.prefs.commit();
        this.handler.postDelayed(this.finishRunnable, 200L);
    }

    /**
     * Ends detection in every case. TextUtils.isEmpty is true for both null and "", so either one
     * shows the not-available toast.
     */
    @Override
    public void onAddressResolved(String address) {
        stopAutoDetectAnimation();
        if (TextUtils.isEmpty(address)) {
            Toast.makeText(this.appContext, this.activityContext.getResources().getString(R.string.LocationNotAvailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Answer from the confirm dialog: only the open-settings action is acted on, and it opens the
     * system location source settings screen.
     */
    @Override
    public void onResult(String text) {
        if (text.equals(AppConstants.dialogActionOpenSetting)) {
            startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 0);
        }
    }
}
