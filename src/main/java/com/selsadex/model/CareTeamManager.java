/*
 * Keeps one person's care team in memory, fills it from server responses and from add requests,
 * and tells registered LifecycleCallback listeners when it changes. For the
 * "getcareTeamWithTimeStamp" response, onSuccess parses a JSON array into CareTeamMember objects,
 * saves them through dbHelper, and hands them to notifyLoaded. notifyLoaded merges them into
 * careTeam and careTeamById through addOrReplace and then calls onCareTeamLoaded. addToCareTeam
 * posts a request, and its success handler merges and saves a single member, then calls
 * onCareTeamChanged. Set personId before loading or adding, because it is copied into every member
 * and into the request.
 */
package com.selsadex.model;

import com.selsadex.R;
import android.content.Context;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.LifecycleCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CareTeamManager implements ApiRequests.ResponseListener {
	public static final String TAG = CareTeamManager.class.getSimpleName();
	/**
	 * Codes stored in responseStatus; the load path sets STATUS_SUCCESS.
	 */
	public static final class ResultCode {
		public static final int STATUS_SUCCESS = 1;
		public static final int STATUS_FAILURE = 2;
		private static final int[] STATUS_VALUES = { STATUS_SUCCESS, STATUS_FAILURE };
	}
	/**
	 * Listeners are called in registration order; addListener keeps entries distinct.
	 */
	ArrayList<LifecycleCallback> listeners;
	public Context context;
	public MetropolisDatabase dbHelper;
	public int responseStatus;
	/**
	 * Holds the same member objects as careTeam, keyed by personCareTeamId; a deleted member is in
	 * neither collection.
	 */
	public LinkedHashMap<Long, CareTeamMember> careTeamById;
	/**
	 * Kept in insertion order; a replaced member moves to the end (see addOrReplace).
	 */
	public ArrayList<CareTeamMember> careTeam;
	/**
	 * Zero until a caller sets it; copied into each parsed member and sent with addToCareTeam.
	 */
	public long personId;
	private AppPreferences sessionStore;
	private ApiClient repository;
	
	/**
	 * The context must be a CoreSystemContext for addToCareTeam's success handler, which casts it.
	 * The database is requested once here, before any save.
	 */
	public CareTeamManager(Context context) {
		super();
		this.context = context;
		listeners = new ArrayList<LifecycleCallback>();
		careTeam = new ArrayList<CareTeamMember>();
		careTeamById = new LinkedHashMap<Long, CareTeamMember>();
		sessionStore = AppPreferences.getInstance(this.context);
		dbHelper = MetropolisDatabase.getInstance(this.context);
		dbHelper.getDatabase();
		repository = ApiClient.getInstance(this.context);
	}
	
	
	/**
	 * Indexes careTeam directly, so an index outside 0 to size minus 1 throws
	 * IndexOutOfBoundsException.
	 */
	public final CareTeamMember getMember(int index) {
		return careTeam.get(index);
	}
	
	/** A listener already registered is not added again, so it is notified once. */
	public final void addListener(LifecycleCallback listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public final void removeListener(LifecycleCallback listener) {
		listeners.remove(listener);
	}
	
	/**
	 * The member must be non-null. The list removes it by equals and the map by its
	 * personCareTeamId, which keeps the two collections in step.
	 */
	public final void removeMember(CareTeamMember member) {
		careTeam.remove(member);
		careTeamById.remove(member.personCareTeamId);
	}
	
	/**
	 * Parses the English 12-hour pattern and rewrites it in the 24-hour "yyyy-MM-dd HH:mm:ss"
	 * pattern; for example an hour of 02 with PM becomes 14. If the text does not parse, the input
	 * is returned unchanged.
	 */
	private static String reformatDate(String dateString) {
    	SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH);
    	try {
			Date myDate = sdf.parse(dateString);
			dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(myDate);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}
    	return dateString;
    }
	
	/**
	 * Load errors change neither responseStatus nor any listener.
	 */
	@Override
	public void onError(com.android.volley.VolleyError error) {
		
	}
	
	/**
	 * Only the "getcareTeamWithTimeStamp" tag does any work; a null tag and the delete tag do
	 * nothing.
	 */
	@Override
	public void onSuccess(String response, String requestTag) {
		if(requestTag != null) {
			if(requestTag.equals("getcareTeamWithTimeStamp")) {
				Logger.log("TAG", "RESPONSE of labtest = " + response);
				JSONArray jsonCareTeam;
				JSONObject jsonMember;
				CareTeamMember member;
				ArrayList<CareTeamMember> members;
				members = new ArrayList<CareTeamMember>();
				// A JSONException stops the loop and skips the save. Members parsed before the bad
				// element are still merged and reported.
				try {
					jsonCareTeam = new JSONArray(response);
					String specialization;
					if(jsonCareTeam.length() > 0) {
						for(int i = 0; i < jsonCareTeam.length(); i++) {
							jsonMember = jsonCareTeam.getJSONObject(i);
							member = new CareTeamMember();
							member.isFromSelsadex = jsonMember.getBoolean("isFromSelsadex");
							// doctorId and userId are read only for members from the app; other
							// members keep their defaults.
							if(member.isFromSelsadex) {
								member.doctorId = jsonMember.getLong("doctorId");
								member.userId = jsonMember.getLong("userId");
							}
							member.personId = personId;
							// These keys are required: a missing one throws and ends parsing. The
							// keys checked with has below are optional.
							specialization = jsonMember.get("doctorSpecialization").toString();
							member.doctorSpecializationId = jsonMember.getLong("doctorSpecializationId");
							member.doctorPersonId = jsonMember.getLong("doctorPersonId");
							member.specialization = specialization;
							member.isDeleted = jsonMember.getBoolean("isDeleted");
							member.personCareTeamId = jsonMember.getLong("personCareTeamId");
							if(jsonMember.has("hasPhoto")) {
								member.hasPhoto = jsonMember.getBoolean("hasPhoto");
							}
							if(jsonMember.has("fname")) {
								member.firstName = jsonMember.get("fname").toString();
							}
							if(jsonMember.has("lname")) {
								member.lastName = jsonMember.get("lname").toString();
							}
							member.lastTimestamp = reformatDate(jsonMember.getString("lastTimestamp"));
							members.add(member);
						}
						// Deleted members are saved here as well, although addOrReplace keeps them
						// out of memory. An empty array saves nothing, but listeners are still
						// notified.
						dbHelper.saveCareTeam(members);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Set to success even when parsing threw.
				responseStatus = ResultCode.STATUS_SUCCESS;
				notifyLoaded(members);
			} else if(requestTag.equals("deleteFromPersonCareTeam")) {
				
			}
		}
	}
	
	/**
	 * Sends personId and isFromApp, sends doctorId when it is non-zero and doctorPersonId only
	 * when it is positive. On success no new member is created. The context's careTeamHolder
	 * receives the ids and the personCareTeamId from the response, userId is reset to 0, and that
	 * shared instance is merged, saved alone and reported through onCareTeamChanged. Its existing
	 * isDeleted value decides whether addOrReplace keeps it.
	 */
	public final void addToCareTeam(final long doctorId, final long doctorPersonId, final boolean isFromApp) {
		
		JSONObject jsonData;
		jsonData = new JSONObject();
		
		try {
			if(doctorId != 0) {
				jsonData.put("doctorId", doctorId);
			}
			
			if(doctorPersonId > 0) {
				jsonData.put("doctorPersonId", doctorPersonId);
			}
			
			jsonData.put("isFromSelsadex", isFromApp);
			jsonData.put("personId", personId);
			
			ApiRequests.sendAsync(context, jsonData, 1, 
					"addToCareTeam", AppConstants.patientAppName,
					TAG, true, com.android.volley.Request.Priority.IMMEDIATE, new ApiRequests.ResponseListener() {
				
				@Override
				public void onSuccess(String response, String requestTag) {
					try {
						JSONObject jsonResponse;
						jsonResponse = new JSONObject(response);
						CareTeamMember member = ((CoreSystemContext)context).careTeamHolder;
						member.personId = personId;
						member.doctorId = doctorId;
						member.userId = 0;
						member.doctorPersonId = doctorPersonId;
						member.isFromSelsadex = isFromApp;
						member.personCareTeamId = jsonResponse.getLong("personCareTeamId");
						addOrReplace(member);
						ArrayList<CareTeamMember> careTeam;
						careTeam = new ArrayList<CareTeamMember>();
						careTeam.add(member);
						dbHelper.saveCareTeam(careTeam);
						notifyDoctorAdded();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onError(com.android.volley.VolleyError error) {
					// Only an error whose message equals the successwithduplicateentry string
					// resource is reported, through onDoctorAlreadyAdded. Every other failure
					// reaches no listener.
					if(context.getString(R.string.successwithduplicateentry).equals(error.getMessage())) {
						notifyDoctorAlreadyAdded();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Listeners are called even for an empty list. A listener must not add or remove listeners
	 * inside the callback, because the for-each over the ArrayList would throw
	 * ConcurrentModificationException.
	 */
	public final void notifyLoaded(ArrayList<CareTeamMember> members) {
		for(CareTeamMember member: members) {
			addOrReplace(member);
		}
		Logger.log("TAG", "Pattern, notifying data load");
		for(LifecycleCallback listener: listeners) {
			listener.onCareTeamLoaded();
		}
	}
	
	private void notifyDoctorAdded() {
		Logger.log("TAG", "Pattern, notifying doctor added");
		for(LifecycleCallback listener: listeners) {
			listener.onCareTeamChanged();
		}
	}
	
	private void notifyDoctorAlreadyAdded() {
		Logger.log("TAG", "Pattern, notifying doctor already added");
		for(LifecycleCallback listener: listeners) {
			listener.onDoctorAlreadyAdded();
		}
	}
	
	/**
	 * Any old entry with the same personCareTeamId is removed first, and the new member is added
	 * only if it is not deleted. Example: with the list [7, 9], a new non-deleted 7 gives [9, 7];
	 * a deleted 7 gives [9], and 7 is no longer in the map.
	 */
	public final void addOrReplace(CareTeamMember member) {
		if(careTeamById.containsKey(member.personCareTeamId)) {
			removeMember(careTeamById.get(member.personCareTeamId));
		}
		if(!member.isDeleted) {
			careTeam.add(member);
			careTeamById.put(member.personCareTeamId, member);
		}
	}
}
