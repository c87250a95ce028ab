/*
 * Keeps one patient's radiology records, held as Prescription objects, in memory and in the local
 * database. A server reply reaches parseResponse in one of two ways: through onSuccess under the
 * request name getPatientRadiologyWithTimestamp, or through ResponseForwarder. Each JSON entry
 * becomes a Prescription and takes the reminder flags of its stored copy; the batch is saved in
 * one call and then passed to addLabTests, which files each entry and calls every
 * CompletionCallback. patientId must be set before a reply is parsed. getSuggestions is a separate
 * search call that blocks.
 */
package com.selsadex.model;

import android.content.Context;

import com.selsadex.Logger;
import com.selsadex.callback.CompletionCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ApiRequestThread;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SuggestionSource;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cache of a patient's radiology tests, split by completion status
 */
public class LabTestCache implements SuggestionSource, ApiRequests.ResponseListener {
    /**
     * Passed as the request tag to the search call in getSuggestions.
     */
    public static final String tag = LabTestCache.class.getSimpleName();
    private ApiClient preferences;
    public MetropolisDatabase database;
    /** Load status **/
    public int loadState;

    /** Application Context **/
    public Context appContext;
    public String encounterId;
    public AppPreferences requestController;
    /**
     * Must be set before a reply arrives: parseResponse copies it onto every record and uses it
     * for the getImaging lookup and the saveImaging call.
     */
    public long patientId;
    /**
     * Each listener's onComplete runs once per batch passed to addLabTests, even an empty batch
     * left by a failed parse.
     */
    public ArrayList<CompletionCallback> listeners = new ArrayList<>();

    /**
     * Every filed test, newest first, since addLabTest inserts at index 0.
     */
    private ArrayList<Prescription> allTests = new ArrayList<>();
    /**
     * Non-deleted tests whose status is not COMPL, including those with a null status, appended in
     * arrival order.
     */
    public ArrayList<Prescription> pendingTests = new ArrayList<>();
    public ArrayList<Prescription> completedTests = new ArrayList<>();

    /**
     * Each date list runs opposite to its test list: addLabTest appends the test but inserts its
     * date at index 0, so the date of pendingTests[i] sits at pendingDates[size - 1 - i]. A null
     * onDate still adds a null entry, which keeps the sizes equal.
     */
    public ArrayList<Date> pendingDates = new ArrayList<>();
    public ArrayList<Date> completedDates = new ArrayList<>();

    /**
     * Holds one entry per patientRadiologyId, because addLabTest removes any earlier copy first;
     * removeLabTest uses it to find the stored object.
     */
    public LinkedHashMap<Long, Prescription> testsById = new LinkedHashMap<>();

    public LabTestCache(Context context) {
        appContext = context;
        requestController = AppPreferences.getInstance(appContext);
        database = MetropolisDatabase.getInstance(appContext);
        database.getDatabase();
        preferences = ApiClient.getInstance(appContext);
    }

    /** Lets the response callback reach the private parser. */
    static void handleResponse(LabTestCache cache, String jsonStr) {
        cache.parseResponse(jsonStr);
    }

    /**
     * If the JSON fails part way, the records parsed so far are still filed and listeners still
     * run, but saveImaging is skipped for the whole batch.
     */
    private void parseResponse(final String jsonStr) {
        Logger.log("TAG", "RESPONSE of labtest = " + jsonStr);
        ArrayList<Prescription> list = new ArrayList<>();
        try {
            // The reply must be a top-level JSON array; any other text throws at once and yields
            // an empty batch.
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Prescription radiology = new Prescription();
                radiology.patientId = this.patientId;
                // optLong gives 0 when the key is missing, so an entry without an id is filed
                // under 0.
                radiology.patientRadiologyId = jsonObject.optLong("patientRadiologyId");
                radiology.codeId = jsonObject.optLong("codeId");
                radiology.description = jsonObject.optString("radiologyName");
                radiology.recommendedBy = jsonObject.optString("recommededBy");
                radiology.isDeleted = jsonObject.optBoolean("isDeleted");
                radiology.lastTimestamp = reformatTimestamp(jsonObject.optString("lastTimeStamp"));
                radiology.patientRadiologyStatusId = jsonObject.optLong("radiologyStatusId");
                // status stays null unless the code lookup gives a non-blank value. A code that
                // names no constant also leaves status null.
                if(jsonObject.has("radiologyStatusId")) {
                    // The long id is concatenated into a string key for the code lookup.
                    String strStatus = database.getMlovCode("" + jsonObject.optLong("radiologyStatusId"));
                    if(strStatus != null && !strStatus.trim().equals("")) {
                        try {
                            radiology.status = Prescription.PrescriptionStatus.valueOf(strStatus);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
                radiology.onDate = jsonObject.optString("onDate");
                // Reminder flags come from the stored copy of the same record, so a refresh keeps
                // the user's reminder settings instead of the new object's defaults.
                Prescription existing = database.getImaging(patientId, radiology.patientRadiologyId.longValue());
                if(existing != null) {
                    radiology.canDisplayReminder = existing.canDisplayReminder;
                    radiology.isReminderEnabled = existing.isReminderEnabled;
                }
                list.add(radiology);
            }
            database.saveImaging(list, patientId);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        // Set to LOADED whether or not the JSON parsed.
        loadState = LoadState.LOADED;
        addLabTests(list);
    }

    /**
     * Rewrites "dd MMM, yyyy hh:mm:ss a" as "yyyy-MM-dd HH:mm:ss", so 02:30:00 PM becomes
     * 14:30:00. Input that does not parse, including an empty string, comes back unchanged. Month
     * names and AM/PM are read in English, as the server writes them.
     */
    private static String reformatTimestamp(String inputDate) {
        // A new parser and formatter are created on each call, since SimpleDateFormat is not
        // thread-safe. Both use the default time zone, so the wall-clock time is kept.
        SimpleDateFormat parserSDF = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH);
        Date date = null;
        try {
            date = parserSDF.parse(inputDate);
            SimpleDateFormat formatterSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String outputDate = formatterSDF.format(date);
            inputDate = outputDate;
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (android.net.ParseException e) {
            e.printStackTrace();
        }
        return inputDate;
    }

    @Override
    public final ArrayList<Prescription> getSuggestions(Context context, String query) {
		// Runs synchronously and blocks the calling thread until the reply arrives. A null or
		// empty reply, or JSON that fails before the first entry, gives an empty list.
		ArrayList<Prescription> list = new ArrayList<>();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("searchQuery", query);
            jsonObject.put("pageSize", AppConstants.twentyValue);
            jsonObject.put("pageNo", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String strJsonResponse = ApiRequests.sendSync(appContext, jsonObject,
				                 "searchRadiologyWithoutSpeciality_Lucene", AppConstants.patientAppName, tag,
				                 Request.Priority.IMMEDIATE);
        if(strJsonResponse != null && !strJsonResponse.equals("")) {
			try {
				JSONArray jsonarray = new JSONArray(strJsonResponse);
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject jsonobject = jsonarray.getJSONObject(i);
					// Suggestions carry only codeId and description; all other fields keep their
					// defaults.
					Prescription procedure = new Prescription();
					procedure.codeId = jsonobject.optLong("codeId");
					procedure.description = jsonobject.optString("description");
					list.add(procedure);
				}
			}catch (JSONException e) {
					e.printStackTrace();
			}

		}
        return list;
    }

    @Override
    public final void onSuccess(String jsonStr, String requestName) {
        // Only the radiology fetch is parsed; a delete reply and any other request name are
        // ignored.
        if(requestName.equals("getPatientRadiologyWithTimestamp")) {
            parseResponse(jsonStr);
        } else if(requestName.equals("deletePatientRadiology")) {
            //on delele success
        }
    }


    @Override
    public final void onError(VolleyError error) {

    }

    public static interface LoadState {
        public final static int LOADED = 1, FAILED = 2;
    }

    public final void addLabTests(ArrayList<Prescription> list) {
        for (Prescription prescription : list) {
            addLabTest(prescription);
        }

        Logger.log("TAG", "Pattern, notifying data load");
        for (CompletionCallback listener : this.listeners) {
            listener.onComplete();
        }
    }

    public final void addLabTest(Prescription test) {
        // A deleted test is skipped and leaves the lists as they were.
        if (!test.isDeleted) {
            removeLabTest(test);
            allTests.add(0, test);
            testsById.put(test.patientRadiologyId, test);

            Date date = null;
            if (test.onDate != null) {
                date = AppUtils.parseDate(test.onDate, "dd MMM, yyyy hh:mm:ss a");
            }

            // Only COMPL counts as completed; any other status, or a null one, goes to pending.
            if (test.status == Prescription.PrescriptionStatus.COMPL) {
                completedTests.add(test);
                completedDates.add(0, date);
            } else {
                pendingTests.add(test);
                pendingDates.add(0, date);
            }
        }
    }
    /** Remove a test from the lists */
    public final void removeLabTest(Prescription test) {
        // Looks up the stored object by id rather than using the argument, so a fresh object with
        // the same id removes the old one.
        if(testsById.containsKey(test.patientRadiologyId)) {
            Prescription oldLabTest = testsById.get(test.patientRadiologyId);
            allTests.remove(oldLabTest);
            testsById.remove(oldLabTest.patientRadiologyId);

            // Positions are read before removal, since removing shifts later entries. Example:
            // pendingTests [A, B, C] has dates [dC, dB, dA]; removing B gives index 1, so the date
            // removed is at 3 - 1 - 1 = 1, which is dB.
            int completedIndex = completedTests.indexOf(oldLabTest);
            int pendingIndex = pendingTests.indexOf(oldLabTest);
            completedTests.remove(oldLabTest);
            pendingTests.remove(oldLabTest);

            // Dates are kept in reverse order of their tests, so the test's own date is removed
            // by position from the list it was in.
            Date oldLabTestDate = AppUtils.parseDate(oldLabTest.onDate, "dd MMM, yyyy hh:mm:ss a");
            if (completedIndex >= 0) {
                completedDates.remove(completedDates.size() - 1 - completedIndex);
            }
            if (pendingIndex >= 0) {
                pendingDates.remove(pendingDates.size() - 1 - pendingIndex);
            }

        }
    }




    /**
     * Adapter that sends any raw reply from ApiRequestThread to the cache's parser without
     * checking a request name.
     */
    public static final class ResponseForwarder implements ApiRequestThread.ResponseCallback {
        final LabTestCache cache;

        public ResponseForwarder(LabTestCache cache) {
            this.cache = cache;
        }

        @Override
        public final void onResponse(String jsonStr) {
            LabTestCache.handleResponse(cache, jsonStr);
        }
    }

}
