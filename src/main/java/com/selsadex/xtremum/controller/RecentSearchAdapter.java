/*
 * Renders saved searches as list rows. The title is built from the search type and whichever of
 * city, state and country are non-empty, and the detail line holds the speciality name when a
 * speciality id is set. Every call inflates a fresh row and loads the typeface from assets, so the
 * passed-in view is not reused.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selsadex.Logger;
import com.selsadex.model.RecentSearch;

import java.util.ArrayList;

public final class RecentSearchAdapter extends BaseAdapter {

	private Activity activity;
	private Context context;
	private ArrayList<RecentSearch> items;

	public RecentSearchAdapter(Activity activity, ArrayList<RecentSearch> items) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.recent_search_row_layout, parent, false);

		TextView txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
		TextView txtDetails = (TextView) itemView.findViewById(R.id.txtDetails);
		
		String title = items.get(position).searchType;
		// Tracks whether a place part is already in the title, so later parts are joined with a
		// separator instead of " in ".
		boolean addCommaFlag = false;
		
		String strCity = items.get(position).city;
		String strState = items.get(position).state;
		String strCountry = items.get(position).country;
		
		Logger.log("CIty", strCity);
		
		if(strCity != null && !strCity.isEmpty()){
			title += " in " + strCity;
			addCommaFlag = true;
		}
		
		if(strState != null && !strState.isEmpty()){
			
			if(addCommaFlag)
				title += ", " + strState;
			else
				title += " in " + strState;
			
			addCommaFlag = true;
		}
		
		// With type T, city X, state Y and country Z the title becomes "T in X, Y Z". With only
		// state and country it is "T in Y Z", and with only a country it is "T in Z".
		if(strCountry != null && !strCountry.isEmpty()){
			if(addCommaFlag)
				title += " " + strCountry;
			else
				title += " in " + strCountry;
		}
		
		txtTitle.setText(title);
		// A speciality id of 0 means none, which gives an empty detail line.
		if (items.get(position).specialityId != 0) {
			txtDetails.setText("#" + items.get(position).specialityName);
		} else {
			txtDetails.setText("");
		}

		Typeface tf = Typeface.createFromAsset(activity.getAssets(),
				"fonts/OpenSans-Regular.ttf");
		txtTitle.setTypeface(tf);
		txtDetails.setTypeface(tf);

		return itemView;
	}
}
