/*
 * Loads one level of the location hierarchy from the local database and shows it in a RecyclerView
 * through CityListAdapter. The level comes from the host LocationSelectionActivity's screenCode: 1
 * lists countries, 2 lists the states of the parent name passed to newInstance, and any other code
 * lists the primary cities of that parent state. onAttach requires the host to implement
 * OnLocationSelectedListener, and onDetach clears it, so selections reach the host only while the
 * fragment is attached.
 */
package com.selsadex.metropolis.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsadex.metropolis.R;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LocationItem;
import com.selsadex.model.MetropolisDatabase;

import java.util.ArrayList;

public class LocationFragment extends Fragment {
    private OnLocationSelectedListener listener;
    private Context context;
    private ArrayList<LocationItem> locations = new ArrayList<>();
    public LocationFragment() {
    }

    /**
     * Stores the parent name in the arguments so it survives fragment recreation; onCreate reads
     * it back.
     */
    public static LocationFragment newInstance(String ParentLocationName) {
        LocationFragment fragment = new LocationFragment();
        Bundle args = new Bundle();
        args.putString("ParentLocationName", ParentLocationName);
        fragment.setArguments(args);
        return fragment;
    }
    public interface OnLocationSelectedListener {
        void onLocationSelected(LocationItem item);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnLocationSelectedListener) {
            listener = (OnLocationSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        String parentLoc = "";
        if (getArguments() != null) {
            parentLoc = getArguments().getString("ParentLocationName");
        }
        MetropolisDatabase metropolisDb = MetropolisDatabase.getInstance(context);
        metropolisDb.getDatabase();
        locations.clear();
        String myQuery;

        // The cast requires the host to be a LocationSelectionActivity; any other host throws
        // ClassCastException.
        int screenCode = ((LocationSelectionActivity) getActivity()).screenCode;
        if (screenCode == 1) {
            // Grouping keeps one row per country or state. Single quotes in the parent name are
            // doubled for the SQL literal.
            myQuery = "select * from Location where isDeleted=0" + " group by country order by country";
        } else if (screenCode == 2) {
            myQuery = "select * from Location where isDeleted=0 and country = " + "'" + String.valueOf(parentLoc).replace("'", "''") + "' group by state order by state";
        } else {
            // Lists only cities whose isPrimary equals the mlov_id of the row with the primary
            // code, sorted by city.
            myQuery = "select * from Location where isDeleted=0 and state = " + "'" + String.valueOf(parentLoc).replace("'", "''") + "' and isPrimary=(select mlov_id from mlov where code='" + AppConstants.primaryCode + "')" + " order by city asc";
        }
        locations = metropolisDb.getLocationsByQuery(myQuery);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_list, container, false);
        // The adapter is set only when the layout's root view is a RecyclerView.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            int screenCode = ((LocationSelectionActivity) getActivity()).screenCode;

            recyclerView.setAdapter(new CityListAdapter(locations, screenCode, listener));

        }
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
