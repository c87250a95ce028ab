/*
 * Turns a JSON array of lab results into PatientRecord2 objects, appends them to the list given at
 * construction and hands that list to the store's notifyResultsLoaded.
 */
package com.selsadex.model;

import com.selsadex.controller.ApiRequests;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LabResultListener implements ApiRequests.ResponseListener{
	final PatientLabTestStore store; 
	final ArrayList results;
		
	public LabResultListener(PatientLabTestStore store, ArrayList labResults) {
		this.store = store;
		this.results = labResults;
	}

	@Override
	public void onSuccess(String response, String method) {
		try {
			JSONArray jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonLabResult = jsonArray.getJSONObject(i);
				PatientRecord2 result = new PatientRecord2();
				// A missing key leaves the id null rather than 0.
				result.patientLabtestId = jsonLabResult.has("labtestId") ? jsonLabResult.optLong("labtestId") : null;
				result.firstName = jsonLabResult.optString("testId");
				result.lastName = jsonLabResult.optString("testName");
				result.email = jsonLabResult.optString("observedValueType", null);
				results.add(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even after a JSONException, so listeners get whatever was appended before the
		// error; the list is never cleared here, so repeated responses accumulate in it.
		store.notifyResultsLoaded(results);
	}

	@Override
	public void onError(com.android.volley.VolleyError error) {
	}

}
