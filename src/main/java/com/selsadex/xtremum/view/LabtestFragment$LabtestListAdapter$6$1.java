package com.selsadex.xtremum.view;

import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LabTest;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.xtremum.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server's answer to saving one lab-test row. On success the test takes the returned
 * patientLabtestId and lastTimestamp, goes into the store and the local database, and the rows
 * are rebuilt; on failure the row's save button comes back and the error is shown.
 */
final class LabtestFragment$LabtestListAdapter$6$1 implements ApiRequests.ResponseListener {
	final LabtestFragment$LabtestListAdapter$6 parent;
	final String action;

	LabtestFragment$LabtestListAdapter$6$1(LabtestFragment$LabtestListAdapter$6 parent, String action) {
		this.parent = parent;
		this.action = action;
	}

	@Override
	public final void onSuccess(String response, String method) {
		LabtestFragment fragment = parent.parent.fragment;
		LabTest labTest = parent.labTest;
		try {
			// The reply is {"patientLabtestId": id, "lastTimestamp": time}; an update keeps its id.
			JSONObject reply = new JSONObject(response);
			if (reply.has("patientLabtestId")) {
				labTest.patientLabtestId = reply.getLong("patientLabtestId");
			}
			labTest.lastTimestamp = reply.optString("lastTimestamp", labTest.lastTimestamp);
		} catch (JSONException e) {
			Logger.error("LabtestFragment", "unreadable save reply: " + response);
		}
		labTest.status = fragment.mode == LabtestFragment.Mode.COMPLETED ? LabTest.ResultStatus.COMPL
				: LabTest.ResultStatus.PSCR;
		PatientLabTestStore store = fragment.labtestStore;
		store.addLabTest(labTest);
		ArrayList<LabTest> saved = new ArrayList<LabTest>();
		saved.add(labTest);
		store.database.saveLabtests(saved, store.patientId);
		if (fragment.isAdded()) {
			parent.row.findViewById(R.id.pbSaving).setVisibility(View.GONE);
			parent.button.setVisibility(View.VISIBLE);
			fragment.loadLabtests();
			Toast.makeText(fragment.getActivity(), action.equals(AppConstants.updateAction) ? "Lab test updated successfully"
					: "Lab test added successfully", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onError(VolleyError error) {
		LabtestFragment fragment = parent.parent.fragment;
		if (fragment.isAdded()) {
			parent.row.findViewById(R.id.pbSaving).setVisibility(View.GONE);
			parent.button.setVisibility(View.VISIBLE);
			Toast.makeText(fragment.getActivity(), ErrorMessages.errorMessage(error), Toast.LENGTH_LONG).show();
		}
	}
}
