package com.selsadex.model;

import android.content.Context;

import com.selsadex.controller.ApiRequests;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * clone is the shallow Object.clone, so copies share the attachment array and every boxed and
 * string field.
 */
public class Medication implements Cloneable {
    private static final String tag = Medication.class.getSimpleName();

    /** Id of the drug */
    public Long drugId;
    /**
     * Key of the MedicationCache maps; parseResponse leaves it null when the server omits it.
     */
    public Long patientMedicationId;
    /** Brand name of the drug **/
    public String brandName;
    public String genericName;
    public String strength;
    public String form;
    /* Id of the patient */
    public Long patientId;
    public Long frequencyId;
    public String frequencyUnit;
    public String frequencyText;
    public String startDate;
    /** Additional notes related to the drug */
    public String notes;
    public Long durationId;
    public String durationText;
    public Long remarkId;
    public String remarkText;
    public Long doseUnitId;
    public String doseUnitName;
    public Long statusId;
    public String statusText;
    public Long doseId;
    public String doseText;
    /**
     * MedicationCache.addMedication drops entries with this set.
     */
    public boolean isDeleted;
    public boolean isSubstitute;
    public boolean isMimsDrug;
    public boolean isBanned;
    public String strengthUnit;
    public boolean reminderSet;
    public boolean remindersEnabled;
    public String lastTimestamp;
    public boolean isFromServer;
    boolean isFavorite;
    public Long dosageId;
    public String dosage;
    public byte[] attachment;
    /** Whether the medication is picked for sharing. */
    public boolean selected;

    /**
     * Fetches the medications of an encounter
     *
     * @param context application context
     * @param patientId patient id
     * @param encounterId encounter id
     * @param callback callback method
     */
    public static void fetchForEncounter(Context context, long patientId, String encounterId,
                                         ApiRequests.ResponseListener callback) {
        // Asks the server for an encounter's medications, and the reply goes to callback. A null
        // encounterId is sent without that key, since put removes a key given null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("encounterId", encounterId);
            jsonObject.put("patientId", patientId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.sendAsync(context, jsonObject, 0,
                "getPatientMedicationForEncounter", AppConstants.clientAccessPermission,
                Medication.tag, false, Request.Priority.IMMEDIATE, callback);
    }
    /**
     * Public so callers outside the class can copy; the copy is shallow.
     */
    @Override
    public Object clone()  throws CloneNotSupportedException {
        return super.clone();
    }
}
