package com.selsadex.model;

import android.content.Context;

import com.selsadex.controller.ApiRequests;
import com.android.volley.Request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A patient's lab test (the PatientLabtest table). Serializable, so any field added must be
 * serializable too; ResultStatus is an enum and qualifies. recommendedBy defaults to "Me".
 */
public class LabTest implements Serializable {
    private static final String tag = LabTest.class.getSimpleName();

    public ResultStatus status;
    long labTestId;
    /** Null until the server has stored the test. */
    public Long patientLabtestId;
    /** The patient the test belongs to. */
    public long patientId;
    public String encounterName;
    public boolean isCompleted;
    /** In "dd MMM, yyyy hh:mm:ss a". */
    public String recommendedDate;
    String category;
    public String lastTimestamp;
    String orderedBy;
    String resultDate;
    String orderDate;
    /** Id and name of the test in the code list. */
    public String codeId;
    public String unit;
    public String description;
    public boolean isAbnormal;
    boolean isCritical;
    /** Mlov id of the LabStatus; status is its code. */
    public String labStatusId;
    public String notes;
    /** Reminders are set up and may be shown. */
    public boolean canDisplayReminder;
    public boolean isPrinted;
    /** The user turned reminders on. */
    public boolean isReminderEnabled;
    public String recommendedBy = "Me";
    public boolean isDeleted;
    public String orderGroupNumber;
    public String vendorCode;
    /** Search suggestion fields. */
    public String code;
    public String codeTypeId;
    public boolean isFavorite;
    public String scoreValue;
    public String userId;
    /** Whether the test is picked for sharing. */
    public boolean selected;

    public enum ResultStatus {
        PSCR,
        RCE,
        REV,
        COMPL;
    }

    /**
     * Asks the server for an encounter's lab tests, and the reply goes to listener. put removes a
     * key given a null value, so a null encounterId is sent without that key.
     */
    public static void fetchForEncounter(Context context, long patientId, String encounterId,
                                    ApiRequests.ResponseListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("encounterId", encounterId);
            jsonObject.put("patientId", patientId);

        } catch (JSONException e) {
            e.printStackTrace();	
        }
        ApiRequests.sendAsync(context, jsonObject, 0,
                "getPatientLabTestForEncounter", AppConstants.clientAccessPermission,
                LabTest.tag, false, Request.Priority.IMMEDIATE, listener);
    }


}
