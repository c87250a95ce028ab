/*
 * Loads a patient's diagnoses from server replies, saves them locally and keeps them in memory,
 * and also searches codes to offer diagnosis suggestions. A fetch reply reaches parseDiagnoses
 * through onSuccess or DiagnosisModelResponseCallback. parseDiagnoses maps each item onto an
 * Alarm, saves the batch, sets syncState and passes the batch to dispatchDiagnoses.
 * dispatchDiagnoses files each Alarm into the lists and the id map, then tells every listener.
 * patientId must be set before a reply is parsed, since it is copied into each Alarm and used for
 * saving.
 */
package com.selsadex.model;

import android.content.Context;

import com.selsadex.Logger;
import com.selsadex.callback.ResultCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SuggestionSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosisModel implements SuggestionSource, ApiRequests.ResponseListener {
    public static final String className = DiagnosisModel.class.getSimpleName();
    public long patientId;
    public String status;
    private ArrayList<ResultCallback> listeners = new ArrayList<>();
    public ArrayList<Alarm> allDiagnoses = new ArrayList<>();
    public ArrayList<Alarm> activeDiagnoses = new ArrayList<>();
    public ArrayList<Alarm> inactiveDiagnoses = new ArrayList<>();
    /**
     * Keyed by Alarm.patientId, which parseDiagnoses fills with the server's patientDiagnosisId;
     * storeDiagnosis uses the key to replace an earlier copy of the same diagnosis.
     */
    public LinkedHashMap<Long, Alarm> diagnosesById = new LinkedHashMap<>();
    /**
     * Set to DiagnosisSyncState.LOADED after every parse, even one that failed.
     */
    public int syncState;
    public MetropolisDatabase database; public Context context; private ApiClient preferences; private AppPreferences controller;

    public DiagnosisModel(Context context) {
        this.context = context;
        controller = AppPreferences.getInstance(this.context);
        database = MetropolisDatabase.getInstance(this.context);
        database.getDatabase();
        preferences = ApiClient.getInstance(this.context);
    }

    @Override
    final public ArrayList<Alarm> getSuggestions(Context context, String query) {
        ArrayList<Alarm> alarmArrayList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("client", "apa");
            jsonObject.put("version", "1.0");
            jsonObject.put("searchQuery", query);
            jsonObject.put("pageSize", AppConstants.twentyValue);
            jsonObject.put("pageNo", 1);
            jsonObject.put("lastSearchResultNo", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String result = ApiRequests.sendSync(this.context, jsonObject, "searchCodesForPatientApp", AppConstants.patientAppName, className, com.android.volley.Request.Priority.IMMEDIATE);
        if (result != null && !result.equals("")) {
            try {
                JSONObject cachedObject = new JSONObject(result);
                JSONArray jsonArray = new JSONArray(cachedObject.getString("docFavCodes"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Alarm alarm = new Alarm();
                    // Alarm fields carry code data here: encounterId the code id, title the
                    // description, isRepeating the favorite flag and body the short name used for
                    // sorting.
                    alarm.encounterId = object.optLong("codeId");
                    alarm.title = object.optString("description");
                    alarm.isRepeating = object.optBoolean("isFavorite");
                    alarm.body = AppUtils.sanitize(object.optString("shortName"));
                    alarmArrayList.add(alarm);
                }
                Collections.sort(alarmArrayList, new Comparator<Alarm>() {
                    @Override
                    public final int compare(Alarm first, Alarm second) {
                        // Strips every non-alphanumeric character and then compares ignoring case.
                        // For example "a-2" against "A1" becomes "a2" against "A1", and '2' is
                        // greater than '1', so "A1" sorts first.
                        return first.body.replaceAll("[^a-zA-Z0-9]+", "").compareToIgnoreCase(second.body.replaceAll("[^a-zA-Z0-9]+", ""));
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return alarmArrayList;
    }

    /**
     * The reply must be a JSON array of diagnosis objects. If one item is not an object, the save
     * below is skipped, but the items read before it are still stored in memory and sent to
     * listeners.
     */
    void parseDiagnoses(String response) {
        ArrayList<Alarm> createdObjects = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(response);
            for (int i=0; i<array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Alarm alarm = new Alarm();
                // id takes the model's patientId, while patientId takes the server's diagnosis id;
                // the latter is the key used by diagnosesById.
                alarm.id = patientId;
                alarm.title = obj.optString("description");
                alarm.patientId = obj.optLong("patientDiagnosisId");
                alarm.note = obj.optString("diagnosedOn");
                alarm.encounterId = obj.optLong("codeId");
                alarm.isEnabled = obj.optBoolean("isReportedByPatient");
                alarm.priority = obj.optInt("statusId");
                if (obj.has("shortName")) { alarm.body = obj.optString("shortName"); }
                // Left null when the reply has no isDeleted key.
                alarm.isSnoozed = obj.has("isDeleted") ? obj.optBoolean("isDeleted") : null;
                // The status text looked up from statusId; storeDiagnosis compares it with
                // "Active" to choose the list.
                alarm.time = database.getMlovValueById(alarm.priority + "");
                alarm.sound = formatTimestamp(obj.optString("lastTimestamp"));
                alarm.isRepeating = true;
                Logger.log("TAG","TIMESTAMP, lastTimestamp while adding from objec" + alarm.sound);
                createdObjects.add(alarm);
            }
            // Written with AppConstants.addAction only when every item parsed.
            database.saveProblems(createdObjects, patientId, AppConstants.addAction);
        } catch (JSONException e) { e.printStackTrace();
        }
        syncState = DiagnosisSyncState.LOADED;
        dispatchDiagnoses(createdObjects);
    }

    /**
     * Turns "dd MMM, yyyy hh:mm:ss a" into "yyyy-MM-dd HH:mm:ss", so "02:30:00 PM" becomes
     * "14:30:00". Input that does not parse is returned unchanged. Month names and AM/PM markers
     * are read as English.
     */
    private static String formatTimestamp(String timeStamp) {
        SimpleDateFormat originalFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH);
        SimpleDateFormat requiredFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dateObject = null;
        try { dateObject = originalFormat.parse(timeStamp);
            timeStamp = requiredFormat.format(dateObject);
        } catch (ParseException e) { e.printStackTrace(); }
        catch (android.net.ParseException e) { e.printStackTrace();
        }
        return timeStamp;
    }

    /**
     * Listeners are called in the order they were added, each time a batch is dispatched.
     */
    public final void addListener(ResultCallback resultCallback) {
        listeners.add(resultCallback);
    }

    public final void removeListener(ResultCallback resultCallback) {
        listeners.remove(resultCallback);
    }

    /**
     * Removes any earlier copy with the same key from all three lists and the map, then re-adds
     * the new one at the front unless it is flagged deleted. For example, a reply carrying key 42
     * with isDeleted true removes diagnosis 42 from memory and adds nothing.
     */
    public final void storeDiagnosis(Alarm alarm) {
        if (diagnosesById.containsKey(alarm.patientId)) {
            Alarm existing = diagnosesById.get(alarm.patientId);
            allDiagnoses.remove(existing);
            activeDiagnoses.remove(existing);
            inactiveDiagnoses.remove(existing);
            diagnosesById.remove(existing.patientId);
        }
        // A missing deletion flag counts as not deleted
        if (!Boolean.TRUE.equals(alarm.isSnoozed)) {
            allDiagnoses.add(0, alarm);
            diagnosesById.put(alarm.patientId, alarm);
            // The match is exact and case-sensitive, so any other status text, including "active",
            // goes to inactiveDiagnoses.
            if (alarm.time.equals("Active")) {
                activeDiagnoses.add(0, alarm);
            } else {
                inactiveDiagnoses.add(0, alarm);
            }
        }
    }

    // Inherited methods

    @Override
    public final void onSuccess(String response, String methodName) {
        // Only the diagnosis fetch changes state; every other reply is ignored.
        if (methodName.equals("getPatientDiagnosisWithTimestamp")) {
            parseDiagnoses(response);
        } else if (methodName.equals("deletePatientDiagnosis")) { }
    }

    /**
     * Errors change no state and notify no listener.
     */
    @Override
    public final void onError(com.android.volley.VolleyError volleyError) {
    }

    /**
     * Because storeDiagnosis inserts at index 0, the last item of the list ends up first.
     * Listeners receive the whole batch, deleted items included.
     */
    public final void dispatchDiagnoses(ArrayList<Alarm> list) {
        Iterator<Alarm> it = list.iterator();
        while (it.hasNext()) {
            storeDiagnosis(it.next());
        }
        Iterator<ResultCallback> it2 = listeners.iterator();
        while (it2.hasNext()) {
            it2.next().onResultsLoaded(list);
        }
    }

    /**
     * Values that parseDiagnoses writes into syncState.
     */
    public final static class DiagnosisSyncState {
        public static final int LOADED = 1;
        public static final int REFRESHED = 2;
        private static final int[] VALUES = {
            LOADED,
            REFRESHED
        };
        protected DiagnosisSyncState() { }
    }

}
