/*
 * Part of the stand-in for the apps' web service (stubs/server): appointments (free slots, booking,
 * cancelling) and a member's care team (add, duplicate, remove).
 */
package com.selsadex.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Platform doctors are the sync table Doctor; their person id is their user_id, their hours
 * UserLocationWorkingHours (weekday 1 = Monday ... 7 = Sunday, times "HH:mm") at UserLocation's
 * locations. A doctor off the platform is a "providers" row of searchType DOCTOR (see PlacesArea;
 * his person id is the providerId); one that a user adds to a care team gets such a row with
 * ownerUserId and isVerified false. Tables: "appointments" (key appoimentId; patientId, personId,
 * doctorId (0 off the platform), doctorPersonId, doctorName, locationId, accountName,
 * appointmentDate, chiefComplaint, isCancelled) and "careTeam" (key personCareTeamId; patientId,
 * isFromSelsadex, doctorId, doctorPersonId). An appointment lasts the setting defaultApptDuration
 * (minutes).
 */
final class AppointmentArea implements Area {
	/** Day periods of the slot tabs: name, first and last minute of the day (exclusive). */
	private static final String[] PERIODS = { "MORN", "AFT", "EVE" };
	private static final int[] PERIOD_FROM = { 0, 12 * 60, 17 * 60 };
	private static final int[] PERIOD_TO = { 12 * 60, 17 * 60, 24 * 60 };

	@Override
	public void register(Routes r) {
		r.auth("getAppointmentListWithTimestamp", c -> Reply.ok(Rows.list(c, "appointments",
				Family.patientId(c, "personId"), "lastTimestamp", "lastTimestamp")));
		r.auth("addAppoimentsFromPerson", AppointmentArea::addAppointment);
		r.auth("cancelAppointment", AppointmentArea::cancelAppointment);
		r.auth("getAvailableTimeSlotForDoctor", AppointmentArea::getAvailableTimeSlots);
		r.auth("getAccountInfoByUserId", AppointmentArea::getAccountInfoByUserId);
		r.auth("getcareTeamWithTimeStamp", AppointmentArea::getCareTeam);
		r.auth("addToCareTeam", AppointmentArea::addToCareTeam);
		r.auth("deleteFromPersonCareTeam", AppointmentArea::deleteFromCareTeam);
	}

	/** Minutes an appointment lasts. */
	private static int duration(Store store) {
		return Integer.parseInt(Master.setting(store, "defaultApptDuration", "15"));
	}

	/**
	 * The platform doctor (a Doctor row) named by doctorId, else by doctorPersonId (= user_id), else
	 * the doctor off the platform (a providers row) named by doctorPersonId; 1400 otherwise.
	 */
	private static JSONObject doctor(Call call) {
		JSONObject d = call.num("doctorId", 0) > 0 ? call.store.get("Doctor", call.str("doctorId"))
				: call.store.first("Doctor", "user_id", call.num("doctorPersonId", 0));
		if (d == null && call.num("doctorId", 0) <= 0) {
			d = call.store.get("providers", call.num("doctorPersonId", 0));
			d = d != null && d.optString("searchType").equals("DOCTOR") ? d : null;
		}
		if (d == null) {
			throw new Fault(Codes.INVALID_DATA, "no doctor " + call.str("doctorId") + "/" + call.str("doctorPersonId"));
		}
		return d;
	}

	/** Whether a doctor() row is a platform doctor's. */
	private static boolean onPlatform(JSONObject doctor) {
		return doctor.has("doctor_id");
	}

	/**
	 * A doctor's working hours on the day of a time, as [from, to) in seconds: at one location when
	 * locationId is not 0, else at the account's locations when accountId is not 0, else at all.
	 */
	private static List<long[]> hours(Store store, long userId, long time, long locationId, long accountId) {
		long day = midnight(time);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day * 1000L);
		int weekday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		List<long[]> out = new ArrayList<long[]>();
		for (JSONObject h : store.find("UserLocationWorkingHours", "user_id", userId)) {
			JSONObject loc = store.get("Location", h.optString("location_id"));
			if (h.optInt("weekday") == weekday && (locationId == 0 || h.optLong("location_id") == locationId)
					&& (accountId == 0 || (loc != null && loc.optLong("account_id") == accountId))) {
				out.add(new long[] { day + minutes(h.optString("from_time")) * 60L, day + minutes(h.optString("to_time")) * 60L });
			}
		}
		return out;
	}

	/** Minutes of "HH:mm[:ss]". */
	private static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0].trim()) * 60 + Integer.parseInt(p[1].trim());
	}

	/** Start times (seconds) of a doctor's booked appointments (not cancelled). */
	private static List<Long> booked(Store store, long doctorId) {
		List<Long> out = new ArrayList<Long>();
		for (JSONObject a : store.find("appointments", "doctorId", doctorId)) {
			if (!a.optBoolean("isCancelled")) {
				out.add(Dates.parse(a.optString("appointmentDate")));
			}
		}
		return out;
	}

	/**
	 * {"doctorId"|"doctorPersonId","locationId","personId","chiefComplaint","appointmentDate"}:
	 * books an appointment of a family member. A platform doctor must work at locationId at that
	 * time and have no other appointment then (1111); the time must not be past. Reply: the new id.
	 */
	static Reply addAppointment(Call call) throws Exception {
		Store store = call.store;
		JSONObject patient = Family.patient(call, call.needNum("personId"));
		JSONObject doctor = doctor(call);
		long time = Dates.parse(Rows.date(call, "appointmentDate"));
		if (time < System.currentTimeMillis() / 1000L) {
			throw new Fault(Codes.INVALID_DATA, "appointment in the past");
		}
		JSONObject row = new JSONObject().put("patientId", patient.optLong("patientId"))
				.put("personId", patient.optLong("personId")).put("appointmentDate", Dates.format(time))
				.put("chiefComplaint", call.str("chiefComplaint")).put("isCancelled", false);
		if (onPlatform(doctor)) {
			long userId = doctor.optLong("user_id");
			long locationId = call.needNum("locationId");
			long end = time + duration(store) * 60L;
			boolean works = false;
			for (long[] h : hours(store, userId, time, locationId, 0)) {
				works |= h[0] <= time && end <= h[1];
			}
			if (!works) {
				throw new Fault(Codes.INVALID_DATA, "doctor " + userId + " does not work at " + locationId + " then");
			}
			for (long t : booked(store, doctor.optLong("doctor_id"))) {
				if (t < end && time < t + duration(store) * 60L) {
					throw new Fault(Codes.RECORD_EXISTS, "slot taken");
				}
			}
			JSONObject loc = store.get("Location", locationId);
			JSONObject account = store.get("Account", loc.optString("account_id"));
			row.put("doctorId", doctor.optLong("doctor_id")).put("doctorPersonId", userId).put("locationId", locationId)
					.put("doctorName", (doctor.optString("fname") + " " + doctor.optString("lname")).trim())
					.put("accountName", account == null ? "" : account.optString("account_name"));
		} else {
			JSONObject account = store.get("Account", doctor.optLong("accountId"));
			row.put("doctorId", 0).put("doctorPersonId", doctor.optLong("providerId"))
					.put("locationId", call.num("locationId", 0)).put("doctorName", doctor.optString("name"))
					.put("accountName", account == null ? "" : account.optString("account_name"));
		}
		store.insert("appointments", "appoimentId", row);
		return Reply.ok(String.valueOf(row.optLong("appoimentId")));
	}

	/** {"appoimentId",...}: cancels an appointment of the caller's; code successwithresponse. */
	static Reply cancelAppointment(Call call) throws Exception {
		JSONObject row = Rows.owned(call, "appointments", "appoimentId");
		row.put("isCancelled", true);
		call.store.put(row);
		return Reply.of(Codes.SUCCESS_WITH_RESPONSE, Rows.saved(row, "appoimentId"));
	}

	/**
	 * {"userId": the doctor's,"dateTime","accountId"?,"dayPeriod": MORN|AFT|EVE}: the free
	 * [{"startTime","endTime"}] of that day and period: working hours less booked appointments and
	 * time already past.
	 */
	static Reply getAvailableTimeSlots(Call call) throws Exception {
		Store store = call.store;
		JSONObject doctor = store.first("Doctor", "user_id", call.needNum("userId"));
		int p = Arrays.asList(PERIODS).indexOf(call.need("dayPeriod"));
		long day = Dates.parse(Rows.date(call, "dateTime"));
		if (doctor == null || p < 0) {
			throw new Fault(Codes.INVALID_DATA, "no doctor or period");
		}
		long dur = duration(store) * 60L;
		long now = System.currentTimeMillis() / 1000L;
		List<Long> busy = booked(store, doctor.optLong("doctor_id"));
		Collections.sort(busy);
		JSONArray out = new JSONArray();
		for (long[] h : hours(store, doctor.optLong("user_id"), day, 0, call.num("accountId", 0))) {
			long start = Math.max(h[0], midnight(day) + PERIOD_FROM[p] * 60L);
			// Time already past is left out in whole appointment lengths, so no slot starts in the past.
			long from = now <= start ? start : start + (now - start + dur - 1) / dur * dur;
			long to = Math.min(h[1], midnight(day) + PERIOD_TO[p] * 60L);
			for (long b : busy) {
				if (b + dur > from && b < to) {
					range(out, from, Math.min(b, to), dur);
					from = Math.max(from, b + dur);
				}
			}
			range(out, from, to, dur);
		}
		return Reply.ok(out);
	}

	/** Midnight (seconds) of the day of a time. */
	private static long midnight(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time * 1000L);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000L;
	}

	/** Adds [from, to) to the slot ranges when it holds one appointment. */
	private static void range(JSONArray out, long from, long to, long dur) throws JSONException {
		if (to - from >= dur) {
			out.put(new JSONObject().put("startTime", Dates.format(from)).put("endTime", Dates.format(to)));
		}
	}

	/** {"userId": a doctor's}: {"accountId": the account of the doctor's first location,"defaultApptDuration"}. */
	static Reply getAccountInfoByUserId(Call call) throws Exception {
		JSONObject ul = call.store.first("UserLocation", "user_id", call.needNum("userId"));
		JSONObject loc = ul == null ? null : call.store.get("Location", ul.optString("location_id"));
		if (loc == null) {
			throw new Fault(Codes.NO_DATA, "no location of user " + call.str("userId"));
		}
		return Reply.ok(new JSONObject().put("accountId", loc.optLong("account_id")).put("defaultApptDuration",
				duration(call.store)));
	}

	/** A care-team row as the app reads it, with the doctor's names, specialisation and photo flag. */
	private static JSONObject member(Store store, JSONObject row) throws JSONException {
		JSONObject o = Rows.out(row, "lastTimestamp");
		long specialization;
		if (row.optBoolean("isFromSelsadex")) {
			JSONObject d = store.get("Doctor", row.optString("doctorId"));
			JSONObject person = store.get("persons", d.optLong("user_id"));
			o.put("userId", d.optLong("user_id")).put("fname", d.optString("fname")).put("lname", d.optString("lname"));
			o.put("hasPhoto", person != null && person.optLong("photoBlobId") != 0);
			specialization = d.optLong("specialization_id");
		} else {
			JSONObject d = store.get("providers", row.optLong("doctorPersonId"));
			o.put("fname", d == null ? "" : d.optString("name")).put("lname", "").put("hasPhoto", false);
			specialization = d == null ? 0 : d.optLong("specializationId");
		}
		JSONObject s = store.get("DoctorSpecialization", specialization);
		o.put("doctorSpecializationId", specialization).put("doctorSpecialization", s == null ? "" : s.optString("specialization"));
		o.remove("patientId");
		return o;
	}

	/** {"personId","lastTimestamp"?}: the member's care team changed after lastTimestamp. */
	static Reply getCareTeam(Call call) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject row : Rows.since(call, "careTeam", "patientId", Family.patientId(call, "personId"), "lastTimestamp")) {
			out.put(member(call.store, row));
		}
		return Reply.ok(out);
	}

	/**
	 * Adds a doctor to a member's care team (personId; the user's own when absent). With "fname": a
	 * new doctor off the platform ({"doctorPersonId","personCareTeamId"}); else the doctor named by
	 * doctorId or doctorPersonId ({"personCareTeamId"}), successwithduplicateentry when already in
	 * the team.
	 */
	static Reply addToCareTeam(Call call) throws Exception {
		Store store = call.store;
		long patientId = Family.patient(call, call.num("personId", call.userId())).optLong("patientId");
		JSONObject row = new JSONObject().put("patientId", patientId);
		if (call.json.has("fname")) {
			long spec = call.num("specializationId", 0);
			if (spec != 0 && store.get("DoctorSpecialization", spec) == null) {
				throw new Fault(Codes.INVALID_DATA, "no specialization " + spec);
			}
			JSONObject d = new JSONObject().put("searchType", "DOCTOR").put("ownerUserId", call.userId())
					.put("name", (call.need("fname") + " " + call.str("lname")).trim()).put("specializationId", spec)
					.put("isVerified", false).put("accountId", 0).put("cellPhone", call.str("cellPhoneNo"))
					.put("email", call.str("email")).put("area", call.str("area")).put("city", call.str("cityName"))
					.put("state", call.str("stateName")).put("latitude", 0).put("longitude", 0);
			store.insert("providers", "providerId", d);
			row.put("isFromSelsadex", false).put("doctorId", 0).put("doctorPersonId", d.optLong("providerId"));
		} else {
			JSONObject d = doctor(call);
			long doctorPersonId = onPlatform(d) ? d.optLong("user_id") : d.optLong("providerId");
			for (JSONObject old : store.find("careTeam", "patientId", patientId)) {
				if (old.optLong("doctorPersonId") == doctorPersonId) {
					return Reply.of(Codes.DUPLICATE_ENTRY, new JSONObject().put("personCareTeamId",
							old.optLong("personCareTeamId")));
				}
			}
			row.put("isFromSelsadex", onPlatform(d)).put("doctorId", d.optLong("doctor_id"))
					.put("doctorPersonId", doctorPersonId);
		}
		store.insert("careTeam", "personCareTeamId", row);
		return Reply.ok(new JSONObject().put("personCareTeamId", row.optLong("personCareTeamId"))
				.put("doctorPersonId", row.optLong("doctorPersonId")));
	}

	/** {"personCareTeamId"}: removes a doctor from a care team of the caller's family. */
	static Reply deleteFromCareTeam(Call call) throws Exception {
		JSONObject row = Rows.owned(call, "careTeam", "personCareTeamId");
		call.store.delete(row);
		return Reply.ok(new JSONObject().put("personCareTeamId", row.optLong("personCareTeamId")));
	}
}
