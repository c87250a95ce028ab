/*
 * Backs a filterable list of Option locations, matching each option's value as a case-insensitive
 * prefix of the typed text. The full list is kept as given. Each filter run builds a new list of
 * matches, and publishResults swaps it in as the list that getCount, getItem and getView all read.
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
import com.selsadex.model.Option;

import java.util.ArrayList;

public final class LocationAdapter extends ArrayAdapter implements Filterable
{
	private int resourceId;

	private ArrayList<Option> allLocations;
	private ArrayList<Option> filteredLocations;
	private Context context;

	LocationHelper locationHelper = new LocationHelper();

	LayoutInflater inflater = null;

	public LocationAdapter(Context context, int locId, ArrayList<Option> allLocations)
	{
		super(context, locId);
		this.context = context;
		resourceId = locId;
		this.allLocations = allLocations;
		// Starts empty, so getCount returns 0 and no rows show until a filter result has been
		// published.
		filteredLocations = new ArrayList<Option>();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount()
	{
		return filteredLocations.size();
	}

	@Override
	public final Filter getFilter()
	{
		Filter filter = new Filter()
		{
			@Override
			protected final FilterResults performFiltering(CharSequence constraint)
			{
				ArrayList<Option> matches = new ArrayList<Option>();

				FilterResults results = new FilterResults();

				// A null constraint leaves values null and count 0, and publishResults then
				// substitutes an empty list. For example, "ne" keeps "New Town" but not "Green
				// Lane", since only prefixes match.
				if (constraint != null)
				{
					for (Option location : allLocations)
					{
						if (location.value.toLowerCase().startsWith(constraint.toString().toLowerCase()))
							matches.add(location);
					}

					results.values = matches;
					results.count = matches.size();
				}

				return results;
			}

			@Override
			protected final void publishResults(CharSequence constraint, FilterResults results)
			{
				filteredLocations = (results != null && results.values != null) ? (ArrayList<Option>) results.values : new ArrayList<Option>();
				// Any non-empty result notifies a change. Zero matches invalidate the data set
				// instead.
				if (results != null && results.count > 0)
				{
					notifyDataSetChanged();
				} else
				{
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	@Override
	public final Object getItem(int position)
	{
		return filteredLocations.get(position);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			// This cast requires that the adapter was constructed with an Activity; any other
			// Context throws ClassCastException the first time a row is inflated.
			final Activity activity = (Activity) context;
			convertView = activity.getLayoutInflater().inflate(resourceId, parent, false);
			holder = new ViewHolder();

			holder.nameText = (TextView) convertView.findViewById(R.id.txtLocationName);

			// The holder is stored as the view's tag, so recycled rows skip findViewById and only
			// have their text reset.
			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.nameText.setText(filteredLocations.get(position).value);

		return convertView;
	}

	static final class ViewHolder
	{
		TextView nameText;
	}
}
