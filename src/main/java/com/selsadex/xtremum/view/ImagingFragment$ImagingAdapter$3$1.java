package com.selsadex.xtremum.view;

import android.view.View;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.selsadex.Logger;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LabTestCache;
import com.selsadex.model.Prescription;
import com.selsadex.xtremum.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server's answer to saving one imaging row. On success the item takes the returned
 * patientRadiologyId (kept in patientId) and lastTimestamp (kept in notes), goes into the cache
 * and the local database, and the rows are rebuilt; on failure the save button comes back and the
 * error is shown.
 */
final class ImagingFragment$ImagingAdapter$3$1 implements ApiRequests.ResponseListener {
	final ImagingFragment$ImagingAdapter$3 parent;
	final String action;

	ImagingFragment$ImagingAdapter$3$1(ImagingFragment$ImagingAdapter$3 parent, String action) {
		this.parent = parent;
		this.action = action;
	}

	@Override
	public final void onSuccess(String response, String method) {
		ImagingFragment fragment = parent.owner.fragment;
		Prescription item = parent.prescription;
		try {
			// The reply is {"patientRadiologyId": id, "lastTimestamp": time}; an update keeps its id.
			JSONObject reply = new JSONObject(response);
			if (reply.has("patientRadiologyId")) {
				item.patientRadiologyId = reply.getLong("patientRadiologyId");
			}
			item.lastTimestamp = reply.optString("lastTimestamp", item.lastTimestamp);
		} catch (JSONException e) {
			Logger.error("ImagingFragment", "unreadable save reply: " + response);
		}
		item.status = fragment.mode == ImagingFragment.Mode.COMPLETE ? Prescription.PrescriptionStatus.COMPL
				: Prescription.PrescriptionStatus.PSCR;
		LabTestCache cache = fragment.labTestCache;
		cache.addLabTest(item);
		ArrayList<Prescription> saved = new ArrayList<Prescription>();
		saved.add(item);
		cache.database.saveImaging(saved, cache.patientId);
		if (fragment.isAdded()) {
			parent.rootView.findViewById(R.id.pbSaving).setVisibility(View.GONE);
			parent.button.setVisibility(View.VISIBLE);
			fragment.closeSearchAnimated();
			Toast.makeText(fragment.getActivity(), action.equals(AppConstants.updateAction) ? "Imaging updated successfully"
					: "Imaging added successfully", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onError(VolleyError error) {
		ImagingFragment fragment = parent.owner.fragment;
		if (fragment.isAdded()) {
			parent.rootView.findViewById(R.id.pbSaving).setVisibility(View.GONE);
			parent.button.setVisibility(View.VISIBLE);
			Toast.makeText(fragment.getActivity(), ErrorMessages.errorMessage(error), Toast.LENGTH_LONG).show();
		}
	}
}
