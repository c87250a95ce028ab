/*
 * Loads a patient's appointments from server JSON, fills in the fields that exist only in the
 * locally stored copy, saves them, and keeps them in memory as a full list, an id map, and
 * upcoming and past lists. Responses arrive through onSuccess or ResponseForwarder and go to
 * parseAppointments, which sets loadState and calls applyAppointments. applyAppointments merges
 * each appointment through addAppointment, which picks past or upcoming by comparing its date with
 * the current time, and then calls every VoidCallback with no data. Set patientId before parsing,
 * since each appointment copies it as personId.
 */
package com.selsadex.model;

import android.content.Context;

import com.selsadex.Logger;
import com.selsadex.callback.VoidCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.ApiRequestThread;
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

public class AppointmentManager implements ApiRequests.ResponseListener {

	
	
	public static final String TAG = AppointmentManager.class.getSimpleName();
	@Override
	public void onSuccess(String response, String action) {
		// The action is not checked, so any successful response is parsed as an appointment array.
		parseAppointments(response);
	}

	static void handleResponse(AppointmentManager manager, String response) {
		manager.parseAppointments(response);
	}

	private void parseAppointments(String response) {
		ArrayList<Appointment> appointments = new ArrayList<>();
		try {
			JSONArray object = new JSONArray(response);
			for (int i = 0; i < object.length(); i++) {
				JSONObject resobj = object.getJSONObject(i);
				Appointment appointment = new Appointment();
				appointment.personId = patientId;
				appointment.appointmentId = resobj.optLong("appoimentId");
				appointment.doctorId = resobj.optLong("doctorId");
				appointment.doctorPersonId = resobj.optString("doctorPersonId");
				String doctorName = resobj.optString("doctorName");
				// The check is case-sensitive and matches "Dr" anywhere in the name. For example,
				// "Ana Rao" becomes "Dr Ana Rao", while "Dr. Rao" is kept as it is.
				if (doctorName != null && !doctorName.contains("Dr")) {
					doctorName = "Dr " + doctorName;
				}
				appointment.doctorName = doctorName;
				long locationId = resobj.optLong("locationId");
				String accountName = resobj.optString("accountName");
				appointment.locationId = locationId;
				appointment.accountName = accountName;
				// appointment.accountName was already set above, so this default affects only the
				// label.
				if (accountName == null) {
					accountName = "";
				}
				// The label is the account name plus the locally known location name. For example,
				// "City Clinic" and "Main Road" give "City Clinic Main Road"; with no local name,
				// the label is the account name alone.
				String locationName = store.getLocationName(locationId);
				if (locationName != null) {
					accountName = accountName + " " + locationName;
				}
				appointment.locationLabel = accountName;
				appointment.appointmentDate = toIsoTimestamp(resobj.optString("appointmentDate"));
				appointment.chiefComplaint = resobj.optString("chiefComplaint");
				appointment.isCancelled = resobj.optBoolean("isCancelled");
				appointment.lastTimestamp = toIsoTimestamp(resobj.optString("lastTimestamp"));
				if(resobj.has("isDeleted")) {
					appointment.isDeleted=resobj.optBoolean("isDeleted");
				} else {
					appointment.isDeleted=false;
				}

				// Keep the values that exist only in the locally stored copy.
				Appointment existingAppointment = store.getAppointment(appointment.personId, appointment.appointmentId);
				appointment.clinicAddress = existingAppointment.clinicAddress;
				appointment.isReminderEnabled = existingAppointment.isReminderEnabled;
				appointment.canDisplayReminder = existingAppointment.canDisplayReminder;
				appointments.add(appointment);
			}
			// Runs only if every item parsed. On a JSONException the items read so far are still
			// applied below but not saved.
			store.saveAppointments(appointments,patientId, AppConstants.addAction);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set even when parsing failed part-way.
		loadState = AppointmentLoadState.LOADED;
		applyAppointments(appointments);
	}

	/**
	 * Converts a server time with a 12-hour clock and English month names into yyyy-MM-dd
	 * HH:mm:ss. On failure the input is returned as it is, which later makes addAppointment's date
	 * parse fail.
	 */
	private static String toIsoTimestamp(String timeStamp) {

		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a", Locale.ENGLISH);
		try {
			Date date = sdf.parse(timeStamp);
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
	 * Integer values for loadState; parseAppointments only sets LOADED.
	 */
	public static final class AppointmentLoadState {
		public static final int LOADED = 1;
		public static final int REFRESHED = 2;

		protected AppointmentLoadState() {}
		private final static int[] VALUES = new int[] {LOADED, REFRESHED};
	}

	public long patientId;
	public String patientKey;
	public Context context;
	public AppPreferences requestController;
	private ApiClient cache;
	public MetropolisDatabase store;
	/**
	 * Called with no arguments after each batch, so listeners read the data from the lists below.
	 */
	public ArrayList<VoidCallback> listeners = new ArrayList<>();
	public int loadState;

	/**
	 * Filled newest-applied first, because addAppointment inserts at index 0.
	 */
	public ArrayList<Appointment> allAppointments = new ArrayList<>();
	public ArrayList<Appointment> upcomingAppointments = new ArrayList<>();
	public ArrayList<Appointment> pastAppointments = new ArrayList<>();
	/**
	 * Keyed by appointmentId; a repeated id replaces the earlier appointment everywhere.
	 */
	public LinkedHashMap<Long, Appointment> appointmentsById = new LinkedHashMap<>();

	public AppointmentManager(Context context) {
		this.context = context;
		requestController = AppPreferences.getInstance(this.context);
		store = MetropolisDatabase.getInstance(this.context);
		store.getDatabase();
		cache = ApiClient.getInstance(this.context);
	}

	/**
	 * An appointment with the same id is first removed from all four collections, so a deleted
	 * copy from the server drops the local one. A non-deleted appointment then goes to the front
	 * of allAppointments and into exactly one of the past or upcoming lists, as long as its date
	 * parses.
	 */
	public void addAppointment(Appointment appointment) {
		if (appointmentsById.containsKey(appointment.appointmentId)) {
			Appointment prevAppointment = appointmentsById.get(appointment.appointmentId);
			allAppointments.remove(prevAppointment);
			appointmentsById.remove(prevAppointment.appointmentId);
			upcomingAppointments.remove(prevAppointment);
			pastAppointments.remove(prevAppointment);
		}
		if (!appointment.isDeleted) {
			allAppointments.add(0, appointment);
			appointmentsById.put(appointment.appointmentId, appointment);

			// The current time is formatted in the 12-hour pattern and parsed back, which drops
			// milliseconds. The result is compared with appointmentDate read as yyyy-MM-dd
			// HH:mm:ss.
			SimpleDateFormat format = new SimpleDateFormat("dd MMM, yyyy hh:mm:ss a");
			SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateStr = format.format(new Date());
			try {
				Date date1 = format.parse(dateStr);
				Date date2 = targetFormat.parse(appointment.appointmentDate);

				// Only appointments strictly before now count as past and get past = true. One at
				// the current second counts as upcoming, and upcoming ones keep whatever past
				// value they had.
				if (date1.after(date2)) {
					appointment.past = true;
					pastAppointments.add(0, appointment);
				} else {
					upcomingAppointments.add(0, appointment);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Merges the batch first, then notifies, so listeners always see the updated lists.
	 */
	public void applyAppointments(ArrayList<Appointment> appointments) {
		for (Appointment appointment : appointments) {
			addAppointment(appointment);
		}
		Logger.log("TAG", "Pattern, notifying data load");
		for (VoidCallback listener : listeners) {
			listener.onDataLoaded();
		}
	}

	/**
	 * Passes a raw response string from ApiRequestThread to the manager's parser.
	 */
	public static final class ResponseForwarder implements ApiRequestThread.ResponseCallback {
		final AppointmentManager manager;

		public ResponseForwarder(AppointmentManager manager) {
			this.manager = manager;
		}

		@Override
		public final void onResponse(String s) {
			AppointmentManager.handleResponse(manager, s);
		}
	}

}
