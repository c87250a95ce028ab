/*
 * Keeps one patient's medications in memory and in the local database, and builds the server
 * requests that change them. A fetch reply reaches parseResponse through onSuccess under
 * getPatientMedicationWithTimestamp or through ResponseForwarder. Each entry is filled from the
 * JSON, given display texts from Mlov lookups, and given reminder flags from its stored copy or
 * from the ENABLE_ALL_REMINDER preference. The batch is then saved and passed to addMedications,
 * which hands it to every NoticeListCallback. patientId must be set first, since it keys the
 * database reads and writes and the add or update request. Drug search in getSuggestions is a
 * separate call that blocks.
 */
package com.selsadex.model;

import android.content.Context;

import com.selsadex.Logger;
import com.selsadex.callback.NoticeListCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ApiRequestThread;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SuggestionSource;
import com.selsadex.controller.reminders.Reminder;
import com.selsadex.controller.reminders.ReminderAlarmManager;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Medications cache
 */
public class MedicationCache implements SuggestionSource, ApiRequests.ResponseListener {
    private static final String tag = MedicationCache.class.getSimpleName();
    public MetropolisDatabase database;

    /** Load status **/
    public int loadState;

    /** Application Context **/
    public Context appContext;
    /**
     * Read for ENABLE_ALL_REMINDER, which is the default for remindersEnabled on parsed entries.
     */
    private AppPreferences requestController;
    /**
     * The cache's patient, used for stored-copy lookups, the batch save, updateMedication's save
     * and the patientId sent by saveMedications; deleteMedication takes its own patient id
     * instead.
     */
    public long patientId;
    /**
     * Written by deleteMedication with the patient whose medication was last sent for deletion.
     */
    private long requestedPatientId;
    public String patientName;
    /**
     * Managed by addListener and removeListener; each listener gets the raw batch from
     * addMedications.
     */
    private ArrayList<NoticeListCallback> listeners = new ArrayList<>();
    /**
     * Every filed medication, newest first; addMedication and updateMedication both insert at
     * index 0.
     */
    public ArrayList<Medication> medications = new ArrayList<>();
    /**
     * Split by an exact, case-sensitive match of statusText against "Active"; addMedication and
     * updateMedication handle deleted entries differently, as noted there.
     */
    public ArrayList<Medication> activeMedications = new ArrayList<>();
    public ArrayList<Medication> inactiveMedications = new ArrayList<>();
    /**
     * Keyed by patientMedicationId; addMedication and an update-action updateMedication remove the
     * earlier copy before putting the new one.
     */
    public LinkedHashMap<Long, Medication> medicationsById = new LinkedHashMap<>();
    private ApiClient preferences;
    /**
     * Cancels a medication's stored reminders in deleteMedication.
     */
    private ReminderAlarmManager reminderManager;
    public MedicationCache(Context context) {
        appContext = context;
        requestController = AppPreferences.getInstance(appContext);
        database = MetropolisDatabase.getInstance(appContext);
        database.getDatabase();
        preferences = ApiClient.getInstance(appContext);
        reminderManager = ReminderAlarmManager.getInstance(appContext);
    }

    /** Lets the response callback reach the private parser. */
    static void handleResponse(MedicationCache cache, String jsonStr) {
        cache.parseResponse(jsonStr);
    }

    /**
     * Fields read behind a has() test become null when the key is missing, while optString fields
     * become an empty string and optBoolean fields become false. If the JSON fails part way, the
     * entries parsed so far are still filed and passed to listeners, but none are saved.
     */
    private void parseResponse(final String jsonStr) {
        ArrayList<Medication> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Medication medication = new Medication();
                medication.patientMedicationId = jsonObject.has("patientMedicationId") ?
                        Long.valueOf(jsonObject.optLong("patientMedicationId")) : null;
                medication.drugId = jsonObject.has("drugId") ? Long.valueOf(jsonObject.optLong("drugId")) : null;
                medication.brandName = jsonObject.has("brandName") ? jsonObject.optString("brandName") : null;
                medication.genericName = jsonObject.has("genericName") ? jsonObject.optString("genericName") : null;
                medication.patientId = jsonObject.has("patientId") ? Long.valueOf(jsonObject.optLong("patientId")) : null;
                Logger.log("TAG", "REQUEST, parseResponse, patientID = " + medication.patientId);
                medication.frequencyId = jsonObject.has("frequencyId") ? Long.valueOf(jsonObject.optLong("frequencyId")) : null;
                medication.startDate = jsonObject.optString("startDate");
                medication.notes = jsonObject.optString("notes");
                medication.durationId = jsonObject.has("durationId") ? Long.valueOf(jsonObject.optLong("durationId")) : null;
                medication.remarkId = jsonObject.has("remarkId") ? Long.valueOf(jsonObject.optLong("remarkId")) : null;
                medication.doseUnitId = jsonObject.has("doseUnitId") ? Long.valueOf(jsonObject.optLong("doseUnitId")) : null;
                medication.strength = jsonObject.optString("strength");
                medication.form = jsonObject.optString("form");
                medication.isDeleted = jsonObject.optBoolean("isDeleted");
                medication.isSubstitute = jsonObject.optBoolean("isSubstitute");
                medication.isMimsDrug = jsonObject.optBoolean("isMimsDrug");
                medication.statusId = jsonObject.has("statusId") ? Long.valueOf(jsonObject.optLong("statusId")) : null;
                medication.doseId = jsonObject.has("doseId") ? Long.valueOf(jsonObject.optLong("doseId")) : null;
                // doseText starts from the reply's "dose" value and is replaced below only when
                // doseId is positive.
                medication.doseText = jsonObject.has("dose") ? jsonObject.optString("dose") : null;
                medication.dosageId = jsonObject.has("dosageId") ? Long.valueOf(jsonObject.optLong("dosageId")) : null;
                medication.dosage = jsonObject.optString("dosage");
                // Stored in yyyy-MM-dd HH:mm:ss form when the reply's text parses; otherwise kept
                // as sent.
                medication.lastTimestamp = reformatTimestamp(jsonObject.optString("lastTimestamp"));
                Logger.log("TAG", "TIMESTAMP, lastTimestamp while adding from objec" + medication.lastTimestamp);
                // Display texts come from Mlov lookups by id; a null id is concatenated into the
                // key "null".
                medication.remarkText = database.getMlovValueById("" + medication.remarkId);
                medication.doseUnitName = database.getMlovValueById("" + medication.doseUnitId);
                medication.frequencyText = database.getMlovValueById("" + medication.frequencyId);
                // frequencyUnit holds the Mlov code for the frequency, while frequencyText holds
                // its display value.
                medication.frequencyUnit = database.getMlovCode("" + medication.frequencyId);
                medication.durationText = database.getMlovValueById("" + medication.durationId);
                // A null or zero doseId keeps the server's own dose text.
                if(medication.doseId != null &&  medication.doseId > 0L) {
                    medication.doseText = database.getMlovValueById("" + medication.doseId);
                }
                medication.statusText = database.getMlovValueById("" + medication.statusId);
                // The preference defaults to false when unset; the value is only a starting point
                // and is overridden below by any stored copy.
                boolean isEnableAll = requestController.getBoolean("ENABLE_ALL_REMINDER", false);
                if(isEnableAll) {
                    medication.remindersEnabled = true;
                } else {
                    medication.remindersEnabled = false;
                }

                // Copying both reminder flags from the stored copy keeps the user's reminder setup
                // across refreshes.
                Medication existing = database.getMedication(patientId, medication.patientMedicationId.longValue());
                if(existing != null) {
                    medication.reminderSet = existing.reminderSet;
                    medication.remindersEnabled = existing.remindersEnabled;
                }
                list.add(medication);
            }
            // The whole batch is saved with the add action before it is filed in memory.
            database.saveMedications(list, patientId, AppConstants.addAction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // LOADED is set whether or not the JSON parsed.
        loadState = LoadState.LOADED;
        addMedications(list);
    }

    @Override
    public final void onSuccess(String jsonStr, String requestName) {
        // Only the fetch reply is parsed; the delete reply sent by deleteMedication lands here and
        // changes nothing.
        if(requestName.equals("getPatientMedicationWithTimestamp")) {
            parseResponse(jsonStr);
        } else if(requestName.equals("deletePatientMedication")) {
            //on delele success
        }
    }

    @Override
    public final void onError(VolleyError error) {

    }

    public static interface LoadState {
        public final static int LOADED = 1, FAILED = 2;
    }

    /**
     * Add an entry to the listeners.
     *
     * @param listener instance of {@link NoticeListCallback}
     */
    public final void addListener(NoticeListCallback listener) {
        // Duplicates are not checked, so a listener added twice is notified twice; removeListener
        // removes one occurrence per call.
        this.listeners.add(listener);
    }

    public final void removeListener(NoticeListCallback listener) {
        this.listeners.remove(listener);
    }

    /**
     * Rewrites "dd MMM, yyyy hh:mm:ss a", read with English month and AM/PM names, as "yyyy-MM-dd
     * HH:mm:ss", so a time of 09:15:00 PM becomes 21:15:00. Text that does not parse, including an
     * empty string, is returned unchanged.
     */
    private static String reformatTimestamp(String inputDate) {
        SimpleDateFormat parserSDF = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH);
        Date date = null;
        try {
            date = parserSDF.parse(inputDate);
            SimpleDateFormat formatterSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String outputDate = formatterSDF.format(date);
            inputDate = outputDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        return inputDate;
    }

    /**
     * Searches for medications with query term
     *
     * @param context {@link Context}
     * @param query search query
     * @return list of medications matching search query
     */
    @Override
    public final ArrayList<Medication> getSuggestions(Context context, String query) {
		// Runs synchronously and blocks the calling thread until the reply arrives. The reply must
		// be a JSON object holding a "doctorFavDrugs" array. A null or empty reply, or a missing
		// array, gives an empty list; a bad entry part way gives the entries before it.
		ArrayList<Medication> list = new ArrayList<>();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("client", "apa");
			jsonObject.put("version", "1.0");
			jsonObject.put("searchQuery", query);
			jsonObject.put("pageNo", 1);
			// Asks for at most AppConstants.twentyValue results, starting after result 0, which is
			// the first page.
			jsonObject.put("maxNoOfSearchResult", AppConstants.twentyValue);
			jsonObject.put("lastSearchResultNo", 0);
            // Sent as the string "true", not a JSON boolean.
            jsonObject.put("isBrandName", "true");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strJsonResponse = ApiRequests.sendSync(appContext, jsonObject,
	 	                            "searchDrugsFromViewForPatientApp", AppConstants.patientAppName, tag,
		                            Request.Priority.IMMEDIATE);
        if(strJsonResponse != null && !strJsonResponse.equals("")) {
			try {
                JSONObject obj = new JSONObject(strJsonResponse);
				JSONArray jsonarray = obj.getJSONArray("doctorFavDrugs");
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject jsonobject = jsonarray.getJSONObject(i);
					Medication medication = new Medication();
					medication.drugId = jsonobject.optLong("drugId");
					medication.brandName = AppUtils.sanitize(jsonobject.optString("brandName"));
					medication.genericName = AppUtils.sanitize(jsonobject.optString("genericName"));
                    medication.isBanned = jsonobject.optBoolean("isBanned");
                    medication.isFavorite = jsonobject.optBoolean("isFavorite");
                    // optLong gives 0, not null, when statusId is missing.
                    medication.statusId = jsonobject.optLong("statusId");
                    medication.form = jsonobject.optString("form");
                    medication.strength = jsonobject.optString("strengthValue");
                    medication.strengthUnit = jsonobject.optString("strengthUnit");
                    list.add(medication);
				}
		    }catch (JSONException e) {
				e.printStackTrace();
		    }
		}
        return list;
    }

    /**
     * Any earlier copy with the same id is taken out of all four structures, whatever its status.
     * The new one is filed only if it is not deleted, so a deleted update removes the medication
     * from memory.
     */
    public final void addMedication(Medication medication) {
        if(medicationsById.containsKey(medication.patientMedicationId)) {
            Medication oldMedication = medicationsById.get(medication.patientMedicationId);
            medications.remove(oldMedication);
            medicationsById.remove(oldMedication.patientMedicationId);
            activeMedications.remove(oldMedication);
            inactiveMedications.remove(oldMedication);
        }
        if(!medication.isDeleted) {
            medications.add(0, medication);
            medicationsById.put(medication.patientMedicationId, medication);
            // statusText must be non-null here; only the exact text "Active" files the medication
            // as active.
            if(medication.statusText.equals("Active")) {
                activeMedications.add(0, medication);
            } else {
                inactiveMedications.add(0, medication);
            }
        }
    }

    /**
     * Cancels the stored reminders before asking the server to delete. The reminder lookup and
     * the request body both use the patientId argument.
     */
    public final void deleteMedication(Medication medication, long patientId) {
        //Cancel reminders
        ArrayList<Reminder> remindersList = database.getReminders(patientId,
                Reminder.ReminderCategory.MEDICATION_REMINDER, medication.patientMedicationId.longValue(),
                AppConstants.updateAction);
        // Reminders are cancelled locally before the request is sent, whether or not the server
        // later accepts the delete; the in-memory lists are not changed here.
        if(remindersList.size() > 0) {
            for (int i = 0; i < remindersList.size(); i++) {
                reminderManager.cancelReminder(remindersList.get(i));
            }
        }
        this.requestedPatientId = patientId;
        JSONObject obj = new JSONObject();
        try {
            obj.put("patientMedicationId", medication.patientMedicationId);
            obj.put("patientId", patientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.log("MEDICATION", "requested object to delete " + obj);
        // Replies go to this cache's onSuccess under the request name deletePatientMedication.
        ApiRequests.sendAsync(appContext, obj, 1,
                "deletePatientMedication", AppConstants.planWritePermission, tag, true, null, this);
    }

    /**
     * Files the edited medication in memory and saves it to the database only; no server request
     * is made. With updateAction the old copy is first taken out of medications, the map and the
     * split list chosen by its own status. With any other action the new one is just prepended, so
     * an existing entry with the same id stays in the lists while the map points at the new one.
     */
    public final void updateMedication(Medication medication, String action) {
        if(action.equals(AppConstants.updateAction)) {
            if (medicationsById.containsKey(medication.patientMedicationId)) {
                Medication oldMedication = medicationsById.get(medication.patientMedicationId);
                medications.remove(oldMedication);

                // Unlike addMedication, a deleted medication is not dropped here: it counts as
                // inactive, both here and below.
                if (oldMedication.statusText.equals("Active") && !oldMedication.isDeleted) {
                    activeMedications.remove(oldMedication);
                } else {
                    inactiveMedications.remove(oldMedication);
                }
                medicationsById.remove(oldMedication.patientMedicationId);
            }
        }
        medications.add(0, medication);
        medicationsById.put(medication.patientMedicationId, medication);
        if (medication.statusText.equals("Active") && !medication.isDeleted) {
            activeMedications.add(0, medication);
        } else {
            inactiveMedications.add(0, medication);
        }
        ArrayList<Medication> list = new ArrayList<>();
        list.add(medication);
        // Saved alone, with the same action string, under the cache's patientId.
        database.saveMedications(list, patientId, action);
    }

    /**
     * Builds one request for the whole list and sends it; the cache's lists and database are not
     * touched, and the reply goes to the caller's listener.
     */
    public final void saveMedications(ArrayList<Medication> medications, String action,
                                ApiRequests.ResponseListener responseListener) {
        JSONObject jsonObject = new JSONObject();
        JSONArray drugArray = new JSONArray();

        try {
            for (Medication medication : medications) {
                JSONObject obj = new JSONObject();
                obj.put("drugId", medication.drugId);
                obj.put("notes", medication.notes);
                // Optional ids are sent only when set, and a doseId of 0 is left out like a null
                // one.
                if(medication.frequencyId != null) {
                    obj.put("frequencyId", medication.frequencyId);
                }
                if(medication.durationId != null) {
                    obj.put("durationId", medication.durationId);
                }
                if(medication.remarkId != null) {
                    obj.put("remarkId", medication.remarkId);
                }
                if(medication.doseId != null && medication.doseId.longValue() != 0L) {
                    obj.put("doseId", medication.doseId);
                }
                obj.put("isSubstitute", medication.isSubstitute);
                obj.put("frequency", medication.frequencyText);
                obj.put("duration", medication.durationText);
                obj.put("remark", medication.remarkText);
                obj.put("dose", medication.doseText);
                // With the constant written first, a null statusText counts as inactive instead of
                // throwing.
                if("Active".equals(medication.statusText)) {
                    obj.put("isActive", "true");
                } else {
                    obj.put("isActive", "false");
                }
                obj.put("statusId", medication.statusId);
                // Only an update carries patientMedicationId; an add sends no id for the entry.
                if(action.equals(AppConstants.updateAction)) {
                    obj.put("patientMedicationId", medication.patientMedicationId);
                }
                drugArray.put(obj);
            }
            jsonObject.put("patientMedications", drugArray);
            // The body's patientId comes from the cache, not from the medications.
            jsonObject.put("patientId", this.patientId);
            Calendar now = Calendar.getInstance();
            // Unlike the parser in reformatTimestamp, this format uses the default locale, so
            // month names and the AM/PM marker follow the device language; any periods in the
            // result are then removed.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
            String currentTime = dateFormat.format(now.getTime()).replace(".", "");
            jsonObject.put("startDate", currentTime.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.sendAsync(appContext, jsonObject, 1,
                "addOrUpdatePatientMedication", AppConstants.planWritePermission, tag, true, null, responseListener);
    }

    /**
     * Listeners receive the list exactly as passed, including any deleted entries that
     * addMedication left out of the lists.
     */
    public final void addMedications(ArrayList<Medication> medications) {
        for (Medication medication : medications) {
            addMedication(medication);
        }
        for (NoticeListCallback listener : this.listeners) {
            listener.onNoticesLoaded(medications);
        }
    }

    /**
     * Adapter that sends any raw reply from ApiRequestThread to the cache's parser without
     * checking a request name.
     */
    public static final class ResponseForwarder implements ApiRequestThread.ResponseCallback {
        final MedicationCache cache;

        public ResponseForwarder(MedicationCache cache) {
            this.cache = cache;
        }

        @Override
        public final void onResponse(String jsonStr) {
            MedicationCache.handleResponse(cache, jsonStr);
        }
    }
}
