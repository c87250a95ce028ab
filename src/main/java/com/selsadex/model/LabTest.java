package com.selsadex.model;

import android.content.Context;

import com.selsadex.controller.ApiRequests;
import com.android.volley.Request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable, so any field added must be serializable too; ResultStatus is an enum and
 * qualifies. performedBy defaults to "Me".
 */
public class LabTest implements Serializable {
    private static final String tag = LabTest.class.getSimpleName();

    public ResultStatus status;
    long labTestId;
    public Long patientId;
    public String encounterName;
    public boolean isCompleted;
    public String testName;
    String category;
    public String specimen;
    String orderedBy;
    String resultDate;
    String orderDate;
    public String resultValue;
    public String unit;
    public String referenceRange;
    public boolean isAbnormal;
    boolean isCritical;
    public String remarks;
    public String reportUrl;
    public boolean isNew;
    public boolean isPrinted;
    public boolean isRequested;
    public String performedBy = "Me";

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
