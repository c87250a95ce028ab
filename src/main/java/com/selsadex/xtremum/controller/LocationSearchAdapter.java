/*
 * Supplies place suggestions to an autocomplete-style list. Each filter request sends the typed
 * text plus a fixed suffix to LocationHelper.fetchPlacePredictions, and the returned NameValue
 * list replaces the adapter's own list. Count, item lookup and row views read that list rather
 * than the one held by ArrayAdapter, so rows exist only after a filter result has been published.
 * Each row shows a prediction's key in one TextView.
 */
package com.selsadex.xtremum.controller;

import com.selsadex.xtremum.R;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.selsadex.controller.LocationHelper;
import com.selsadex.model.NameValue;

import java.util.ArrayList;

public final class LocationSearchAdapter extends ArrayAdapter implements Filterable {

	LayoutInflater inflater;
	LocationHelper locationService = new LocationHelper();
	private Context context;
	private String searchSuffix;
	private int resourceId;
	private ArrayList<NameValue> locations;

	/**
	 * The context must be an Activity, because getView casts it to inflate rows.
	 */
	public LocationSearchAdapter(Context context, int resource, String searchSuffix) {
		super(context, resource);
		this.context = context;
		this.resourceId = resource;
		this.inflater = LayoutInflater.from(context);
		this.searchSuffix = searchSuffix;
	}

	@Override
	public int getCount() {
		return locations.size();
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					// This runs on the Filter's worker thread. With the suffix "Y", typing "X"
					// sends "X, Y".
					ArrayList<NameValue> predictions = LocationHelper.fetchPlacePredictions(constraint.toString() + ", " + searchSuffix);
					filterResults.values = predictions;
					filterResults.count = predictions.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// A result without values keeps the previous list. So a null constraint leaves the
				// old suggestions in place, while its count of zero still invalidates the view.
				if (results != null && results.values != null) {
					locations = (ArrayList<NameValue>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return locations.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LocationViewHolder holder;
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(resourceId, parent, false);
			holder = new LocationViewHolder();
			holder.locationName = (TextView) convertView.findViewById(R.id.txtLocationName);
			convertView.setTag(holder);
		} else {
			holder = (LocationViewHolder) convertView.getTag();
		}
		holder.locationName.setText(locations.get(position).key);
		return convertView;
	}

	static final class LocationViewHolder {
		TextView locationName;
	}
}
