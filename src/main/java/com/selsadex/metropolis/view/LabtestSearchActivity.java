/*
 * Lists lab locations from the local database for one area and lets the user open one or return it
 * to the caller. onCreate picks the area from launch extras or stored preferences and calls
 * loadLocationsByCity or loadLocationsByAddress. Both fill locations, pass the most recently
 * picked lab to mergeRecentLocations, and then either show the list or, in "NEARME" mode, hand it
 * to sortByDistance. Typing into the search box schedules searchRunnable, which filters the list
 * for the current mode into filteredLocations. Tapping the location header starts
 * ChangeLocationActivity with request 126, and onActivityResult reloads from the preferences that
 * screen left. searchMode, searchQuery, recentCount and hasRecentItem are shared by the loaders,
 * the filter, the click handler and LabAdapter's header rows.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.LocationHelper;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.DateComparator;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LocationItem;
import com.selsadex.model.MetropolisDatabase;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LabtestSearchActivity extends BaseActivity {

    /**
     * Set by mergeRecentLocations: true when the first recent entry from the database lies in the
     * area being shown.
     */
    private boolean cityMatches;
    private TextView locationNameText;
    private LinearLayout locationLayout;
    private TextView headerTitle;
    private ImageView rightHeaderImage;
    private EditText searchEdit;
    private TextView selectedLocationText;
    ListView resultList;
    View noDataView;
    private ImageView noDataImage;
    private TextView noDataText;
    private String className = getClass().getSimpleName();
    /**
     * True while locations begins with a pinned recent lab; LabAdapter draws its section headers
     * from it and sortByDistance strips the pinned copy when it is set.
     */
    private boolean hasRecentItem = false;
    /**
     * Number of pinned recent labs at the front of locations; mergeRecentLocations only ever sets
     * it to 0 or 1.
     */
    int recentCount;
    Context activityContext;
    private Context appContext;
    private AppPreferences preferences;
    MetropolisDatabase locationDb;
    Boolean isLoaded = false, isVisibleFlag = true;
    /**
     * Labs of the current area; backs the list in "NORMAL" mode and whenever the search box is
     * empty.
     */
    ArrayList<LocationItem> locations = new ArrayList<>();
    /**
     * Labs that have coordinates, ordered by distance; backs the list in "NEARME" mode.
     */
    ArrayList<LocationItem> nearbyLocations = new ArrayList<>();
    /**
     * Matches of the last search; cleared and refilled on each run of searchRunnable.
     */
    ArrayList<LocationItem> filteredLocations = new ArrayList<>();
    /**
     * Created on the UI thread here, so the delayed searchRunnable also runs on the UI thread and
     * may touch views.
     */
    Handler searchHandler = new Handler();
    String searchQuery = "";
    private LocationHelper locationHelper=new LocationHelper();
    private LinearLayout resultsLayout;
    /**
     * User position read from preferences; 0.0 is the default when nothing is stored.
     */
    double latitude = 0.0;
    double longitude = 0.0;
    /**
     * Reused for each distance computation in sortByDistance rather than allocating one per lab.
     */
    Location userLocation=new Location("");
    Location labLocation=new Location("");
    /**
     * Either "NORMAL" (alphabetical list) or "NEARME" (distance list); it decides which list
     * searching and clicks read from.
     */
    String searchMode="NORMAL";
    Bundle extras=null;

    /**
     * Closes the screen with the slide-down exit animation; both the back key and the header image
     * use it.
     */
    final void BackPress() {
        this.finish();
        overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
    }

    /**
     * Blank or null values from LocationHelper leave the existing label text unchanged.
     */
    private void updateLocationLabels() {
        String addressName = LocationHelper.formatCityOrState(preferences);
        String address = LocationHelper.formatAddress(preferences);
        if (addressName != null && addressName.trim().length() > 0) {
            locationNameText.setText(addressName);
        }
        if (address != null && address.trim().length() > 0) {
            selectedLocationText.setText("Showing labs in " + address);
        }
    }

    /**
     * Builds a fresh adapter on each call. An empty list hides the results and shows the no-data
     * view with the "no labs around" text.
     */
    private void showLocations(ArrayList<LocationItem> filteredLocations) {
        if (filteredLocations.size() > 0) {
            selectedLocationText.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.VISIBLE);
            resultsLayout.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            LabAdapter resultAdapter = new LabAdapter(LabtestSearchActivity.this, filteredLocations);
            resultList.setAdapter(resultAdapter);
        } else {
            selectedLocationText.setVisibility(View.GONE);
            resultList.setVisibility(View.GONE);
            resultsLayout.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            noDataText.setText(getString(R.string.no_labs_around));
        }
    }

    /**
     * The id is parsed as an int, so a non-numeric id throws NumberFormatException before the
     * query runs; for example " 12 " becomes city_id=12. A null or empty id loads every
     * non-deleted lab.
     */
    private void loadLocationsByCity(String selectedCityId) {
        String orderByClause = " order by location_name collate nocase asc";
        String sqlQuery = "select * from Location";

        if (selectedCityId != null && !selectedCityId.equals("")) {
            sqlQuery += " where city_id=" + Integer.parseInt(selectedCityId.trim()) + " and isDeleted = 0" + orderByClause;
        } else {
            sqlQuery += " where isDeleted = 0" + orderByClause;
        }
        locations = locationDb.getLocationsByQuery(sqlQuery);
        // mergeRecentLocations reads the first element of this list, so the size check keeps it
        // from indexing an empty list.
        ArrayList<LocationItem> recentlyVisitedLocations = locationDb.getAllLocations();
        if (recentlyVisitedLocations.size() > 0) {
            mergeRecentLocations(recentlyVisitedLocations,selectedCityId,null,null,null);
        }
        showLocations(locations);
    }

    /**
     * Filters by the first non-null of city, state and country, in that order. Single quotes are
     * doubled for the SQL literal, so a'b becomes 'a''b'. A null country is written as the text
     * null by String.valueOf.
     */
    private void loadLocationsByAddress(String city, String state, String country) {
        String clauseAndOrderBy;
        String sqlQuery = "select * from Location where ";
        if (city != null) {
            clauseAndOrderBy = "city='" + city.replace("'", "''") + "' and";
        } else if (state != null) {
            clauseAndOrderBy = " state='" + state.replace("'", "''") + "' and";
        } else {
            clauseAndOrderBy = " country='" + String.valueOf(country).replace("'", "''") + "' and";
        }
        clauseAndOrderBy += " isDeleted = 0 order by location_name collate nocase asc";
        sqlQuery += clauseAndOrderBy;
        locations = locationDb.getLocationsByQuery(sqlQuery);
        ArrayList<LocationItem> recentLocations = locationDb.getAllLocations();
        if (recentLocations.size() > 0) {
            mergeRecentLocations(recentLocations, null, city, state, country);
        }
        // In "NEARME" mode the list is not shown directly: the user position is loaded into
        // userLocation, and sortByDistance shows the nearest labs first.
        if (searchMode.equals("NEARME")) {
            String latlong=latitude+","+longitude;
            if (!latlong.equals("")) {
                try {
                    String[] latlongArr = latlong.split(",");
                    latitude = Double.valueOf(latlongArr[0]);
                    longitude = Double.valueOf(latlongArr[1]);
                } catch (NumberFormatException ex) {
                    locationNameText.setText(latlong);
                    preferences.putString("ADDRESS",latlong);
                    preferences.commit();
                }
                userLocation.setLatitude(latitude);
                userLocation.setLongitude(longitude);
                sortByDistance();
            } else
                Toast.makeText(appContext, activityContext.getResources().getString(R.string.LocationNotAvailable), Toast.LENGTH_LONG).show();
        } else {
            showLocations(locations);
        }
    }

    // Puts the most recently searched lab at the top when the recent list belongs to the chosen area
    private void mergeRecentLocations(ArrayList<LocationItem> recentLocations, String selectedCityId, String city, String state, String country) {

        // Sorting a copy leaves locations in alphabetical order; only the last element of the
        // sorted copy is used.
        ArrayList<LocationItem> sortedLocations = new ArrayList<>();
        sortedLocations.addAll(locations);

        Collections.sort(sortedLocations, new DateComparator());
        Logger.log("Temp", String.valueOf(sortedLocations));

        // Compares the first recent entry with whichever area key was used to load, so a recent
        // lab from another area is not pinned.
        if (selectedCityId != null) {
            cityMatches = recentLocations.get(0).cityId == Integer.parseInt(selectedCityId);
        } else if (city != null) {
            cityMatches = recentLocations.get(0).city.equals(city);
        } else if (state != null) {
            cityMatches = recentLocations.get(0).state.equals(state);
        } else {
            cityMatches = recentLocations.get(0).country.equals(country);
        }

        // The loop body runs once, so at most one lab is pinned, and only when its recentSearch
        // text is non-blank. It is inserted at index 0 without being removed from its alphabetical
        // place, so it appears twice in the list.
        if (cityMatches) {
            this.recentCount = 0;
            for (int i = 1; i <= 1; i++) {
                if (sortedLocations.size() > 0) {
                    String recentSearchDate = sortedLocations.get(sortedLocations.size() - 1).recentSearch;
                    if (recentSearchDate != null && recentSearchDate.trim().length() > 0) {
                        hasRecentItem = true;
                        ((ArrayList<LocationItem>) locations).add(recentCount, sortedLocations.get(sortedLocations.size() - 1));
                        recentCount++;
                    }
                }
            }
        } else {
            this.recentCount = 0;
            hasRecentItem = false;
        }
    }

    /**
     * Removes the pinned recent copy first, because the distance list has no recent section.
     * recentCount is 0 or 1, so at most index 0 is removed.
     */
    private void sortByDistance() {
        int index = 0;
        for (int i = 0; i < this.recentCount; i++) {
            if (hasRecentItem) {
                locations.remove(i);
            } else break;
        }
        hasRecentItem = false;
        nearbyLocations.clear();
        // Labs with a null latitude or longitude are left out of nearbyLocations. index follows
        // item's position in locations, so locations.get(index) is the same object as item.
        for (LocationItem item : locations) {
            Double labLatitude = item.latitude;
            Double labLongitutde = item.longitude;
            if (labLatitude != null && labLongitutde != null) {
                double latitude = labLatitude.doubleValue();
                double longitude = labLongitutde.doubleValue();
                labLocation.setLatitude(latitude);
                labLocation.setLongitude(longitude);
                float meters = userLocation.distanceTo(labLocation);
                // Distance is in kilometres, rounded to two decimals. The US-locale formatter
                // writes a dot separator, so Double.valueOf can parse the text back; 2345.6 m
                // gives 2.3456, formatted as "2.35" and stored as 2.35.
                DecimalFormat df1 = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                String distance = df1.format((meters / 1000));           //find out distance in KM
                locations.get(index).distance = Double.valueOf(distance);
                nearbyLocations.add(locations.get(index));
            }
            index++;
        }
        // Sorts ascending by distance; ties keep their alphabetical order because Collections.sort
        // is stable.
        Collections.sort(nearbyLocations, new Comparator<LocationItem>() {
            public int compare(LocationItem a, LocationItem b) {
                Double distanceA = a.distance;
                Double distanceB = b.distance;
                return distanceA < distanceB ? -1 : distanceA > distanceB ? +1 : 0;
            }
        });
        showLocations(nearbyLocations);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 126 is the request code used when the location header starts ChangeLocationActivity.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 126)) {
            String selectedCityId = preferences.getString("LAB_CITY_ID",null);
            // With no stored lab city, the screen switches to "NEARME" and loads by city, state or
            // address. The stored ADDRESS is passed in the country position, so it is matched
            // against the country column only when city and state are both null.
            if (selectedCityId == null) {
                searchMode = "NEARME";
                String city = preferences.getString("CITY",null);
                String state = preferences.getString("STATE",null);
                String address = preferences.getString("ADDRESS",null);
                // A stored value that is not a number makes parseDouble throw here.
                latitude = Double.parseDouble(preferences.getString("LATITUDE","0.0"));
                longitude = Double.parseDouble(preferences.getString("LONGITUDE","0.0"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadLocationsByAddress(city, state, address);
                        updateLocationLabels();
                    }
                });
            } else {
                searchMode = "NORMAL";
                loadLocationsByCity(selectedCityId);
                updateLocationLabels();
            }
        }
    }

    /**
     * Matches the lowercased query against the lowercased name or a composed address line. Hits go
     * to filteredLocations, which backs the adapter shown after the filter runs.
     */
    Runnable searchRunnable = new Runnable() {
        public void run() {
            // Searches the list for the current mode, so in "NEARME" mode only labs with
            // coordinates can match.
            ArrayList<LocationItem> filterList = searchMode.equals("NEARME") ? nearbyLocations : locations;
            filteredLocations.clear();
            LabAdapter adapter;
            for (LocationItem item : filterList) {
                // The text watcher has already lowercased searchQuery, so matching is
                // case-insensitive. A null field appears as the text null in this composed line.
                String address = item.street +" "+item.area + ", " + item.city + " " + item.state + " - " + item.zipcode;
                if (item.locationName.toLowerCase().contains(searchQuery) || address.toLowerCase().contains(searchQuery)) {
                    filteredLocations.add(item);
                }
            }
            // Unlike showLocations, this leaves selectedLocationText and resultsLayout as they
            // were and shows the "no labs found" text.
            if (filteredLocations.size() > 0) {
                resultList.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                adapter = new LabAdapter(activityContext, filteredLocations);
                resultList.setAdapter(adapter);
            } else {
                resultList.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                noDataText.setText(getString(R.string.no_labs_found));
            }
        }
    };

    @Override
    public void onBackPressed() {
        BackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_labtest_search);
        activityContext = this;
        appContext = getApplicationContext();
        // The return value of getDatabase is discarded here; later queries go through locationDb.
        locationDb = MetropolisDatabase.getInstance(appContext);
        locationDb.getDatabase();
        preferences = AppPreferences.getInstance(appContext);

        locationLayout = (LinearLayout) findViewById(R.id.lnrLocation);
        locationNameText = (TextView) findViewById(R.id.txtLocationName);
        headerTitle = (TextView) findViewById(R.id.txtHeaderTitle);
        rightHeaderImage = (ImageView) findViewById(R.id.imgRightHeader);
        headerTitle.setText(getString(R.string.metropolis_labs));

        final int marginValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(marginValue, 0, 0, 0);

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 126 ties this launch to the reload in onActivityResult.
                Intent selectedLocationIntent = new Intent(activityContext, ChangeLocationActivity.class);
                startActivityForResult(selectedLocationIntent, 126);
                overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
            }
        });

        rightHeaderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackPress();
            }
        });

        selectedLocationText = (TextView) findViewById(R.id.txtSelectedLocationName);
        searchEdit = (EditText) findViewById(R.id.edtLabTestSearch);
        resultList = (ListView) findViewById(R.id.listViewLabTestSearch);
        noDataView = findViewById(R.id.labreportNoData);
        noDataImage = (ImageView) noDataView.findViewById(R.id.imgNoData);
        noDataText = (TextView) noDataView.findViewById(R.id.txtNoData);
        resultsLayout = (LinearLayout) findViewById(R.id.lnrLabTestSearch);
        locations.clear();
        // "actionFlag" only hides the location header. "cityId" also disables it and loads that
        // city's labs, labelled with "cityName", and skips the preference path.
        extras=getIntent().getExtras();
        if(extras!=null && extras.containsKey("actionFlag"))
        {
            locationLayout.setVisibility(View.INVISIBLE);
        }
        if(extras!=null && extras.containsKey("cityId")) {
            locationLayout.setEnabled(false);
            locationNameText.setText(extras.getString("cityName"));
            locationLayout.setVisibility(View.INVISIBLE);
            selectedLocationText.setText("Showing labs in "+extras.getString("cityName"));
            loadLocationsByCity(extras.getString("cityId"));
        }
        else
        {
        updateLocationLabels();
        // Missing coordinates default to 0.0, which the item click treats as having no known
        // source position.
        String latLong=preferences.getString("LATITUDE","0.0");
        latitude = Double.parseDouble(latLong);
        latLong=preferences.getString("LONGITUDE","0.0");
        longitude = Double.parseDouble(latLong);
        // A stored lab city takes priority over the stored address.
        String selectedCityId = preferences.getString("LAB_CITY_ID");
        if (selectedCityId != null) {
            loadLocationsByCity(selectedCityId);
        } else {
            String city = preferences.getString("CITY",null);
            String state = preferences.getString("STATE",null);
            String address = preferences.getString("ADDRESS",null);
            loadLocationsByAddress(city, state, address);
        }
        }
        // Each non-empty change cancels the pending search and restarts a 500 ms delay, so typing
        // "ab" quickly runs the filter once, with "ab". Clearing the box shows the full list for
        // the mode straight away.
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.toString().length() > 0) {
                    searchQuery = s.toString().toLowerCase();
                    searchHandler.removeCallbacks(searchRunnable);
                    searchHandler.postDelayed(searchRunnable, 500);
                } else {
                    resultList.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    LabAdapter adapter;
                    searchQuery = "";
                    if (searchMode.equals("NEARME"))
                        adapter = new LabAdapter(activityContext, nearbyLocations);
                    else
                        adapter = new LabAdapter(activityContext, locations);
                    resultList.setAdapter(adapter);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        });

        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                LocationItem selectedItem;
                // position must index the list the current adapter was built from: the full list
                // for the mode when the query is empty, otherwise the item is read from the shown adapter.
                if (searchQuery.length() == 0) {
                    if (searchMode.equals("NEARME"))
                        selectedItem = nearbyLocations.get(position);
                    else
                        selectedItem = locations.get(position);
                } else {
                    selectedItem = (LocationItem) a.getItemAtPosition(position);
                }
                // Stamps the lab's recent_search with the current time; a later load reads it
                // through mergeRecentLocations to pin that lab.
                ContentValues valuesToUpdate = new ContentValues();
                String currentTime = AppUtils.formatNow(AppConstants.dateTimeFormat);
                valuesToUpdate.put("recent_search", currentTime);
                locationDb.getDatabase().update("Location", valuesToUpdate, "location_id=?", new String[]{String.valueOf(selectedItem.locationId)});
                if (extras!=null && extras.containsKey("returnLabLocation")) //return CityID and Lab Location details to the caller
                {
                    // The launching intent is reused as the result, so its original extras go back
                    // together with the lab fields.
                    Intent intent = getIntent();
                    intent.putExtra("LabName", selectedItem.locationName);
                    intent.putExtra("LocationID", selectedItem.locationId);
                    intent.putExtra("CityID", selectedItem.cityId);
                    intent.putExtra("LabLocation", selectedItem.city);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.empty_anim, R.anim.bottom_out);
                } else {
                    Intent labDetailsActivity = new Intent(activityContext, LabDetailsActivity.class);
                    labDetailsActivity.putExtra("lab_details", selectedItem);
                    // Coordinates of exactly 0.0, 0.0 are treated as unset and are not passed to
                    // the details screen.
                    if(latitude !=0.0 || longitude !=0.0) {
                        labDetailsActivity.putExtra("srcLatitude", latitude);
                        labDetailsActivity.putExtra("srcLongitude", longitude);
                    }
                    labDetailsActivity.putExtra("LocationID",selectedItem.locationId);
                    startActivity(labDetailsActivity);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
                }
                }
        });
    }

    /**
     * Wraps the list it is given, so it shows whichever of locations, nearbyLocations or
     * filteredLocations it was built from.
     */
    final class LabAdapter extends ArrayAdapter<LocationItem> {
        private Context context;
        private LayoutInflater inflater;

        public LabAdapter(Context context, ArrayList<LocationItem> usersList) {
            super(context, 0, usersList);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LabItemHolder holder = null;
            // Recycled rows reuse the LabItemHolder stored in the view tag, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_list_item_lab_test, parent, false);
                holder = new LabItemHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.txtLabTestName);
                holder.titleText = (TextView) convertView.findViewById(R.id.txtSearchTitle);
                holder.addressText = (TextView) convertView.findViewById(R.id.txtLabAddress);
                holder.distanceLayout = (LinearLayout) convertView.findViewById(R.id.lnrDistance);
                holder.distanceText = (TextView) convertView.findViewById(R.id.txtDistValue);
                convertView.setTag(holder);
            } else {
                holder = (LabItemHolder) convertView.getTag();
            }
            LocationItem item = getItem(position);
            // Headers appear only in the unfiltered list when a lab is pinned: row 0 gets the
            // recent heading, and row recentCount (that is, 1) gets the heading for the other
            // labs. Every other row hides the title, which also resets recycled rows.
            if (hasRecentItem && searchQuery.length() == 0 && position == 0) {
                holder.titleText.setText(context.getResources().getString(R.string.recent_selected));
                holder.titleText.setVisibility(View.VISIBLE);
            } else if (hasRecentItem && searchQuery.length() == 0 && position == recentCount) {
                holder.titleText.setText(context.getResources().getString(R.string.other_selected_metropolis));
                holder.titleText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setVisibility(View.GONE);
            }
            holder.nameText.setText(item.locationName);
            holder.addressText.setText(item.area + ", " + item.city + "\n" + item.state + " " + item.zipcode);
            // The distance row is shown only for non-negative distances.
            if (item.distance >= 0.0) {
                holder.distanceLayout.setVisibility(View.VISIBLE);
                holder.distanceText.setText(item.distance + "");
            } else {
                holder.distanceLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's child views; each row carries one through setTag.
     */
    final class LabItemHolder {
        TextView nameText,addressText,distanceText,titleText;
        LinearLayout distanceLayout;
    }
}
