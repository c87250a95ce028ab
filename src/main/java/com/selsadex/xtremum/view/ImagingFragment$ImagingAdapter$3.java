package com.selsadex.xtremum.view;

import com.selsadex.xtremum.R;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.selsadex.controller.ApiRequests;
import com.selsadex.model.AppConstants;
import com.selsadex.model.LabTestCache;
import com.selsadex.model.Prescription;
import com.selsadex.model.custom.views.XtrDateTimePicker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Save handler for one row. Builds the payload from the pickers and text field, then adds or
 * updates the record on the server.
 */
final class ImagingFragment$ImagingAdapter$3 implements View.OnClickListener {
   final ImagingFragment.ImagingAdapter owner;
   final ImageButton button;
   final XtrDateTimePicker datePicker;
   final XtrDateTimePicker timePicker;
   final Prescription prescription;
   final EditText editText;
   final View rootView;
   final int index;

   ImagingFragment$ImagingAdapter$3(ImagingFragment.ImagingAdapter owner, ImageButton button, XtrDateTimePicker datePicker, XtrDateTimePicker timePicker, Prescription prescription, EditText editText, View rootView, int index) {
      this.owner = owner;
      this.button = button;
      this.datePicker = datePicker;
      this.timePicker = timePicker;
      this.prescription = prescription;
      this.editText = editText;
      this.rootView = rootView;
      this.index = index;
   }

   @Override
   public final void onClick(View view) {
      // The button hides at once, so it can't be tapped again while this save is running.
      this.button.setVisibility(8);
      // Result follows "dd MMM, yyyy hh:mm:ss a", the same pattern rows get when added from
      // search.
      String dateTime = this.datePicker.formatDate("dd MMM, yyyy") + " " + this.timePicker.formatTime("hh:mm:ss a");
      this.prescription.onDate = dateTime;
      String recommendedBy;
      // An empty or whitespace-only entry falls back to "Me".
      if(this.editText.getText().toString().trim().length() > 0) {
         recommendedBy = this.editText.getText().toString().trim();
      } else {
         recommendedBy = "Me";
      }

      this.prescription.recommendedBy = recommendedBy;
      Prescription.PrescriptionStatus status = Prescription.PrescriptionStatus.PSCR;
      // COMPLETE mode saves with status COMPL. Every other mode uses PSCR.
      if(this.owner.fragment.mode == ImagingFragment.Mode.COMPLETE) {
         status = Prescription.PrescriptionStatus.COMPL;
      }

      String action;
      // A null patientId means add, else update. The chosen action is passed to the response
      // listener.
      if(this.prescription.patientRadiologyId != null) {
         action = AppConstants.updateAction;
      } else {
         action = AppConstants.addAction;
      }

      ((ProgressBar)this.rootView.findViewById(R.id.pbSaving)).setVisibility(0);
      LabTestCache cache = this.owner.fragment.labTestCache;
      Prescription item = this.prescription;
      ImagingFragment$ImagingAdapter$3$1 listener = new ImagingFragment$ImagingAdapter$3$1(this, action);
      JSONObject params = new JSONObject();

      try {
         // An existing record with a non-zero id sends that id. A new one gets notes cleared,
         // refillCount, createdAt and status filled in first.
         if(item.patientRadiologyId != null && item.patientRadiologyId.longValue() != 0L) {
            params.put("patientRadiologyId", item.patientRadiologyId);
         } else {
            item.lastTimestamp = null;
            item.patientId = cache.patientId;
            // parseLong throws NumberFormatException if the stored RadiologyStatus value is not a
            // number.
            item.patientRadiologyStatusId = Long.parseLong(cache.database.getMlovIdByTypeAndCode("RadiologyStatus", status.toString()));
            item.status = status;
         }

         params.put("codeId", item.codeId);
         // radiologyStatusId comes from createdAt, which the new-record branch above sets.
         params.put("radiologyStatusId", item.patientRadiologyStatusId);
         params.put("patientId", cache.patientId);
         params.put("recommededBy", item.recommendedBy);
         params.put("onDate", item.onDate);
      } catch (JSONException e) {
         e.printStackTrace();
      }

      // Sent with IMMEDIATE priority. The listener built above handles the response.
      ApiRequests.sendAsync(cache.appContext, params, 1, "addOrUpdatePatientRadiology", AppConstants.planWritePermission, LabTestCache.tag, true, Request.Priority.IMMEDIATE, listener);
   }
}
