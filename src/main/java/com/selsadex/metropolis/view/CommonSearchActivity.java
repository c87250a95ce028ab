/*
 * Search hub screen that shows a fixed list of five categories and the user's current city or
 * state, read from AppPreferences and formatted by LocationHelper. Tapping the location row opens
 * ChangeLocationActivity for a result with request code 126. The label is refreshed on every
 * resume and again when that screen returns RESULT_OK. Tapping a category opens
 * LabtestSearchActivity for the first entry and MasterSearchActivity for the others, passing along
 * the row position.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.BaseActivity;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.LocationHelper;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.LabTestSpinnerAdapter;
import com.selsadex.model.AppUtils;
import com.selsadex.xtremum.MasterSearchActivity;

import java.util.ArrayList;

public class CommonSearchActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private static final String className = CommonSearchActivity.class.getSimpleName();
	private Context activityContext;
	private Context appContext;
	private AppPreferences prefs;
	private LocationHelper locationHelper = new LocationHelper();
	private LinearLayout locationLayout;
	private TextView locationNameText;
	private TextView headerTitle;
	private ListView searchList;
	/**
	 * Order matters: position 0 opens the lab-test search, and positions 1 to 4 are passed to
	 * MasterSearchActivity as SEARCH_ITEM_POSITION.
	 */
	private String[] searchItems = { "Metropolis Labs", "Doctor", "Hospital", "Pharmacy", "Ambulance" };
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.activity_common_search);
		this.activityContext = this;
		this.appContext = this.getApplicationContext();
		this.prefs = AppPreferences.getInstance(this.appContext);
		this.locationLayout = (LinearLayout)findViewById(R.id.lnrLocation);
		this.locationNameText = (TextView)findViewById(R.id.txtLocationName);
		this.headerTitle = (TextView)findViewById(R.id.txtHeaderTitle);
		this.headerTitle.setText(getString(R.string.search));
		this.locationLayout.setOnClickListener(this);
		this.searchList = (ListView)findViewById(R.id.lstCommonSearch);
		ArrayList<String> stringList = new ArrayList<String>();
		stringList.clear();
		for (int index = 0; index < this.searchItems.length; index++)
		{
			stringList.add(this.searchItems[index]);
		}
		LabTestSpinnerAdapter<String> spinnerAdapter = new LabTestSpinnerAdapter<String>(this.activityContext, stringList);
		this.searchList.setAdapter(spinnerAdapter);
		this.searchList.setOnItemClickListener(this);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		refreshLocationName();
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.lnrLocation:
				startActivityForResult(new Intent(this.activityContext, ChangeLocationActivity.class), 126);
				overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
				break;
		}
	}
	/**
	 * Leaves the previous label in place when the formatted name is null or only whitespace.
	 */
	private void refreshLocationName()
	{
		final String cityLocationName = LocationHelper.formatCityOrState(this.prefs);
		LocationHelper.formatAddress(this.prefs);
		if (cityLocationName != null && cityLocationName.trim().length() > 0)
		{
			this.locationNameText.setText(cityLocationName);
		}
	}
	/**
	 * Public overload taking a View; it forwards to the private BackPress.
	 */
	public void BackPress(View view)
	{
		BackPress();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful result from the location screen refreshes here; onResume refreshes the
		// label on return in any case.
		if (resultCode == Activity.RESULT_OK && requestCode == 126) refreshLocationName();
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		BackPress();
	}
	/**
	 * Finishes with the slide_out_right transition.
	 */
	private void BackPress()
	{
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent intent;
		if(position == 0)
        {
			intent = new Intent(this, LabtestSearchActivity.class);
        }
		else
		{
			intent = new Intent(this, MasterSearchActivity.class);
	        intent.putExtra("SEARCH_ITEM_POSITION", position);
		}
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.bottom_in, R.anim.empty_anim);
	}
}
