/*
 * Replaces the parent screen's location loading with a remote lookup of the locations tied to the
 * current user. loadLocations first builds the spinner from whatever the shared locations list
 * already holds, then posts the userId as JSON under the request name getUserRelatedLocations.
 * When the response arrives, the listener rebuilds that list from a JSON array and refreshes the
 * pager adapter and spinner. onCreate stores the application context before super.onCreate, so it
 * is already set if the parent's setup calls loadLocations.
 */
package com.selsadex.metropolis.controller;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LocationItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAppointmentActivity extends com.selsadex.xtremum.controller.AddAppointmentActivity {

	private static final String className = AddAppointmentActivity.class.getName();
	private Context appContext;

	@Override
	public final void loadLocations() {
		Logger.log("TAG", "In Acme, initLocation");
		// The spinner is built from the current contents first, so it shows something while the
		// request is in flight.
		setupLocationSpinner();
		JSONObject params = new JSONObject();
		try {
			params.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The call is asynchronous; locations only changes later, inside onSuccess.
		ApiRequests.sendAsync(appContext, params, 0,
		        "getUserRelatedLocations", AppConstants.defaultAccessPermission, className, true,
		        com.android.volley.Request.Priority.IMMEDIATE, new ApiRequests.ResponseListener() {

			        // A failed request leaves the list and the spinner exactly as they were.
			        @Override
			        public final void onError(final VolleyError error) {

			        }

			        @Override
			        public final void onSuccess(final String result, final String requestName) {
				        // A null or empty body leaves the list untouched. Any non-empty body
				        // clears it first.
				        if (result != null && result.length() > 0) {
					        locations.clear();
					        try {
						        JSONArray jsonArray = new JSONArray(result);
						        for (int i = 0; i < jsonArray.length(); i++) {
							        JSONObject jsonObject = jsonArray.getJSONObject(i);
							        LocationItem locationItem = new LocationItem();
							        locationItem.locationId = jsonObject.getString("locationId");
							        locationItem.locationName = jsonObject.getString("locationName");
							        locationItem.locationType = jsonObject.getString("locationTypeCode");
							        locations.add(locationItem);
						        }
					        } catch (JSONException e) {
						        e.printStackTrace();
					        }
					        // An empty JSON array clears the list but does not refresh the views.
					        if (locations.size() > 0) {
						        pagerAdapter.notifyDataSetChanged();
						        setupLocationSpinner();
					        }
				        }
			        }
		        });

	}

	@Override
	public void onCreate(Bundle bundle) {
		appContext = getApplicationContext();
		super.onCreate(bundle);
	}

}
