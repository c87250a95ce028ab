/*
 * Keeps a patient's vital readings in memory three ways: by patientVitalId, in a flat list, and
 * nested as group id, then reading date, then vitalId. A fetch reply reaches parseVitals through
 * onSuccess or VitalsModelResponseCallback. parseVitals builds Vital objects, saves them, drops
 * the in-memory readings the database still lists as unsynced, and deletes rows with a negative
 * id. storeVitals then indexes the batch and notifies listeners. saveVitals is the write path: it
 * saves locally, indexes, then posts the batch to the server. patientId must be set before parsing
 * or saving.
 */
package com.selsadex.model;

import android.content.Context;
import android.net.ParseException;

import com.selsadex.callback.BatchCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VitalsModel implements ApiRequests.ResponseListener {
    private static final String className = VitalsModel.class.getSimpleName();
    /**
     * groupId holds a VitalsSyncState value, set to LOADED after every parse, and not a vital
     * group.
     */
    public int groupId; public long patientId; public MetropolisDatabase database; public Context context;
    private ApiClient preferences; private AppPreferences controller;
    public ArrayList<BatchCallback> listeners = new ArrayList<>();
    private LinkedHashMap<Long, Vital> vitalsById = new LinkedHashMap<>();
    public ArrayList<Vital> allVitals = new ArrayList<>();
    /**
     * Group id, then the parsed updatedDate, then vitalId. A later reading with the same three
     * keys replaces the earlier one in the innermost map.
     */
    public HashMap<Integer, LinkedHashMap<Date, LinkedHashMap<Integer, Vital>>> byGroup = new HashMap<>();

    public VitalsModel(Context context) {
        this.context = context;
        controller = AppPreferences.getInstance(this.context);
        database = MetropolisDatabase.getInstance(this.context);
        database.getDatabase();
        preferences = ApiClient.getInstance(this.context);
    }

    /**
     * Empty date maps are left in place, so the group key is dropped only when it holds no date
     * entries at all.
     */
    private void removeVital(Vital vital) {
        vitalsById.remove(vital.patientVitalId);
        allVitals.remove(vital);
        // Parsed with the same pattern as in storeVitals, so the lookup finds the key the reading
        // was stored under.
        Date date = AppUtils.parseDate(vital.updatedDate, "dd MMM, yyyy hh:mm:ss a");
        Integer num = vital.groupId;
        if (byGroup.containsKey(num)) {
            LinkedHashMap<Date, LinkedHashMap<Integer, Vital>> linkedHashMap = byGroup.get(num);
            if (linkedHashMap.containsKey(date)) {
                linkedHashMap.get(date).remove(Integer.valueOf(vital.vitalId));
            }
            if (linkedHashMap.size() == 0) {
                byGroup.remove(num);
            }
        }
    }

    void parseVitals(String response) {
        ArrayList<Vital> vitals = new ArrayList<>();
        // A null or empty reply skips parsing, but the state still becomes LOADED and listeners
        // get an empty batch.
        if (!(response == null || response.equals(""))) {
            // Maps vitalId to its group; a vitalId missing from the map is filed under group 0.
            HashMap<Integer, Integer> groupMapping = database.getVitalGroupMap();
            try {
                JSONArray vitalsArray = new JSONArray(response);
                for (int i=0; i<vitalsArray.length(); i++) {
                    JSONObject vitalJson = vitalsArray.getJSONObject(i);
                    Vital vital = new Vital();
                    // A missing required field throws and ends the loop. The items read before it
                    // are then stored in memory and sent to listeners, but not saved, because the
                    // save call is skipped.
                    vital.vitalId = vitalJson.getInt("vitalId");
                    vital.patientVitalId = vitalJson.getLong("patientVitalId");
                    vital.vitalCode = vitalJson.getString("vitalCode");
                    // optDouble returns NaN when vitalValue is absent, so value becomes NaN.
                    vital.value = (float) vitalJson.optDouble("vitalValue");
                    vital.updatedDate = vitalJson.getString("updatedDate");
                    vital.isAbnormal = vitalJson.optBoolean("isAbnormal");
                    vital.patientId = patientId;
                    if (vitalJson.has("comment")) {
                        vital.comment = vitalJson.getString("comment");
                    }
                    if (vitalJson.has("isDeleted")) { vital.isDeleted = vitalJson.optBoolean("isDeleted");
                    }
                    vital.lastTimestamp = vitalJson.getString("lastTimestamp");
                    vital.groupId = (groupMapping.containsKey(Integer.valueOf(vital.vitalId)) ? groupMapping.get(Integer.valueOf(vital.vitalId)) : 0);
                    vitals.add(vital);
                }
                database.saveVitals(vitals);
                // This runs before storeVitals indexes the new batch, so only readings held from
                // earlier calls can be removed here.
                removeStale(database.getUnsyncedVitals(patientId));
                database.deleteRows("PatientVital", "patient_vital_id < 0");
            } catch (JSONException e) { e.printStackTrace(); }
        }
        groupId = VitalsSyncState.LOADED;
        storeVitals(vitals);
    }

    /**
     * The parameter hides the field of the same name. Each id is looked up in vitalsById, and
     * readings not held in memory are skipped.
     */
    private void removeStale(ArrayList<Vital> allVitals) {
        Iterator<Vital> it = allVitals.iterator();
        while (it.hasNext()) {
            Vital vital = vitalsById.get(it.next().patientVitalId);
            if (vital != null) {
                removeVital(vital);
            }
        }
    }

    private void notifyListeners(ArrayList<Vital> list) {
        for (BatchCallback onResultsLoaded : listeners) {
            onResultsLoaded.onBatchLoaded(list);
        }
    }

    /* Inherited methods */

    @Override
    public final void onSuccess(String response, String methodName) {
        // Replies to any other method are ignored.
        if (methodName.equals("getPatientVitalForPatientAppWithTimeStamp")) {
            parseVitals(response);
        }
    }

    @Override
    public final void onError(com.android.volley.VolleyError volleyError) { }

    public final void addListener(BatchCallback listener) { listeners.add(listener); }

    /* Other methods */

    public final void saveVitals(ArrayList<Vital> batch) {
        database.saveVitals(batch);
        storeVitals(batch);
        JSONObject obj = new JSONObject();
        try {
            JSONArray vitalsArray = new JSONArray();
            String groupComment = "";
            int vitalGroupId = 0;
            String onDate = "";
            for (int index=0; index<batch.size(); index++) {
                Vital vital = batch.get(index);
                JSONObject vitalObj = new JSONObject();
                vitalObj.put("vitalValue", vital.value);
                // Every reading is sent as not abnormal, whatever vital.isAbnormal holds.
                vitalObj.put("isAbnormal", false);
                vitalObj.put("vitalId", vital.vitalId);
                vitalObj.put("vitalType", vital.vitalType);
                vitalsArray.put(vitalObj);
                vitalGroupId = vital.groupId;
                groupComment = vital.comment;
                onDate = vital.updatedDate;
            }
            obj.put("onDate", onDate);
            obj.put("patientId", patientId);
            obj.put("patientVitals", vitalsArray);
            obj.put("groupId", vitalGroupId);
            obj.put("groupComment", groupComment);
        } catch (ParseException e) {  e.printStackTrace();
        } catch (JSONException e) { e.printStackTrace();
        }
        ApiRequests.sendAsync(context, obj, 1, "addOrUpdateVitalsForPatientApp", AppConstants.patientAppName, className,true, com.android.volley.Request.Priority.IMMEDIATE, null);
    }

    /**
     * A reading whose patientVitalId is already held is first removed everywhere, so each id
     * appears once in allVitals, and the new copy is appended at the end. Listeners are told only
     * after the whole batch is indexed.
     */
    public final void storeVitals(ArrayList<Vital> batch) {
        Iterator<Vital> it = batch.iterator();
        while (it.hasNext()) {
            Vital vital = it.next();
            if (vitalsById.containsKey(vital.patientVitalId)) {
                removeVital(vitalsById.get(vital.patientVitalId));
            }
            vitalsById.put(vital.patientVitalId, vital);
            allVitals.add(vital);
            Date date = AppUtils.parseDate(vital.updatedDate, "dd MMM, yyyy hh:mm:ss a");
            Integer num = vital.groupId;
            LinkedHashMap<Date, LinkedHashMap<Integer, Vital>> groupDates;
            if (byGroup.containsKey(num)) { groupDates = byGroup.get(num);
            } else { groupDates = new LinkedHashMap<>();
            }
            LinkedHashMap<Integer, Vital> dateVitals;
            if (groupDates.containsKey(date)) { dateVitals = groupDates.get(date);
            } else { dateVitals = new LinkedHashMap<>();
            }
            dateVitals.put(Integer.valueOf(vital.vitalId), vital);
            // Putting both maps back attaches newly created ones. For keys already present,
            // LinkedHashMap keeps their original position.
            groupDates.put(date, dateVitals);
            byGroup.put(num, groupDates);
        }
        notifyListeners(batch);
    }

    /**
     * Values that parseVitals writes into groupId.
     */
    public final static class VitalsSyncState {
        public static final int LOADED = 1;
        public static final int REFRESHED = 2;
        private static final int[] VALUES = {
            LOADED,
            REFRESHED
        };
        protected VitalsSyncState() { }
    }

}
