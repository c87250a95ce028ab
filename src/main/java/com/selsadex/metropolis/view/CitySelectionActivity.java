/*
 * Lists the names of the database's primary locations. A tap stores the chosen city in
 * AppPreferences, marks a city as selected, and starts HomeScreen with the city's id and name
 * before this screen closes. Unlike ChangeLocationActivity, this screen keeps cities with a null
 * name in its list, so onItemClick maps the tapped row back to the list by counting only named
 * entries.
 */
package com.selsadex.metropolis.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.CityAdapter;
import com.selsadex.metropolis.controller.HomeScreen;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LocationItem;
import com.selsadex.model.MetropolisDatabase;

import java.util.ArrayList;

public class CitySelectionActivity extends Activity implements AdapterView.OnItemClickListener
{
	private ListView cityList;
	private Context activityContext;
	private Context appContext;
	private MetropolisDatabase cityDatabase;
	private AppPreferences prefs;
	/**
	 * May hold entries whose city is null; those are left out of the rows but kept here.
	 */
	private ArrayList<LocationItem> cities = new ArrayList<LocationItem>();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.layout_city_selection);
		this.activityContext = this;
		this.appContext = this.getApplicationContext();
		this.cityDatabase = MetropolisDatabase.getInstance(this.appContext);
		this.cityDatabase.getDatabase();
		this.prefs = AppPreferences.getInstance(this.appContext);
		this.cities.clear();
		this.cities = this.cityDatabase.getPrimaryLocations();
		View header = findViewById(R.id.inHeader);
		LinearLayout lftHeaderLayout = (LinearLayout)header.findViewById(R.id.lnrLeftHeader);
		ImageView lftHeaderImage = (ImageView)header.findViewById(R.id.imgLeftHeader);
		TextView headerTitleTxt = (TextView)header.findViewById(R.id.txtHeaderTitle);
		ImageView rightHeaderImage = (ImageView)header.findViewById(R.id.imgRightHeader);
		// The left and right header controls are hidden and the left one is disabled; the right
		// image still gets an icon and a close handler but stays hidden.
		lftHeaderLayout.setEnabled(false);
		lftHeaderImage.setVisibility(View.GONE);
		rightHeaderImage.setVisibility(View.GONE);
		headerTitleTxt.setText("Select a City");
		rightHeaderImage.setImageResource(R.drawable.close_green);
		rightHeaderImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		this.cityList = (ListView)findViewById(R.id.listViewCity);
		this.cityList.setOnItemClickListener(this);
		if(cities.size() > 0)
        {
            CityAdapter cityAdapter = new CityAdapter(this.activityContext, getCityNames(this.cities));
            cityList.setAdapter(cityAdapter);
        }
	}
	private static ArrayList<String> getCityNames(ArrayList<LocationItem> cities)
    {
		ArrayList<String> cityList = new ArrayList<String>();
        for (LocationItem city : cities)
        {
            if(city.city != null)
            {
            	cityList.add(city.city);
            }
        }
        return cityList;
    }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position counts only cities with a non-null name, matching the rows.
		LocationItem locationItem = null;
		int row = -1;
		// For [A, null, B] and position 1: A raises row to 0, the null entry is skipped before
		// ++row runs because of the short-circuit &&, and B raises row to 1 and matches.
		for (LocationItem city : this.cities)
		{
			if(city.city != null && ++row == position)
			{
				locationItem = city;
				break;
			}
		}
		// Coordinates are stored as the string "0.0", and IS_CITY_SELECTED records that a choice
		// was made.
		this.prefs.putBoolean("IS_CITY_SELECTED", true);
		this.prefs.putString("LATITUDE", String.valueOf("0.0"));
		this.prefs.putString("CITY", locationItem.city);
		this.prefs.putString("STATE", locationItem.state);
		this.prefs.putString("LONGITUDE", "0.0");
		this.prefs.commit();
		TextView tvName = (TextView)view.findViewById(R.id.txtCityName);
		ImageView tvLogo = (ImageView)view.findViewById(R.id.imgDirection);
		tvName.setTextColor(getResources().getColor(R.color.color_0B7302));
		tvLogo.setImageResource(R.drawable.tick_green_city_selection);
		Intent cityIntent = new Intent(this, HomeScreen.class);
		cityIntent.putExtra("city_id", locationItem.cityId);
		cityIntent.putExtra("city_name", locationItem.city);
		// CLEAR_TOP combined with NEW_TASK brings HomeScreen forward and clears any activities
		// above an existing instance of it; this screen then finishes too.
		cityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		cityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(cityIntent);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.empty_anim);
	}
}
