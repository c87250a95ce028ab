/*
 * Loads a patient's allergies from server responses, saves them to the local database and keeps
 * them in memory as a full list, an active list, an inactive list and an id map. Responses reach
 * parseAllergies either through onSuccess or through ResponseForwarder. parseAllergies builds
 * Allergy objects, saves them, sets loadState and calls applyAllergies, which merges each item
 * through addAllergy and then notifies every registered ItemsCallback. getSuggestions runs a
 * separate drug search and returns sorted results without touching the stored lists. Set patientId
 * before a response is parsed, because each parsed allergy copies it.
 */
package com.selsadex.model;

import android.content.Context;

import com.selsadex.Logger;
import com.selsadex.callback.ItemsCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ApiRequestThread;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.SuggestionSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllergyManager implements SuggestionSource, ApiRequests.ResponseListener {

	public static final String TAG = AllergyManager.class.getSimpleName();

    @Override
    public void onSuccess(String response, String action) {
		// Only the allergy list action is parsed; responses to any other action, including
		// addOrUpdatePatientAllergy, leave the lists as they are.
		if (action.equals("getPatientAllergiesWithTimestamp")) {
			parseAllergies(response);
		} else if (action.equals("addOrUpdatePatientAllergy")) {

		}
    }

	/**
	 * Lets ResponseForwarder feed a raw response into the same parsing path that onSuccess uses.
	 */
	static void handleResponse(AllergyManager manager, String response) {
		manager.parseAllergies(response);
	}

    private void parseAllergies(String response) {
		ArrayList<Allergy> allergies = new ArrayList<>();
		try {
			// The response must be a top-level JSON array. Anything else throws JSONException and
			// the list stays empty, yet loadState is still set and listeners are still notified
			// with that empty list.
			JSONArray object = new JSONArray(response);
			for (int i = 0; i < object.length(); i++) {
				JSONObject resobj = object.getJSONObject(i);
				Allergy allergy = new Allergy();
				allergy.patientId = patientId;
				// drugCode and drugId are both read from the same "drugId" key, and optInt gives 0
				// when the key is missing.
				allergy.drugCode = resobj.optInt("drugId");

				// Every allergy gets the same drgId, looked up from the store by the code "DRG"
				// and parsed as a long.
				allergy.drgId = Long.parseLong(store.getMlovIdByCode("DRG"));
				allergy.accepted = resobj.optBoolean("isAccepted");
				allergy.deleted = resobj.optBoolean("isDeleted");
				allergy.allergyName = resobj.optString("allergyName");
				allergy.reactionName = resobj.optString("reactionName");
				allergy.allergyId = resobj.optLong("patientAllergyId");
				allergy.genericName = resobj.optString("genericName");

				// A missing isActive makes status "Unknown" and activeFlag null. For example,
				// {"isActive":false} gives "Inactive" and false.
				if (!resobj.has("isActive")) {
					allergy.status = "Unknown";
				} else {
					allergy.status = (resobj.optBoolean("isActive")) ?
							"Active" : "Inactive";
				}
				allergy.activeFlag = !resobj.has("isActive") ? null :
						resobj.optBoolean("isActive");
				allergy.drugId = resobj.optInt("drugId");
				allergy.extra1 = null;
				allergy.extra2 = null;
				allergy.version = 0L;
				allergy.lastTimestamp = toIsoTimestamp(resobj.optString("lastTimestamp"));
				Logger.log("TAG", "TIMESTAMP, lastTimestamp while adding from objec" +
						allergy.lastTimestamp);

				allergies.add(allergy);
			}
			// Saving happens only after the whole array has parsed. If any item throws, nothing is
			// saved, but the items parsed before it are still applied below.
			store.saveAllergies(allergies,patientId, AppConstants.addAction);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Runs whether or not parsing succeeded.
		loadState = AllergyLoadState.LOADED;
		applyAllergies(allergies);
	}

	/**
	 * Turns "dd MMM, yyyy hh:mm:ss a" into "yyyy-MM-dd HH:mm:ss", e.g. 02:30:00 PM becomes
	 * 14:30:00. The month name is read as English. Input that fails to parse is returned
	 * unchanged.
	 */
	private static String toIsoTimestamp(String timeStamp) {

		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH);
		try {
			Date date = sdf.parse(timeStamp);
			// The input and output formatters share the default time zone, so the clock time
			// carries over unchanged and only the layout changes.
			timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}
		return timeStamp;
	}

	@Override
    public void onError(com.android.volley.VolleyError jsonObject) {

    }

    /**
     * Removal from the lists is by identity, because Allergy does not override equals, so pass the
     * same object that was added. status must be the same as when the allergy was added, or the
     * wrong split list is searched.
     */
    public void removeAllergy(Allergy allergy) {
        allAllergies.remove(allergy);
        allergiesById.remove(allergy.allergyId);
        if (allergy.status.equals("Active") && !allergy.deleted) {
            activeAllergies.remove(allergy);
        } else {
            inactiveAllergies.remove(allergy);
        }
    }

    /**
     * Searches drugs matching constraint, asking for page 1 with up to AppConstants.twentyValue
     * results. Each hit becomes an Allergy holding drugId, the brand name as allergyName, a
     * sanitized genericName and activeFlag. The context argument is not used; the manager's own
     * context goes to sendSync.
     */
    @Override
    public ArrayList<Allergy> getSuggestions(Context context, String constraint) {

        ArrayList<Allergy> allergies = new ArrayList<>();

        JSONObject allergyRequest = new JSONObject();
        try {
            allergyRequest.put("searchQuery", constraint);
            allergyRequest.put("lastSearchResultNo", 0);
            allergyRequest.put("maxNoOfSearchResult", AppConstants.twentyValue);
            allergyRequest.put("searchAllergy", true);
            allergyRequest.put("pageNo", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String response = ApiRequests.sendSync(this.context,
                allergyRequest, "searchDrugsFromViewForPatientApp",
                AppConstants.defaultText, TAG, com.android.volley.Request.Priority.IMMEDIATE);
        // A null or empty response gives an empty list.
        if (response != null && !response.equals("")) {
            try {
                JSONObject resObj = new JSONObject(response);
                // "doctorFavDrugs" holds the array as a JSON string, which is parsed again here. A
                // parse error keeps the items added before it, unsorted.
                JSONArray data = new JSONArray(resObj.getString("doctorFavDrugs"));
                for (int i = 0; i < data.length(); i++) {
                    JSONObject searchjobj = data.getJSONObject(i);
                    Allergy allergy = new Allergy();
                    allergy.drugId = searchjobj.optInt("drugId");
                    allergy.allergyName = searchjobj.optString("brandName");

					allergy.genericName =
							AppUtils.sanitize(searchjobj.optString("genericName"));
                    // Unlike parseAllergies, a missing isActive becomes false here rather than
                    // null.
                    allergy.activeFlag = (searchjobj.optBoolean("isActive"));
                    allergies.add(allergy);
                }

				// Sorts by genericName with every run of non-alphanumeric characters removed,
				// ignoring case. For example, "Co-Amoxiclav" sorts as "coamoxiclav".
				Collections.sort(allergies, new Comparator<Allergy>() {
					@Override
					public int compare(Allergy lhs, Allergy rhs) {
						return lhs.genericName.replaceAll("[^a-zA-Z0-9]+","").compareToIgnoreCase(rhs.genericName.replaceAll("[^a-zA-Z0-9]+",""));
					}
				});

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return allergies;
    }


    /**
     * Integer values for loadState; parseAllergies only ever sets LOADED.
     */
    public static final class AllergyLoadState {
        public static final int LOADED = 1;
        public static final int REFRESHED = 2;

        protected AllergyLoadState() {}
        private final static int[] VALUES = new int[] {LOADED, REFRESHED};
    }

    public long patientId;
    public String patientKey;
    public Context context;
    private AppPreferences requestController;
    private ApiClient cache;
    public MetropolisDatabase store;
    /**
     * Notified in registration order after each applyAllergies call. Duplicates are kept, so a
     * listener added twice is called twice.
     */
    private ArrayList<ItemsCallback> listeners = new ArrayList<>();

	/**
	 * 0 until the first response is parsed, then AllergyLoadState.LOADED.
	 */
	public int loadState;

    /**
     * addAllergy inserts at index 0, so a batch ends up in the reverse of the server's order,
     * newest-applied first.
     */
    public ArrayList<Allergy> allAllergies = new ArrayList<>();
    public ArrayList<Allergy> activeAllergies = new ArrayList<>();
    public ArrayList<Allergy> inactiveAllergies = new ArrayList<>();
	/**
	 * Keyed by allergyId. A later allergy with the same id replaces the earlier one in every
	 * collection.
	 */
	public LinkedHashMap<Long, Allergy> allergiesById = new LinkedHashMap<>();

    /**
     * Takes the shared preference, database and API client instances for the context, and calls
     * store.getDatabase() up front, before any save.
     */
    public AllergyManager(Context context) {
        this.context = context;
        requestController = AppPreferences.getInstance(this.context);
        store = MetropolisDatabase.getInstance(this.context);
        store.getDatabase();
        cache = ApiClient.getInstance(this.context);
    }

    public void addListener(ItemsCallback listener) {
        listeners.add(listener);

    }

    public void removeListener(ItemsCallback listener) {
        listeners.remove(listener);
    }

    /**
     * Any allergy with the same id is first taken out of all four collections. A deleted allergy
     * is then not re-added, so a deleted copy from the server drops the local one. Others go to
     * the front of allAllergies and of the active list if status is "Active", or the inactive list
     * otherwise, so "Unknown" ends up inactive.
     */
    public void addAllergy(Allergy allergy) {
        if (allergiesById.containsKey(allergy.allergyId)) {
            Allergy prevAllergy = allergiesById.get(allergy.allergyId);

            activeAllergies.remove(prevAllergy);
            inactiveAllergies.remove(prevAllergy);
            allAllergies.remove(prevAllergy);
            allergiesById.remove(prevAllergy.allergyId);
        }
        if (!allergy.deleted) {
            allAllergies.add(0, allergy);
            allergiesById.put(allergy.allergyId, allergy);

            if (allergy.status.equals("Active") && !allergy.deleted) {
                activeAllergies.add(0, allergy);
            } else {
                inactiveAllergies.add(0, allergy);
            }
        }
    }

	/**
	 * Listeners receive the incoming batch, including deleted items, not the merged lists.
	 */
	public void applyAllergies(ArrayList<Allergy> allergies) {
        for (Allergy allergy : allergies) {
            addAllergy(allergy);
        }
        for (ItemsCallback listener : listeners) {
            listener.onItemsLoaded2(allergies);
        }
    }

    /**
     * Passes a raw response string from ApiRequestThread to the manager's parser.
     */
    public static final class ResponseForwarder implements ApiRequestThread.ResponseCallback {

        final AllergyManager manager;

        public ResponseForwarder(AllergyManager manager) {
            this.manager = manager;
        }

        @Override
        public final void onResponse(String result) {
            AllergyManager.handleResponse(manager, result);
        }
    }
}
