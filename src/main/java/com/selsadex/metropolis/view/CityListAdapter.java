/*
 * Shows a list of LocationItem rows in a RecyclerView, where each row displays one of the item's
 * names and reports that item to a LocationFragment listener when tapped. onCreateViewHolder
 * inflates one row layout into a CityViewHolder. onBindViewHolder stores the item on the holder,
 * sets the row's text and installs the click handler. The list is kept by reference rather than
 * copied, so later changes to it appear only after the adapter is notified.
 */
package com.selsadex.metropolis.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsadex.metropolis.R;
import com.selsadex.model.LocationItem;
import com.selsadex.xtremum.TypefaceTextView;

import java.util.List;

public final class CityListAdapter
        extends RecyclerView.Adapter {
    final LocationFragment.OnLocationSelectedListener listener;
    private final List<LocationItem> cities;
    /**
     * 1 shows the country, 2 shows the state, and any other value shows the city name.
     */
    private int nameMode = 0;

    /**
     * Creates the adapter with a list of location items to display.
     *
     * @param cities The list of items to be displayed.
     * @param arrayIndex Selects which of the item's names is shown.
     * @param listener The listener to be notified when a selection is made.
     */
    public CityListAdapter(List<LocationItem> cities, int arrayIndex,
            LocationFragment.OnLocationSelectedListener listener) {
        this.cities = cities;
        this.listener = listener;
        this.nameMode = arrayIndex;
    }


    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CityViewHolder cityHolder = ((CityViewHolder) holder);
        // The holder keeps the item it is bound to, and the click handler reads it at click time,
        // so a recycled holder reports whatever item it was last bound to.
        cityHolder.city = cities.get(position);

        final CityViewHolder vh = cityHolder;
        String name = nameMode == 1 ? vh.city.country :
                nameMode == 2 ? vh.city.state : vh.city.city;
        cityHolder.nameView.setText(name);
        cityHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, clicks do nothing.
                if (listener != null) {
                    listener.onLocationSelected(vh.city);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = inflater.inflate(R.layout.layout_list_item_city, parent, false);
        return new CityViewHolder(view);
    }

    public final class CityViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view that was passed to super.
         */
        public final View itemView;
        public final TypefaceTextView nameView;
        public LocationItem city;

        public CityViewHolder(View view) {
            super(view);
            itemView = view;
            // The row layout must contain a TypefaceTextView with the id txtCityName for this cast
            // and lookup to give a usable view.
            nameView = (TypefaceTextView) view.findViewById(R.id.txtCityName);
        }

        @Override
        public String toString() {
            // Adds the shown name to the default description, which helps tell rows apart when
            // logging.
            return super.toString() + " '" + nameView.getText() + "'";
        }
    }
}
