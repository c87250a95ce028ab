/*
 * Lists health packages for one city across four tabs. onCreate loads primary locations from the
 * local database, fills the city spinner with their distinct city names and restores the last
 * saved city. Each spinner selection reloads that city's packages, stores the city in preferences
 * for every selection after the first, and rebuilds the ViewPager. Its TabAdapter creates a
 * PackagesFragment for each tab from the shared package list. The tab strip highlights the current
 * tab, and showHeading updates the summary line.
 */
package com.selsadex.metropolis.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selsadex.BaseActivity;
import com.selsadex.controller.AppPreferences;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.LabTestSpinnerAdapter;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.LocationItem;
import com.selsadex.model.MetropolisDatabase;
import com.selsadex.model.PatientRecord;
import com.selsadex.model.custom.views.CustomizableTextView;
import com.selsadex.model.custom.views.XtrSlidingTabStrip;

import java.util.ArrayList;
import java.util.TreeSet;

public class PackagesActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	Context context;
	private Context appContext;
	private AppPreferences sessionManager;
	private MetropolisDatabase dbHelper;
	private TabAdapter pagerAdapter;
	private View locationView;
	private ViewPager pager;
	private TextView noDataView, locationLabel;
	Spinner stateSpinner;
	private LinearLayout stateLayout;
	private CustomizableTextView infoText;
	XtrSlidingTabStrip tabStrip;
	View selectedTab;
	private LayoutInflater inflater;
	/**
	 * Packages of the selected city, ordered by price; replaced on each spinner selection and read
	 * by every fragment TabAdapter creates.
	 */
	private ArrayList<PatientRecord> packages = new ArrayList<PatientRecord>();
	ArrayList<LocationItem> locations = new ArrayList<LocationItem>();
	Boolean initialized = false;
	/**
	 * False until the first spinner callback, which comes from the initial selection.
	 */
	boolean locationSelected = false;
	private String selectedCityCode, selectedCityName;

	/**
	 * Builds the spinner entries from the locations' cities, skipping nulls; the TreeSet removes
	 * duplicates and sorts by String order, so Pune, Mumbai, Pune becomes Mumbai, Pune.
	 */
	private static ArrayList<String> extractCityNames ( ArrayList<LocationItem> sourceLocations) {
		final ArrayList<String> names = new ArrayList<String>();
		String cityName;
		for (final LocationItem record : sourceLocations) {
			cityName = record.city;
			if (cityName != null)
				names.add (cityName);
		}
		// distinct city names in sorted order
		final TreeSet<String> uniqueCities = new TreeSet<String>(names);
		names.clear();
		names.addAll (uniqueCities);
		return names;
	}

	/**
	 * First location whose city matches the given name.
	 */
	private LocationItem findLocationByCity ( String cityName) {
		// Returns the first match in query order, which is sorted by city; with no match it falls
		// back to the first location.
		for (final LocationItem item : this.locations) {
			if (cityName.equals (item.city))
				return item;
		}
		return this.locations.get (0);
	}

	final void showHeading ( int tabIndex, int cityIndex) {
		// For example, tab 1 with city "Pune" gives "Showing General packages in Pune".
		final String heading = "Showing " + pagerAdapter.getPageTitle(tabIndex) + " packages in " + this.stateSpinner.getItemAtPosition (cityIndex);
		this.infoText.setText (heading);
	}

	@Override
	public void onClick (View v) {
		int nId = v.getId();
		switch (nId) {
			case R.id.lnrState:
				// Tapping the state row opens the spinner's dropdown.
				this.stateSpinner.performClick();
				break;
		}
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.layout_packages);
		context = PackagesActivity.this;
		appContext = getApplicationContext();
		dbHelper = MetropolisDatabase.getInstance(appContext);
		dbHelper.getDatabase();
		sessionManager = AppPreferences.getInstance(appContext);
		inflater = getLayoutInflater();
		locations.clear();

		// Only undeleted locations whose isPrimary equals the mlov id of the primary code, sorted
		// by city.
		final String loadQuery = "select * from Location where isDeleted=0 and isPrimary=(select mlov_id from mlov where code='" + AppConstants.primaryCode + "') order by city asc";
		locations = this.dbHelper.getLocationsByQuery (loadQuery);
		infoText = ((CustomizableTextView) findViewById (R.id.txtInfo));
		locationView = findViewById ( R.id.inLocation);
		stateSpinner = (Spinner) locationView.findViewById ( R.id.spnrState);
		stateLayout = (LinearLayout) locationView.findViewById ( R.id.lnrState);
		noDataView = (TextView) findViewById (R.id.txtNoDataFound);
		stateLayout.setOnClickListener (this);
		stateSpinner.setOnItemSelectedListener (this);

		// With no locations the spinner gets no adapter, so it has no items to select and the
		// pager is not filled.
		if (this.locations.size() > 0) {
			ArrayList<String> cityNames = extractCityNames(this.locations);
			LabTestSpinnerAdapter spinnerAdapter = new LabTestSpinnerAdapter(this.context, cityNames);
			stateSpinner.setAdapter(spinnerAdapter);
			// after setting the adapter set the selected item for spinner (if available)
			String previousCity = this.sessionManager.getString("CITY", null);
			if (previousCity != null) {
				// A saved city that is no longer among the names gives -1, and the spinner keeps
				// its default entry.
				int selectedIndex = cityNames.indexOf(previousCity);
				if (selectedIndex != -1) {
					stateSpinner.setSelection(selectedIndex);
				}
			}
		}

		final View headerView = findViewById (R.id.inHeader);
		final TextView titleView = (TextView) headerView.findViewById (R.id.txtHeaderTitle);
		this.locationLabel = (TextView) headerView.findViewById (R.id.txtlocation);
		this.locationLabel.setVisibility (View.VISIBLE);
		titleView.setText ("Health Packages");
		// The header's location label opens the spinner, or shows a toast when no locations were
		// loaded.
		this.locationLabel.setOnClickListener (new View.OnClickListener() {
			@Override
			public final void onClick (View v) {
				if (PackagesActivity.this.locations.size() > 0)
					PackagesActivity.this.stateSpinner.performClick();

				else
					Toast.makeText (context, PackagesActivity.this.getResources().getString ( R.string.LocationNotAvailable), Toast.LENGTH_LONG).show();
			}
		});
		this.pager = (ViewPager) findViewById (R.id.pager);
		// One page on each side of the visible one is kept alive.
		this.pager.setOffscreenPageLimit (1);
		this.tabStrip = (XtrSlidingTabStrip) findViewById (R.id.indicator);
		this.tabStrip.setShouldExpand (true);
		this.tabStrip.setOnPageChangeListener (new ViewPager.OnPageChangeListener() {
			@Override
			public final void onPageScrollStateChanged (int state) {}

			@Override
			public final void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public final void onPageSelected (int position) {
				// The previously highlighted tab goes back to gray before the new one takes the
				// header color.
				if (PackagesActivity.this.selectedTab != null) {
					TextView tabTitle = (TextView) PackagesActivity.this.selectedTab.findViewById ( R.id.txtTabTitle);
					tabTitle.setTextColor (PackagesActivity.this.getResources().getColor ( R.color.gray_1));
				}
				// The strip's first child holds the tab views in order, so the page position
				// indexes the tab.
				PackagesActivity.this.selectedTab = ((LinearLayout) PackagesActivity.this.tabStrip.getChildAt (0)).getChildAt (position);
				TextView tabTitle = (TextView) PackagesActivity.this.selectedTab.findViewById ( R.id.txtTabTitle);
				tabTitle.setTextColor (PackagesActivity.this.getResources().getColor ( R.color.txt_header_color));
				showHeading (
				position, PackagesActivity.this.stateSpinner .getSelectedItemPosition()
				);
			}
		});
		// onItemSelected relies on this adapter to rebuild the pages.
		this.pagerAdapter = new TabAdapter (getSupportFragmentManager());
	}

	@Override
	public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
		if (parent.getId() == R.id.spnrState) {
			// The spinner item is a city name; the matching location supplies the city id for the
			// package query and the location id passed to the fragments.
			final LocationItem record = findLocationByCity (parent.getItemAtPosition (position).toString());
			this.packages.clear();
			final String loadQuery =
			"select * from TestPackage where is_deleted=0 AND city_id=" + record.cityId + " order by price asc";
			this.packages = this.dbHelper.getTestPackages (loadQuery);
			this.selectedCityName = parent.getItemAtPosition (position).toString();
			this.locationLabel.setText (this.selectedCityName);
			this.selectedCityCode = record.locationId;
			// the first selection is the initial one; only later ones are stored
			if (this.locationSelected) {
				// The saved location resets coordinates to 0.0 and clears area and address,
				// keeping only city id, city name and state.
				this.sessionManager .putString ("LAB_CITY_ID", String .valueOf (record.cityId));
				this.sessionManager .putString ("CITY", this.selectedCityName);
				this.sessionManager .putString ("LATITUDE", "0.0");
				this.sessionManager .putString ("LONGITUDE", "0.0");
				this.sessionManager .putString ("AREA", null);
				this.sessionManager .putString ("STATE", record.state);
				this.sessionManager .putString ("ADDRESS", "");
				this.sessionManager .commit();
			}
			this.locationSelected = true;
			this.noDataView.setVisibility (View.GONE);
			// Setting the adapter again, with every page reported as POSITION_NONE, makes the
			// pager build new fragments over the reloaded list.
			this.pagerAdapter.notifyDataSetChanged();
			this.pager.setAdapter (this.pagerAdapter);
			// Binding the strip recreates its tab views, so the first tab is looked up and
			// highlighted only after this call.
			this.tabStrip.setViewPager (this.pager);
			this.selectedTab = ((LinearLayout) this.tabStrip.getChildAt (0)).getChildAt (0);
			TextView tabTitle = (TextView) this.selectedTab.findViewById ( R.id.txtTabTitle);
			tabTitle.setTextColor (getResources().getColor ( R.color.txt_header_color));
			showHeading (this.pager.getCurrentItem(), this.stateSpinner.getSelectedItemPosition());
		}
	}

	@Override
	public void onNothingSelected (AdapterView<?> parent) {}

	public void BackPress (View view) {
		finish();
		this.overridePendingTransition ( R.anim.empty_anim, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
  		this.overridePendingTransition(R.anim.empty_anim,R.anim.slide_out_right);
	}

	public final class TabAdapter extends FragmentStatePagerAdapter implements XtrSlidingTabStrip.TabViewProvider {
		/**
		 * Four fixed tabs; the title at each position is also passed to that tab's fragment.
		 */
		private final String[] tabTitles = {"All", "General", "0-45 years", "45+ years"};

		public TabAdapter (FragmentManager fragmentManager) {
			super (fragmentManager);
		}

		@Override
		public final Fragment getItem (int position) {
			// Each call builds a new fragment over the activity's current package list, the tab
			// title and the selected city.
			return PackagesFragment.newInstance (PackagesActivity.this .packages, this.tabTitles[position], PackagesActivity.this .selectedCityCode, PackagesActivity.this .selectedCityName);
		}

		@Override
		public final CharSequence getPageTitle (int position) {
			return this.tabTitles[position];
		}

		@Override
		public final float getPageWidth (int position) {
			// Keeps the default full-width page.
			return super.getPageWidth (position);
		}

		@Override
		public final int getCount() {
			return this.tabTitles.length;
		}

		@Override
		public final View getTabView (int position) {
			// Tab view for the strip: the icon is hidden so only the title shows.
			final View tabView = PackagesActivity.this.inflater .inflate ( R.layout.tab_search_details, null);
			ImageView testIcon = (ImageView) tabView .findViewById (R.id.imgTabIcon);
			testIcon.setVisibility (View.GONE);
			CustomizableTextView tabTitle = ((CustomizableTextView) tabView .findViewById ( R.id.txtTabTitle));
			tabTitle.setText (this.tabTitles[position]);
			return tabView;
		}

		// forces the pager to rebuild its pages after notifyDataSetChanged
		@Override
		public final int getItemPosition (Object object) {
			return POSITION_NONE;
		}
	}
}
