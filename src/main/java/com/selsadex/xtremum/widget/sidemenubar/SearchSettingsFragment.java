/*
 * A search-settings panel that turns its controls into filters on the host MasterSearchActivity:
 * the two verification rows send true, false or null through setFragmentFlag, and the
 * specialization list and spinner send an id and name through setFragmentLocation. The location
 * field offers autocomplete suggestions and geocodes the chosen entry. The auto-detect button asks
 * the fused location provider for a fix, which is written into the content MasterSearchFragment
 * and then geocoded. onCreateView must bind the views before onActivityCreated wires listeners and
 * data into them. onResume must connect the GoogleApiClient before auto-detect can do anything.
 * The host activity must be a MasterSearchActivity, because every callback casts to it.
 */
package com.selsadex.xtremum.widget.sidemenubar;

import com.selsadex.xtremum.R;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.LocationHelper;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.NameValue;
import com.selsadex.model.Option;
import com.selsadex.model.custom.views.CustomScrollView;
import com.selsadex.xtremum.MasterSearchActivity;
import com.selsadex.xtremum.MasterSearchFragment;
import com.selsadex.xtremum.controller.LocationSearchAdapter;
import com.selsadex.xtremum.controller.SpecializationAdapter;
import com.selsadex.xtremum.view.DialogHelper;

import java.util.ArrayList;

/**
 * Search settings: verification filters, location input and specialization selection.
 */
public class SearchSettingsFragment extends android.support.v4.app.Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Assigned in onActivityCreated; every callback casts it to MasterSearchActivity, so it must
     * not be used before that method runs.
     */
    public Activity activity;
    AppPreferences preferences;

    /**
     * Serves only as the outer instance needed to create its inner GeocodeTask objects.
     */
    private LocationHelper locationUtils = new LocationHelper();

    //UI components
    private CheckBox verifiedCheckBox, nonVerifiedCheckBox;
    private ListView specializationList;
    private LinearLayout verifiedLayout, nonVerifiedLayout, filterContainer;
    LinearLayout specialityContainer;
    private ImageView searchImage;
    private EditText listFilterInput;
    private Spinner specializationSpinner;
    private Button autoDetectButton;
    private ProgressBar locationProgressBar;
    private CustomScrollView rootScrollView;
    /**
     * Stays null until the first onResume in which Play services are available; auto-detect checks
     * for null and a live connection before requesting updates.
     */
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    private Context context;
    private Resources resources;
    AutoCompleteTextView locationInput;

    MetropolisDatabase dbManager;
    /**
     * Holds the list currently shown, which filtering replaces; onItemClick indexes it by list
     * position, so it must always be the same list as the adapter's items.
     */
    ArrayList<Option> specializations;
    /**
     * Backs the spinner, whose position 0 is a placeholder, so spinner position n maps to index n
     * - 1 here.
     */
    private ArrayList<Option> specialityList;
    SpecializationAdapter specializationAdapter;

    /**
     * A retained instance keeps fields such as googleApiClient across configuration changes, while
     * the views are rebuilt in onCreateView.
     */
    public SearchSettingsFragment() {
        super();
        setRetainInstance(true);
    }

    /**
     * Builds the spinner labels as a placeholder followed by each specialization value, and
     * reloads specialityList as a side effect so that SpecialityListener's offset lookup matches.
     * With 3 specializations this gives 4 labels, and spinner position 2 maps to specialityList
     * index 1.
     */
    private ArrayList<String> getSpecializationNames() {
        ArrayList<String> specializationNames = new ArrayList<String>();
        specializationNames.add("Specialization");
        specialityList = dbManager.getSpecializations();
        for (Option option : specialityList) {
            specializationNames.add(option.value);
        }
        return specializationNames;
    }

    /**
     * Posts to the UI thread so it can be called from any thread. The field's text and hint change
     * only when both the formatted address and the CITY preference are non-empty; otherwise the
     * field is left as it is.
     */
    public final void updateLocationHint () {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run () {
                String city = preferences.getString("CITY");
                String address = LocationHelper.formatAddress(preferences);
                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(city)) {
                    locationInput.setText(address);
                    locationInput.setHint(getString(R.string.search_area_in) + " " + city);
                }
            }
        });
    }

    /**
     * The auto-detect button and the search icon share one slot, so exactly one of them is shown:
     * true shows the icon and false shows the button.
     */
    public final void setSearchIconVisible (boolean flag) {
        if (flag) {
            autoDetectButton.setVisibility(View.GONE);
            searchImage.setVisibility(View.VISIBLE);
        } else {
            autoDetectButton.setVisibility(View.VISIBLE);
            searchImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views used below were bound in onCreateView, which runs before this method.
        context         = this.getActivity().getApplicationContext();
        activity        = this.getActivity();
        resources       = context.getResources();
        locationRequest = LocationHelper.createLocationRequest();
        specialityList  = new ArrayList<Option>();
        dbManager       = MetropolisDatabase.getInstance(context);
        dbManager.getDatabase();
        preferences     = AppPreferences.getInstance(context);

        verifiedLayout.setOnClickListener(this);
        nonVerifiedLayout.setOnClickListener(this);
        autoDetectButton.setOnClickListener(this);

        // Suggestions are scoped by a "CITY, STATE" string taken from preferences;
        // LocationInputUpdater rebuilds the adapter the same way when those values change.
        locationInput.setAdapter(new LocationSearchAdapter(activity,
                R.layout.layout_autocomplete_item_location,
                preferences.getString("CITY") + ", " + preferences.getString("STATE")
        ));

        // Picking a suggestion hides the keyboard, shows the entry's key with the cursor at its
        // end, and drops focus, and then geocodes the entry's value.
        locationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressLint("NewApi")
            public final void onItemClick (AdapterView<?> adapterView, View view, int position, long l) {
                AppUtils.hideKeyboard(verifiedLayout, activity);

                // item.key is the text shown in the field; item.value is what GeocodeTask
                // receives.
                NameValue item = (NameValue) adapterView.getItemAtPosition(position);

                locationInput.setText(item.key);
                locationInput.setSelection(item.key.length());
                // to remove cursor from edit text
                locationInput.clearFocus();
                locationUtils.new GeocodeTask(activity, item.value).execute();
            }
        });

        locationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged (Editable editable) {

            }

            @Override
            public void beforeTextChanged (CharSequence cs, int i, int j, int k) {

            }

            @Override
            public final void onTextChanged (CharSequence cs, int i, int k, int l) {
                // An empty field turns the icon into a disabled search glyph and marks the
                // fragment active. Any text turns the icon into an enabled close button whose
                // click empties the field, which brings it back to this branch. The click listener
                // is reattached on every change.
                if (locationInput.getText().length() == 0) {
                    ((MasterSearchActivity) activity).setFragmentActive(true);
                    searchImage.setImageResource(R.drawable.ic_search_doc_bookapt);
                    searchImage.setEnabled(false);
                } else {
                    ((MasterSearchActivity) activity).setFragmentActive(false);
                    searchImage.setImageResource(R.drawable.ic_close_round);
                    searchImage.setEnabled(true);
                    searchImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick (View view) {
                            locationInput.setText("");
                        }
                    });
                }
            }
        });

        locationInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange (View v, boolean hasFocus) {
                if (hasFocus) {
                    setSearchIconVisible(true);
                } else {
                    setSearchIconVisible(false);
                }
            }
        });

        // This list is loaded separately from specialityList, which getSpecializationNames fills,
        // so filtering the list never changes what the spinner offers.
        specializations = dbManager.getSpecializations();
        specializationAdapter = new SpecializationAdapter(activity, specializations);
        specializationList.setAdapter(specializationAdapter);
        ArrayList<String> specializationNames = getSpecializationNames();

        ArrayAdapter dataAdapter = new ArrayAdapter(activity, R.layout.custom_simple_spinner_item, specializationNames);
        dataAdapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
        specializationSpinner.setAdapter(dataAdapter);

        // Selecting the placeholder at position 0 sends a null id and an empty value.
        specializationSpinner.setOnItemSelectedListener(new SpecialityListener());
        updateLocationHint();

        listFilterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged (Editable editable) {

            }

            @Override
            public void beforeTextChanged (CharSequence cs, int start, int count, int sec) {

            }

            @Override
            public void onTextChanged (CharSequence cs, int start, int bf, int count) {
                ArrayList<Option> filtered = new ArrayList<Option>();
                // the typed text is bound as a parameter, not concatenated into the SQL
                Cursor cursor = dbManager.getDatabase().rawQuery(
                        "Select specialization_id,specialization,canShow from doctor_specialization where canShow=1 and specialization like ? order by specialization",
                        new String[]{cs.toString() + "%"});
                while (cursor.moveToNext()) {
                    Option option = new Option();
                    option.key = cursor.getString(0);
                    option.value = cursor.getString(1);
                    filtered.add(option);
                }
                cursor.close();
                // The field and the adapter's items are reassigned together so that click
                // positions in onItemClick index the list that is on screen.
                specializations = filtered;
                specializationAdapter.items = specializations;
                specializationAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick (View v) {
        int id = v.getId();

        // The checkboxes cannot be clicked themselves, so this row toggles its own box. Together
        // the two boxes give three filter states: true for verified, false for non-verified, and
        // null for no filter.
        if (id == R.id.lnrVerified) {
            autoDetectButton.setVisibility(View.VISIBLE);
            searchImage.setVisibility(View.GONE);

            verifiedCheckBox.toggle();

            if (verifiedCheckBox.isChecked()) {
                ((MasterSearchActivity) activity).setFragmentFlag(true);
                // Inside this branch the box is checked, so this always clears the non-verified
                // box and keeps the two boxes exclusive.
                nonVerifiedCheckBox.setChecked(!verifiedCheckBox.isChecked());
            } else {
                ((MasterSearchActivity) activity).setFragmentFlag(null);
            }
        } else if (id == R.id.lnrNonVerified) {
            autoDetectButton.setVisibility(View.VISIBLE);
            searchImage.setVisibility(View.GONE);
            nonVerifiedCheckBox.toggle();

            if (nonVerifiedCheckBox.isChecked()) {
                // Inside this branch the expression is false, so the verified box is always
                // cleared.
                verifiedCheckBox.setChecked(!nonVerifiedCheckBox.isChecked() ? true : false);
                ((MasterSearchActivity) activity).setFragmentFlag(false);
            } else {
                ((MasterSearchActivity) activity).setFragmentFlag(null);
            }
        } else if(id == R.id.btnAutoDetect) {
            // When location services are off, a yes/no dialog offers to open the settings screen
            // instead of requesting a fix.
            if (!AppUtils.isLocationEnabled(getActivity())) {
                new DialogHelper().showConfirmDialog(activity,
                    getString(R.string.no),
                    getString(R.string.yes),
                    getString(R.string.GoToSettingScreen),
                    AppConstants.dialogActionOpenSetting
                );
            } else {
                // Updates are requested only when the permission is held, the fragment is attached
                // and the client is connected; otherwise the click does nothing. The progress bar
                // takes the button's place until onLocationChanged hides it.
                if (AppUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) && getActivity() != null
                        && googleApiClient != null && googleApiClient.isConnected()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public final void run () {
                            locationProgressBar.setVisibility(View.VISIBLE);
                            autoDetectButton.setVisibility(View.GONE);
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, SearchSettingsFragment.this);
                        }
                    });
                }
            }
        } else if(id == R.id.actvLocation) {
            // Shows the search icon in the shared slot, the same as setSearchIconVisible(true).
            autoDetectButton.setVisibility(View.GONE);
            searchImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The connection callbacks do nothing; each caller checks isConnected at the point of use
     * instead.
     */
    @Override
    public void onConnected (Bundle bundle) {
    }

    @Override
    public void onConnectionFailed (ConnectionResult connectionresult) {
    }

    @Override
    public void onConnectionSuspended (int i) {
    }

    @Override
    public View onCreateView (LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
        View v = layoutinflater.inflate(R.layout.search_setting, null);

        // instantiating components
        rootScrollView          = (CustomScrollView) v.findViewById(R.id.rootView);
        verifiedLayout          = (LinearLayout) v.findViewById(R.id.lnrVerified);
        nonVerifiedLayout       = (LinearLayout) v.findViewById(R.id.lnrNonVerified);
        verifiedCheckBox        = (CheckBox) v.findViewById(R.id.chkVerified);
        nonVerifiedCheckBox     = (CheckBox) v.findViewById(R.id.chkNonVerified);
        specializationList      = (ListView) v.findViewById(R.id.listSpecialization);
        listFilterInput         = (EditText) v.findViewById(R.id.edtListFilter);
        // Taps fall through the boxes to the enclosing rows, whose onClick handling toggles them.
        verifiedCheckBox.setClickable(false);
        verifiedCheckBox.setFocusable(false);
        nonVerifiedCheckBox.setClickable(false);
        nonVerifiedCheckBox.setFocusable(false);
        autoDetectButton        = (Button) v.findViewById(R.id.btnAutoDetect);
        locationProgressBar     = (ProgressBar) v.findViewById(R.id.pbFetchingLocation);
        locationInput           = (AutoCompleteTextView) v.findViewById(R.id.actvLocation);
        searchImage             = (ImageView) v.findViewById(R.id.imgSearch);
        filterContainer         = (LinearLayout) v.findViewById(R.id.lnrFilterContainer);
        specialityContainer     = (LinearLayout) v.findViewById(R.id.lnrSpecialityContainer);
        specializationSpinner   = (Spinner) v.findViewById(R.id.spnrSpecialization);
        specializationList.setOnItemClickListener(this);

        // While a finger is down on the list, scrolling of the outer scroll view is switched off
        // so the list can scroll itself; lifting the finger switches it back on. Returning false
        // lets the list still handle every event.
        specializationList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch (View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rootScrollView.setAllowScrolling(false);
                    break;
                    case MotionEvent.ACTION_UP:
                        rootScrollView.setAllowScrolling(true);
                    break;
                    case MotionEvent.ACTION_MOVE:
                        Logger.debug("TAG", "MOVING, in MOVE");
                    break;
                    case MotionEvent.ACTION_SCROLL:
                        Logger.debug("TAG","MOVING, in SCROLL");
                    break;
                    default: break;
                }
                return false;
            }
        });
        return v;
    }

    /**
     * Tapping the selected item again clears the selection to 0 and sends null for both values;
     * any other tap selects that item. For example, with selectedId 12, tapping key "12" sends
     * null and null, while tapping key "7" sets 7 and sends "7" with its name. Each key must parse
     * as an int.
     */
    @Override
    public void onItemClick (AdapterView<?> adapterview, View view, int position, long id) {
        if (specializationAdapter != null) {
            int idOfSpecialization = Integer.parseInt(specializations.get(position).key);

            String specializationId = null;
            String specializationValue = null;

            if (specializationAdapter.selectedId == idOfSpecialization) {
                specializationAdapter.selectedId = 0;
            } else {
                specializationAdapter.selectedId = idOfSpecialization;
                specializationId = specializations.get(position).key;
                specializationValue = specializations.get(position).value;
            }

            ((MasterSearchActivity) this.activity).setFragmentLocation(specializationId, specializationValue);
            specializationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null fix falls back to the last known location; if that is null too, nothing changes and
     * the progress bar stays visible.
     */
    @Override
    public void onLocationChanged (Location location) {
        if (location == null) {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }

        if (location != null) {
            Logger.debug("Tag", "LOCATION, in onLocationChanged, latitude  = " + location.getLatitude());
            Logger.debug("Tag", "LOCATION, in onLocationChanged, longitude = " + location.getLongitude());
            locationProgressBar.setVisibility(View.GONE);

            // The button returns only if the search icon does not already hold the shared slot.
            if (searchImage.getVisibility() != View.VISIBLE) {
                autoDetectButton.setVisibility(View.VISIBLE);
            }

            // Updates are removed after the first usable fix, so each auto-detect click produces a
            // single location.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }

            MasterSearchActivity searchActivity = (MasterSearchActivity) activity;
            // Coordinates are stored as decimal strings, so 12.97 becomes "12.97". They are
            // written only when the host has a content fragment.
            String latitude = location.getLatitude() + "";
            if (searchActivity.contentFragment != null) {
                ((MasterSearchFragment) searchActivity.contentFragment).latitude = latitude;
            }
            String longitude = location.getLongitude() + "";
            if (searchActivity.contentFragment != null) {
                ((MasterSearchFragment) searchActivity.contentFragment).longitude = longitude;
            }

            locationUtils.new GeocodeTask(activity, location).execute();
        }
    }

    /**
     * Request code 100 is the location request. On a grant this starts updates the same way
     * auto-detect does, but it does not check googleApiClient first.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: {
                // both arrays are empty when the request was cancelled
                if (permissions.length == 0 || grantResults.length == 0) {
                    break;
                }

                // The first permission name is recorded whether or not it was granted.
                preferences.setFlag(permissions[0]);

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public final void run () {
                                locationProgressBar.setVisibility(View.VISIBLE);
                                autoDetectButton.setVisibility(View.GONE);
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, SearchSettingsFragment.this);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onResume () {
        super.onResume();

        // This code is read only for the error toast; the availability decision comes from
        // LocationHelper.
        int j = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        if (LocationHelper.isPlayServicesAvailable(getActivity())) {
            // The client is built once and connected on every resume. requestLocationUpdates needs
            // this client to be connected.
            if (googleApiClient == null) {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }

            googleApiClient.connect();
        } else {
            Toast.makeText(context, "Google Play Service Error " + j, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates are removed and the client disconnected only while it is connected. Because the
     * instance is retained, this runs when the fragment is really destroyed, not when the
     * configuration changes.
     */
    @Override
    public void onDestroy () {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Maps spinner position n to specialityList[n - 1]. The placeholder sends an empty value,
     * whereas clearing the list selection sends null.
     */
    final class SpecialityListener implements AdapterView.OnItemSelectedListener {
        @Override
        public final void onItemSelected (AdapterView<?> adapterview, View view, int position, long arg2) {
            Logger.info("TAG", "CLICK, onItemSelected for speciality");

            String specializationId = null;
            String specializationValue = "";

            if (position > 0) {
                specializationId    = specialityList.get(position - 1).key;
                specializationValue = specialityList.get(position - 1).value;
            }

            ((MasterSearchActivity) activity).setFragmentLocation(specializationId, specializationValue);
        }

        @Override
        public final void onNothingSelected (AdapterView<?> arg0) {

        }
    }

    /**
     * A Runnable so that callers can post it to the UI thread. It refreshes the location hint and
     * shows the specialty section only for the doctor search category.
     */
    public static final class SearchTypeRefresher implements Runnable {

        public SearchTypeRefresher(SearchSettingsFragment fragment, String searchType) {
            this.fragment = fragment;
            this.searchType = searchType;
        }

        @Override
        public final void run() {
            fragment.updateLocationHint();

            if (searchType.equals(MasterSearchFragment.SearchCategory.DOCTOR.toString())) {
                fragment.specialityContainer.setVisibility(View.VISIBLE);
            } else {
                fragment.specialityContainer.setVisibility(View.GONE);
            }
        }

        final SearchSettingsFragment fragment;
        final String searchType;
    }

    /**
     * A Runnable that replaces the suggestion adapter with one scoped to the current CITY and
     * STATE preferences, and then sets the field's text.
     */
    public static final class LocationInputUpdater implements Runnable {

        public LocationInputUpdater(SearchSettingsFragment fragment, String text) {
            this.fragment = fragment;
            this.text = text;
        }

        @Override
        public final void run() {
            // The adapter is replaced before the text is set, so any filtering triggered by that
            // text uses the new area.
            fragment.locationInput.setAdapter(new LocationSearchAdapter(fragment.activity, 
                    R.layout.layout_autocomplete_item_location,
                    fragment.preferences.getString("CITY") + ", " + fragment.preferences.getString("STATE")
                    ));
            fragment.locationInput.setText(text);
        }

        final SearchSettingsFragment fragment;
        final String text;
    }
}
