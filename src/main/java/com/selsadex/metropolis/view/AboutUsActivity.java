/*
 * Builds the About-us screen from the local database. onCreate joins the About-us service with its
 * active features and reads the matching account rows, then turns each list into a JSON string
 * with Gson. Both strings must exist before the pager adapter runs, because getItem reads the
 * fields when the pager asks for a page. Page 0 gets the feature list and page 1 gets the account
 * list, each as a fragment argument. Back and the Up button both finish the activity, each with
 * its own exit animation.
 */
package com.selsadex.metropolis.view;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selsadex.BaseActivity;
import com.selsadex.Logger;
import com.selsadex.controller.ViewPagerParallax;
import com.selsadex.metropolis.R;
import com.selsadex.metropolis.controller.HomeCirclePageIndicator;
import com.selsadex.model.AppConstants;
import com.selsadex.model.AppUtils;
import com.selsadex.model.Account2;
import com.selsadex.model.CodeEntry;
import com.selsadex.model.MetropolisDatabase;

import java.util.ArrayList;

public class AboutUsActivity extends BaseActivity {

	private ViewPagerParallax viewPager;
	private HomeCirclePageIndicator pageIndicator;

	private MetropolisDatabase database;
	private Context activityContext, appContext;

	/**
	 * Set once in onCreate. The adapter reads them lazily in getItem, so pages created later still
	 * get this data.
	 */
	private String servicesJson = "", accountJson = "";
	private ArrayList<CodeEntry> memberList = new ArrayList<CodeEntry>();

	/**
	 * Shared by the header back button and the system Back key so both leave with the same
	 * slide-out-right animation.
	 */
	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.empty_anim, R.anim.slide_out_right);
	}

	public void BackPress(View v) {
		closeActivity();
	}

	@Override
	public void onBackPressed() {
		closeActivity();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.init();
		setContentView(R.layout.activity_about_us);

		activityContext = this;
		appContext = getApplicationContext();

		database = MetropolisDatabase.getInstance(appContext);
		database.getDatabase();

		// Only non-deleted service and feature rows are kept. Sorting by sequence_number fixes the
		// order in which the first page stacks its rows.
		String query = "select a.service_id,a.service_name,"
				+ "s.sequence_number,s.key_feature from account_services a "
				+ "join service_feature s on a.service_id=s.service_id where a.service_name='About us' and a.is_deleted=0 and s.isDeleted=0 order by s.sequence_number asc";

		ArrayList<CodeEntry> items = new ArrayList<CodeEntry>();
		Cursor cursor = database.getDatabase().rawQuery(query, null);
		// moveToFirst returns false on an empty result, so items stays empty and the first page
		// shows no rows.
		if (cursor.moveToFirst()) {
			do {
				CodeEntry item = new CodeEntry();
				// service_id goes into code, sequence_number into level and the HTML feature text
				// into detail, which the first fragment parses.
				item.code = cursor.getInt(cursor.getColumnIndex("service_id"));
				item.label = cursor.getString(cursor.getColumnIndex("service_name"));
				item.level = cursor.getInt(cursor.getColumnIndex("sequence_number"));
				item.detail = cursor.getString(cursor.getColumnIndex("key_feature"));
				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		Gson gson = new Gson();
		// Serialized to a String so the list can travel in a fragment's argument Bundle.
		servicesJson = gson.toJson(items);
		
		// Built by concatenating the constant into the SQL. The second page uses only the first
		// returned row.
		String subjectQuery = "select * from account where code='" + AppConstants.emptyTextA + "'";
		ArrayList<Account2> accounts = database.getAccounts(subjectQuery);

		accountJson = gson.toJson(accounts);
		
		TextView titleView = (TextView) findViewById(R.id.inHeader).findViewById(R.id.txtHeaderTitle);
		titleView.setText(getString(R.string.aboutUs));

		AboutUsPagerAdapter adapter = new AboutUsPagerAdapter(
				getSupportFragmentManager());
		
		viewPager = (ViewPagerParallax) findViewById(R.id.viewpagerAboutUs);
		// Kept equal to the fixed two pages that getCount reports.
		viewPager.set_max_pages(2);
		viewPager.setBackgroundAsset(R.drawable.about_bg);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(0);

		pageIndicator = (HomeCirclePageIndicator) findViewById(R.id.indicatorHome);
		pageIndicator.setViewPager(viewPager);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button leaves with the bottom_in/bottom_out animations, unlike Back.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.bottom_in, R.anim.bottom_out);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public final class AboutUsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

		public AboutUsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public float getPageWidth(int position) {
			return super.getPageWidth(position);
		}

		@Override
		public int getCount() {
			
			Logger.log("TAG","PAGER, memberListToDisplay = "+memberList.size());
			// Always two pages, even when either list is empty; an empty list gives a blank page,
			// not a missing one.
			return 2;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells the pager that every page has changed whenever the data set
			// changes, so it rebuilds them.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Fragment getItem(int index) {
			// Any index other than 0 gives the contact page.
			if (index == 0)
				return AboutUsFirstFragment.newInstance(servicesJson);
			else
				return AboutUsSecondFragment.newInstance(accountJson);
		}

	}

}
