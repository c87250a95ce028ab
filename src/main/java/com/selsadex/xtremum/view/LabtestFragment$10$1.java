package com.selsadex.xtremum.view;

import android.view.View;

import com.selsadex.controller.ApiRequests;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LabTest;
import com.selsadex.model.PatientLabTestStore;
import com.selsadex.model.custom.views.SwipeDeleteHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class LabtestFragment$10$1 extends SwipeDeleteHelper.UndoAction {
	final LabtestFragment$10 parent;
	final int position;

	LabtestFragment$10$1(LabtestFragment$10 parent, int position) {
		super();
		this.parent = parent;
		this.position = position;
	}

	@Override
	public final void undo() {
		// Reinserts the dismissed test at its old index; dismissItem had already removed it from
		// both the adapter and the store.
		parent.fragment.labtestAdapter.add(position, parent.fragment.removedLabtest);

		// Only a test with a patientLabtestId goes back into the store; an unsaved one lives only in the
		// adapter.
		if (parent.fragment.removedLabtest.patientLabtestId != null)
			parent.fragment.labtestStore.addLabTest(parent.fragment.removedLabtest);
		if (parent.fragment.labtestAdapter.getCount() > 0) {
			parent.fragment.emptyView.setVisibility(View.GONE);
			parent.fragment.labtestList.setVisibility(View.VISIBLE);
		}
		parent.fragment.rowHelper.busy = false;
		parent.fragment.labtestList.setAdapter(parent.fragment.labtestAdapter);
	} // end of undo()

	@Override
	public final void commit() {
		// Deletion waits for commit: local database first, then the store, then the server
		// request. Unsaved tests need none of these.
		if (parent.fragment.removedLabtest.patientLabtestId != null) {
			PatientLabTestStore store = parent.fragment.labtestStore;
			LabTest labTest = parent.fragment.removedLabtest;
			long lastUpdated = parent.fragment.lastUpdated;
			ArrayList<LabTest> list = new ArrayList<>();
			list.add(labTest);
			store.database.deleteLabtests(list, store.patientId);
			store.removeLabTest(labTest);
			store.lastFetchId = lastUpdated;
			JSONObject object = new JSONObject();
			try {
				// The store's patientId names the patient.
				object.put("patientLabtestId", labTest.patientLabtestId);
				object.put("patientId", store.patientId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ApiRequests.sendAsync(store.context, object, 1, "deletePatientLabtest", AppConstants.planWritePermission,
					PatientLabTestStore.TAG, true, null, store);
		}
	} // end of commit()
};
