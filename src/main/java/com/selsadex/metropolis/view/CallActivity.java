/*
 * Lets the user choose a city from locally stored primary locations and opens the phone dialer
 * with that city's number. onCreate loads the locations from MetropolisDatabase. It fills the
 * spinner with every location that has a city, keeping a parallel list, and restores the saved
 * city. Each spinner selection shows the city and number. Every selection after the first also
 * saves the city and related fields to AppPreferences.
 */
package com.selsadex.metropolis.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.LabTestSpinnerAdapter;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.LocationItem;

import java.util.ArrayList;

public class CallActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	Context context;
	private Context appContext;
	private AppPreferences preferences;

	private MetropolisDatabase locationRepository;
	ArrayList<LocationItem> locations = new ArrayList<LocationItem>();

	private TextView headerLocationText;
	private View locationView;
	Spinner stateSpinner;
	private LinearLayout stateLayout;
	private LinearLayout cityLayout;
	private TextView numberText;
	private TextView locationText;
	private RelativeLayout callButton;

	/**
	 * The first onItemSelected call is skipped when saving, since the spinner fires it on its own
	 * after its adapter is set in onCreate. Only later choices write to preferences.
	 */
	boolean spinnerReady = false;
	private ArrayList<String> cityNames = new ArrayList<String>();
	private ArrayList<LocationItem> shownLocations = new ArrayList<LocationItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.layout_call);
		context = this;
		appContext = this.getApplicationContext();
		locationRepository = MetropolisDatabase.getInstance(appContext);
		locationRepository.getDatabase();
		preferences = AppPreferences.getInstance(appContext);
		locations.clear();
		// This assignment replaces the list, so the clear above only empties the list made at
		// construction.
		locations = locationRepository.getPrimaryLocations();

		locationView = findViewById(R.id.inLocation);
		stateSpinner = (Spinner) locationView.findViewById(R.id.spnrState);
		stateLayout = (LinearLayout) locationView.findViewById(R.id.lnrState);
		cityLayout = (LinearLayout) locationView.findViewById(R.id.lnrCity);
		numberText = (TextView) findViewById(R.id.txtNumber);
		locationText = (TextView) findViewById(R.id.txtLocation);
		callButton = (RelativeLayout) findViewById(R.id.btnCall);

		stateLayout.setOnClickListener(this);
		cityLayout.setOnClickListener(this);

		// Spinner item selection Listener
		stateSpinner.setOnItemSelectedListener(this);
		callButton.setOnClickListener(this);

		// Spinner positions map into shownLocations, which holds only the locations that have a
		// city name.
		if (locations.size() > 0) {
			ArrayList<String> list = new ArrayList<String>();
			for (LocationItem location : locations) {
				if(location.city!=null) {
					list.add(location.city);
					shownLocations.add(location);
				}
			}
			LabTestSpinnerAdapter labSpinnerAdapter = new LabTestSpinnerAdapter(
					context, list);
			stateSpinner.setAdapter(labSpinnerAdapter);
			
			String CITY = preferences.getString("CITY", null);
			// If the saved city sits at index 2 in the list, entry 2 is selected. An unknown or
			// missing city leaves the spinner's default selection.
			if (CITY != null) {
				int pos = list.indexOf(CITY);
				if (pos != -1)
					stateSpinner.setSelection(pos);
			}
		}

		View headerView = findViewById(R.id.inHeader);
		TextView headerTitle = (TextView) headerView
				.findViewById(R.id.txtHeaderTitle);
		headerLocationText = (TextView) headerView
				.findViewById(R.id.txtlocation);
		headerLocationText.setVisibility(View.VISIBLE);
		headerTitle.setText("Call Acme Labs");
		headerLocationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check uses all locations, so the spinner opens even when none of them has a
				// city.
				if (locations.size() > 0) {
					stateSpinner.performClick();
				} else {
					Toast.makeText(
							context,
							getResources().getString(
									R.string.LocationNotAvailable),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public void BackPress(View v) {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	/**
	 * Calls finish again after super and replaces the closing animation with a slide to the right.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCall:
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			if(numberText.getVisibility() == View.VISIBLE) {
				String thenumber = numberText.getText().toString();
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:"+thenumber));
				startActivity(callIntent);
			}
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.spnrState:
			// The position indexes shownLocations, which is built in step with the spinner's list.
			LocationItem item = shownLocations.get(position);
			String city = parent.getItemAtPosition(position).toString();
			headerLocationText.setText(city);
			locationText.setText(city);
			numberText.setText(item.primaryNumber);
			if (spinnerReady){
				preferences.putString("LAB_CITY_ID", String
						.valueOf(item.cityId));
				preferences.putString("CITY", city);
				// Saving a city resets the coordinates to 0.0, clears the area and address, and
				// stores the city id and state.
				preferences.putString("LATITUDE", "0.0");
				preferences.putString("LONGITUDE", "0.0");
				preferences.putString("AREA", null);
				preferences.putString("STATE", item.state);
				preferences.putString("ADDRESS", "");
				preferences.commit();
			}
			spinnerReady = true;
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
