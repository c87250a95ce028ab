/*
 * Offers two choices, requesting individual lab tests or booking a health checkup package, and
 * opens the matching screen with lab details in its extras. onCreate reads the saved token, lab
 * city and city from preferences, and loads the matching locations from the local database. It
 * then reads the intent extras and uses them to choose the header title. openNextScreen takes the
 * lab details from the incoming extras when they name a lab and are not direct. Otherwise it uses
 * the first cached location; if there is none, it shows a toast and starts nothing. onResume shows
 * a dialog once whenever the application's requests flag is set, then clears the flag.
 */
package com.selsadex.metropolis.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.CoreSystemContext;
import com.selsadex.NetworkChecker;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.LabTestActivity;
import com.selsadex.metropolis.R;
import com.selsadex.model.AppUtils;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.LocationItem;
import com.selsadex.model.LoginManager;
import com.selsadex.xtremum.StringCallback;
import com.selsadex.xtremum.view.DialogHelper;

import java.util.ArrayList;

public class LabTestORHealthPackageActivity extends BaseActivity implements
		View.OnClickListener, StringCallback {

	View labTestItem, healthPackageItem;
	TextView labTestTitle, healthPackageTitle, labTestSubtitle,
			healthPackageSubtitle;
	ImageView labTestIcon, healthPackageIcon;
	Boolean isDirectFlag = false;
	/**
	 * The incoming intent extras, or null when the screen was started without any.
	 */
	Bundle extras = null;
	protected String token;
	private Context appContext;
	private AppPreferences settings;
	private LoginManager sessionStore;
	private MetropolisDatabase locationRepository;
	private Activity activity;
	/**
	 * Filled in onCreate from the database query and used by openNextScreen as the fallback lab
	 * source.
	 */
	private ArrayList<LocationItem> locations = new ArrayList<LocationItem>();

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.inLabTest:
				openNextScreen(LabTestActivity.class, "");
				break;

			case R.id.inHealthPackage:
				openNextScreen(RequestHealthPackagesActivity.class, "");
				break;
		}

	}

	/**
	 * from is stored under "action"; both click paths pass an empty string.
	 */
	private void openNextScreen(Class className, String from) {
		Bundle bundle = new Bundle();
		bundle.putString("action", from);
		// isDirect defaults to true. It is overwritten with the incoming false only in the
		// lab-details branch below.
		bundle.putBoolean("isDirect", true);
		// This branch needs extras marked not direct and carrying LabName. Then the lab name,
		// location ID, lab location and city ID are copied through unchanged.
		if (extras != null && !extras.getBoolean("isDirect") && extras.containsKey("LabName")) {
			bundle.putBoolean("isDirect", extras.getBoolean("isDirect"));
			bundle.putString("LabName", extras.getString("LabName"));
			bundle.putString("LocationID", extras.getString("LocationID"));
			bundle.putString("LabLocation", extras.getString("LabLocation"));
			bundle.putInt("CityID", extras.getInt("CityID"));

		} else if (locations.size() > 0) {
			bundle.putString("LabName", locations.get(0).locationName);
			bundle.putString("LocationID", locations.get(0).locationId);
			bundle.putString("LabLocation", locations.get(0).city);
			bundle.putInt("CityID", locations.get(0).cityId);

		} else {
			Toast toast = Toast.makeText(activity,
			        getString(R.string.select_other_location), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
		// FLAG_ACTIVITY_CLEAR_TOP is set first and FLAG_ACTIVITY_NEW_TASK added to it, so both
		// apply.
		Intent intent = new Intent(getApplicationContext(), className);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		// This repeats the two conditions above, so the next screen starts only when the bundle
		// was filled with lab details.
		if ((extras != null && !extras.getBoolean("isDirect") && extras
		        .containsKey("LabName")) || locations.size() > 0)
			startActivity(intent);

		// The transition is chosen by connectivity: bottom-in when offline, slide-in-right when
		// online. It is applied even when no screen was started.
		NetworkChecker networkChecker = new NetworkChecker(appContext);
		if (!networkChecker.isConnected()) {
			overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
		} else {
			overridePendingTransition(R.anim.slide_in_right,
			        R.anim.empty_anim);
		}
	}

	public void BackPress(View view) {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	/**
	 * The exit animation is overridden after finish so the screen slides out to the right.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.layout_labtest_health_package);
		activity = this;
		appContext = getApplicationContext();
		locationRepository = MetropolisDatabase
		        .getInstance(appContext);
		locationRepository.getDatabase();
		settings = AppPreferences.getInstance(appContext);
		sessionStore = LoginManager.getInstance(appContext);
		token = settings.getString("TOKEN");
		extras = getIntent().getExtras();
		// A preference that is missing is passed to the query as null.
		locations = locationRepository.getLocations(
				settings.getString("LAB_CITY_ID", null),
				settings.getString("CITY", null));
		View header = findViewById(R.id.inHeader);
		TextView txtHeaderTitle = (TextView) header
				.findViewById(R.id.txtHeaderTitle);

		// The same extras test as openNextScreen picks the lab-visit title. Every other case,
		// including no extras, shows the home-visit title.
		if (extras != null && !extras.getBoolean("isDirect") && extras.containsKey("LabName")) {
			txtHeaderTitle.setText(getString(R.string.request_lab_visit));
		} else {
			txtHeaderTitle.setText(getString(R.string.request_home_visit));
		}

		RelativeLayout relativeLayout = (RelativeLayout) header
				.findViewById(R.id.rltContainer);
		relativeLayout.setBackgroundColor(getResources().getColor(R.color.White));

		final LinearLayout lnrRequestLabtestContainer = (LinearLayout) findViewById(R.id.lnrRequestLabtestContainer);
		lnrRequestLabtestContainer.setBackgroundColor(getResources().getColor(R.color.color_FFFFFF));

		labTestItem = findViewById(R.id.inLabTest);
		healthPackageItem = findViewById(R.id.inHealthPackage);

		labTestTitle = (TextView) labTestItem.findViewById(R.id.txtHeaderLabel);
		healthPackageTitle = (TextView) healthPackageItem
				.findViewById(R.id.txtHeaderLabel);
		labTestSubtitle = (TextView) labTestItem
				.findViewById(R.id.txtSubHeaderLabel);
		healthPackageSubtitle = (TextView) healthPackageItem
				.findViewById(R.id.txtSubHeaderLabel);
		labTestIcon = (ImageView) labTestItem.findViewById(R.id.imgLabel);
		healthPackageIcon = (ImageView) healthPackageItem
				.findViewById(R.id.imgLabel);

		labTestTitle.setText(getString(R.string.request_a_test));
		healthPackageTitle.setText("Book Health Checkup Package");
		labTestSubtitle.setText("Choose this if you want to request individual test");
		healthPackageSubtitle.setText("Choose this if you want to request health packages");
		labTestIcon.setImageResource(R.drawable.ic_health_checkup_tube);
		healthPackageIcon.setImageResource(R.drawable.ic_health_checkup_package);

		labTestItem.setOnClickListener(this);
		healthPackageItem.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requires the application object to be a CoreSystemContext. Clearing the flag after
		// showing the dialog means it appears once per time the flag is set.
		if (((CoreSystemContext) appContext).getRequestsEnabled()) {
			DialogHelper dh = new DialogHelper();
			dh.showMessageDialog(LabTestORHealthPackageActivity.this,
			        getString(R.string.profile_created),
			        getString(R.string.representative_will_call_you));
			((CoreSystemContext) appContext).setRequestsEnabled(false);
		}
	}

	@Override
	public void onResult(String result) {
	}

}
