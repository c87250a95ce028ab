/*
 * Supplies autocomplete suggestions for a location field. Each filter pass sends the typed text to
 * LocationHelper.fetchPlacePredictions and swaps the returned NameValue list into the adapter.
 * Android runs performFiltering off the UI thread and publishResults on it, so locations is
 * replaced only on the UI thread. getCount, getItem and getView all read that list, and each row
 * shows an entry's key in a single TextView.
 */
package com.selsadex.metropolis.controller;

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
import com.selsadex.metropolis.R;
import com.selsadex.model.NameValue;

import java.util.ArrayList;

public final class LocationAutocompleteAdapter extends ArrayAdapter implements Filterable {
    private int layoutResId;
    private Context context;
    LayoutInflater inflater;

    /**
     * Set only by publishResults. It holds whatever list the last filter pass returned with
     * values.
     */
    private ArrayList<NameValue> locations;
    LocationHelper locationSearcher = new LocationHelper();

    public LocationAutocompleteAdapter(Context context) {
        super(context, R.layout.layout_autocomplete_item_location);
        this.context = context;
        layoutResId = R.layout.layout_autocomplete_item_location;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return locations.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint returns empty results with count 0, which publishResults
                // answers with notifyDataSetInvalidated.
                if (constraint != null) {
                    ArrayList<NameValue> predictions = LocationHelper.fetchPlacePredictions(constraint.toString());
                    results.values = predictions;
                    results.count = predictions.size();
                }

                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Results without values keep the previous list. A non-null empty list replaces
                // it, and because its count is 0 the data set is invalidated.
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
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getItem(int position) {
        return (NameValue) locations.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocationViewHolder viewHolder;

        if (convertView == null) {
            // Rows are inflated through the Activity's inflater, so the context given to the
            // constructor must be an Activity.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);

            viewHolder = new LocationViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.txtLocationName);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LocationViewHolder) convertView.getTag();
        }

        NameValue locationName = (NameValue) locations.get(position);
        // The NameValue key is the text shown for the suggestion.
        viewHolder.nameText.setText(locationName.key);

        return convertView;
    }

    static final class LocationViewHolder {
        TextView nameText;
    }
}
