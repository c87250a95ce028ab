/*
 * Part of the stand-in for the apps' web service (stubs/server): a patient's vitals, medications
 * (with the drug search), allergies, problems (with the code search) and visit history, and the
 * prescriptions of a hospital encounter.
 */
package com.selsadex.stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalogues (seeded): "drugs" (key drugId; brandName, genericName, form, strengthValue,
 * strengthUnit, isBanned, allergyOnly for allergens that are no drug) and "diagnosisCodes" (key
 * codeId; code, shortName = the problem's name, description); vitals use the sync tables PHRVital and PHRVitalRange. Patient
 * tables (all with patientId): "patientVitals" (key patientVitalId; vitalId, vitalCode, vitalValue,
 * updatedDate, isAbnormal, comment, groupId), "patientMedications" (key patientMedicationId; drugId,
 * frequencyId, durationId, remarkId, doseId, dose, frequency, duration, remark, notes,
 * isSubstitute, statusId = Mlov of Status, startDate), "patientAllergies" (key patientAllergyId;
 * drugId, allergyName, genericName, allergyTypeId, reactionName, isActive, isAccepted),
 * "patientDiagnoses" (key patientDiagnosisId; codeId, description, shortName, diagnosedOn,
 * statusId, isReportedByPatient) and "visitHistory" (key visitHistoryId; name, accountName,
 * specialtyName, encounterTypeId, onDate, chiefComplaint).
 */
final class RecordsArea implements Area {

	@Override
	public void register(Routes r) {
		r.auth("getPatientVitalForPatientAppWithTimeStamp", c -> list(c, "patientVitals", "lastTimestamp"));
		r.auth("addOrUpdateVitalsForPatientApp", RecordsArea::addOrUpdateVitals);
		r.auth("getPatientMedicationWithTimestamp", RecordsArea::getMedications);
		r.auth("addOrUpdatePatientMedication", RecordsArea::addOrUpdatePatientMedication);
		r.auth("deletePatientMedication", c -> delete(c, "patientMedications", "patientMedicationId"));
		r.open("searchDrugsFromViewForPatientApp", RecordsArea::searchDrugs);
		r.open("getPatientMedicationForEncounter", c -> Reply.ok(encounterRecords(c, "patientMedications")));
		r.auth("getPatientAllergiesWithTimestamp", c -> list(c, "patientAllergies", "lastTimestamp"));
		r.auth("addOrUpdatePatientAllergy", RecordsArea::addOrUpdatePatientAllergy);
		r.auth("getPatientDiagnosisWithTimestamp", c -> list(c, "patientDiagnoses", "lastTimestamp"));
		r.auth("addOrUpdatePatientDiagnosis", RecordsArea::addOrUpdatePatientDiagnosis);
		r.auth("deletePatientDiagnosis", c -> delete(c, "patientDiagnoses", "patientDiagnosisId"));
		r.open("searchCodesForPatientApp", RecordsArea::searchCodes);
		r.auth("addOrUpdateVisitHistoryForPatient", RecordsArea::addOrUpdateVisitHistory);
		r.auth("getVisitHistoryForPatient", c -> list(c, "visitHistory", "lastTimestamp"));
	}

	/** {"patientId","lastTimestamp"?}: the patient's rows of a table changed after lastTimestamp. */
	private static Reply list(Call call, String table, String tsName) throws JSONException {
		return Reply.ok(Rows.list(call, table, Family.patientId(call, "patientId"), "lastTimestamp", tsName));
	}

	/** {key}: deletes a row of the caller's. */
	private static Reply delete(Call call, String table, String key) throws JSONException {
		JSONObject row = Rows.owned(call, table, key);
		call.store.delete(row);
		return Reply.ok(new JSONObject().put(key, row.opt(key)));
	}

	/**
	 * {"onDate","patientId","patientVitals":[{"vitalValue","vitalId"}],"groupId","groupComment"}:
	 * one reading per entry (vitalId from PHRVital), abnormal when outside the PHRVitalRange for the
	 * member's age and gender. {"patientVitals":[{"vitalId","patientVitalId"}]}.
	 */
	static Reply addOrUpdateVitals(Call call) throws Exception {
		Store store = call.store;
		JSONObject patient = Family.patient(call, call.needNum("patientId"));
		JSONObject person = store.get("persons", patient.optLong("personId"));
		String onDate = Rows.date(call, "onDate");
		long born = Dates.parse(person.optString("dateOfBirth"));
		long age = born < 0 ? -1 : (Dates.parse(onDate) - born) / (365L * 24 * 3600);
		JSONArray in = call.json.getJSONArray("patientVitals");
		JSONObject[] rows = new JSONObject[in.length()];
		for (int i = 0; i < in.length(); i++) {
			JSONObject v = in.getJSONObject(i);
			JSONObject vital = store.get("PHRVital", v.optString("vitalId"));
			double value = v.optDouble("vitalValue");
			if (vital == null || Double.isNaN(value)) {
				throw new Fault(Codes.INVALID_DATA, "unknown vital or no value: " + v);
			}
			boolean abnormal = false;
			for (JSONObject range : store.find("PHRVitalRange", "vital_id", vital.optLong("vital_id"))) {
				long gender = range.optLong("gender_id");
				if ((gender == 0 || gender == person.optLong("genderId"))
						&& (age < 0 || (age >= range.optLong("from_age") && age <= range.optLong("to_age")))) {
					abnormal = value < range.optDouble("from_value") || value > range.optDouble("to_value");
				}
			}
			rows[i] = new JSONObject().put("patientId", patient.optLong("patientId"))
					.put("vitalId", vital.optLong("vital_id")).put("vitalCode", vital.optString("vital_code"))
					.put("vitalValue", value).put("updatedDate", onDate).put("isAbnormal", abnormal)
					.put("comment", call.str("groupComment")).put("groupId", call.num("groupId", 0));
		}
		JSONArray out = new JSONArray();
		for (JSONObject row : rows) {
			store.insert("patientVitals", "patientVitalId", row);
			out.put(new JSONObject().put("vitalId", row.optLong("vitalId")).put("patientVitalId",
					row.optLong("patientVitalId")));
		}
		return Reply.ok(new JSONObject().put("patientVitals", out));
	}

	/** A row with the names, form and strength of its drugId added (when it names a drug). */
	static JSONObject withDrug(Store store, JSONObject o) throws JSONException {
		JSONObject drug = o.has("drugId") ? store.get("drugs", o.optString("drugId")) : null;
		if (drug != null) {
			o.put("brandName", drug.optString("brandName"));
			o.put("genericName", drug.optString("genericName"));
			o.put("form", drug.optString("form"));
			o.put("strength", (drug.optString("strengthValue") + " " + drug.optString("strengthUnit")).trim());
			o.put("strengthValue", drug.optString("strengthValue"));
			o.put("isMimsDrug", false);
		}
		return o;
	}

	/** {"patientId","lastTimestamp"?}: the patient's medications, with their drugs' names. */
	static Reply getMedications(Call call) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject row : Rows.since(call, "patientMedications", "patientId", Family.patientId(call, "patientId"),
				"lastTimestamp")) {
			out.put(withDrug(call.store, Rows.out(row, "lastTimestamp")));
		}
		return Reply.ok(out);
	}

	/**
	 * {"patientMedications":[{"drugId","patientMedicationId"? (update),"frequencyId"?,...,
	 * "statusId"?,"isActive"}],"patientId","startDate"}: saves each after checking all (drug from
	 * the catalogue; statusId of Status, else Active/Inactive by isActive). The reply is itself an
	 * envelope "added" around {"patientMedications":[{"patientMedicationId"}...]} in request order.
	 */
	static Reply addOrUpdatePatientMedication(Call call) throws Exception {
		Store store = call.store;
		long patientId = Family.patientId(call, "patientId");
		String start = call.str("startDate").length() > 0 ? Rows.date(call, "startDate") : Dates.format(store.now());
		JSONArray in = call.json.getJSONArray("patientMedications");
		JSONObject[] rows = new JSONObject[in.length()];
		for (int i = 0; i < in.length(); i++) {
			Call one = Rows.sub(call, in.getJSONObject(i));
			JSONObject drug = Rows.code(one, "drugs", "drugId");
			JSONObject row = one.num("patientMedicationId", 0) != 0 ? Rows.edit(one, "patientMedications",
					"patientMedicationId", patientId) : new JSONObject().put("patientId", patientId).put("startDate", start);
			row.put("drugId", drug.optLong("drugId"));
			for (String k : new String[] { "frequencyId", "durationId", "remarkId", "doseId" }) {
				row.put(k, one.num(k, 0) != 0 ? one.num(k, 0) : null);
			}
			for (String k : new String[] { "dose", "frequency", "duration", "remark", "notes" }) {
				row.put(k, one.str(k));
			}
			row.put("isSubstitute", one.flag("isSubstitute"));
			row.put("statusId", one.num("statusId", 0) != 0 ? Rows.mlov(one, "statusId", "Status", null)
					: Master.mlovId(store, "Status", one.str("isActive").equals("false") ? "INACT" : "ACT"));
			rows[i] = row;
		}
		JSONArray ids = new JSONArray();
		for (JSONObject row : rows) {
			store.insert("patientMedications", "patientMedicationId", row);
			ids.put(new JSONObject().put("patientMedicationId", row.optLong("patientMedicationId")));
		}
		JSONObject inner = new JSONObject().put("patientMedications", ids);
		return Reply.of(Codes.ADDED, new JSONObject().put("msgToClient", Codes.ADDED).put("reply", inner.toString())
				.put("patientMedications", ids));
	}

	/**
	 * {"searchQuery","lastSearchResultNo","maxNoOfSearchResult","searchAllergy"?}: {"doctorFavDrugs":
	 * drugs whose brand or generic name contains the query; allergens that are no drug only with
	 * searchAllergy}.
	 */
	static Reply searchDrugs(Call call) throws Exception {
		boolean allergy = call.flag("searchAllergy");
		JSONArray out = new JSONArray();
		for (JSONObject d : Rows.search(call, "drugs", x -> allergy || !x.optBoolean("allergyOnly"), "brandName",
				"genericName")) {
			JSONObject o = Store.wire(d);
			o.remove("allergyOnly");
			o.put("isFavorite", false);
			o.put("isActive", true);
			o.put("statusId", Master.mlovId(call.store, "Status", "ACT"));
			out.put(o);
		}
		return Reply.ok(new JSONObject().put("doctorFavDrugs", out));
	}

	/**
	 * {"encounterId"?,"patientId"}: the rows of a table (patientLabtests, patientMedications) that a
	 * hospital encounter prescribed (hospitalRecords), with the encounter's doctor as fname/lname and
	 * doctorFirstName/doctorLastName. Without encounterId: those of every encounter of the hospital
	 * patients linked (externalMrns) to patientId. Sent without a session.
	 */
	static JSONArray encounterRecords(Call call, String table) throws JSONException {
		Store store = call.store;
		JSONArray out = new JSONArray();
		String encounterId = call.str("encounterId");
		if (encounterId.length() > 0 && store.get("hospitalEncounters", encounterId) == null) {
			throw new Fault(Codes.NO_DATA, "no encounter " + encounterId);
		}
		List<JSONObject> linked = store.find("externalMrns", "patientId", call.num("patientId", 0));
		for (JSONObject rec : store.find("hospitalRecords", "table", table)) {
			boolean match = encounterId.equals(rec.optString("encounterId"));
			for (JSONObject m : linked) {
				match |= encounterId.length() == 0
						&& m.optString("hospitalPatientId").equals(rec.optString("hospitalPatientId"));
			}
			if (match) {
				JSONObject o = new JSONObject(rec.getJSONObject("row").toString());
				JSONObject enc = store.get("hospitalEncounters", rec.optString("encounterId"));
				String fname = enc == null ? "" : enc.optString("doctorFname");
				String lname = enc == null ? "" : enc.optString("doctorLname");
				o.put("fname", fname).put("lname", lname).put("doctorFirstName", fname).put("doctorLastName", lname);
				o.put("isDeleted", false).put("lastTimestamp", Dates.format(Store.ts(rec)));
				out.put(withDrug(store, o));
			}
		}
		return out;
	}

	/**
	 * {"patientId","patientAllergies":[{"patientAllergyId"?,"isAdded"|"isUpdated"|"isDeleted",
	 * "drugId","allergyName","allergyTypeId","reactionName","isActive"}]}: adds (drug from the
	 * catalogue, 1111 when the patient already has it), updates or deletes each, after checking all.
	 * The ids in request order.
	 */
	static Reply addOrUpdatePatientAllergy(Call call) throws Exception {
		Store store = call.store;
		long patientId = Family.patientId(call, "patientId");
		JSONArray in = call.json.getJSONArray("patientAllergies");
		JSONObject[] rows = new JSONObject[in.length()];
		for (int i = 0; i < in.length(); i++) {
			Call one = Rows.sub(call, in.getJSONObject(i));
			boolean add = one.flag("isAdded") || (!one.flag("isUpdated") && !one.flag("isDeleted"));
			JSONObject row = add ? new JSONObject().put("patientId", patientId).put("isAccepted", true)
					: Rows.edit(one, "patientAllergies", "patientAllergyId", patientId);
			if (one.flag("isDeleted")) {
				row.put("_deleted", true);
			} else {
				JSONObject drug = Rows.code(one, "drugs", "drugId");
				for (JSONObject old : store.find("patientAllergies", "patientId", patientId)) {
					if (old.optLong("drugId") == drug.optLong("drugId") && !old.optString("_id").equals(row.optString("_id"))) {
						throw new Fault(Codes.RECORD_EXISTS, "allergy to " + drug.optString("brandName") + " exists");
					}
				}
				row.put("drugId", drug.optLong("drugId"));
				row.put("allergyName", one.str("allergyName").length() > 0 ? one.str("allergyName")
						: drug.optString("brandName"));
				row.put("genericName", drug.optString("genericName"));
				row.put("allergyTypeId", Rows.mlov(one, "allergyTypeId", "AllergyType", "DRG"));
				row.put("reactionName", one.str("reactionName"));
				row.put("isActive", !one.str("isActive").equals("false"));
			}
			rows[i] = row;
		}
		JSONArray ids = new JSONArray();
		for (JSONObject row : rows) {
			store.insert("patientAllergies", "patientAllergyId", row);
			ids.put(row.optLong("patientAllergyId"));
		}
		return Reply.ok(ids);
	}

	/**
	 * {"patientId","codeId","statusId","diagnosedOn","isReportedByPatient","patientDiagnosisId"? +
	 * "isUpdated" | "isAdded"}: adds or updates a problem (code from the catalogue, statusId of
	 * Status). {"patientDiagnosisId","lastTimestamp"}.
	 */
	static Reply addOrUpdatePatientDiagnosis(Call call) throws Exception {
		long patientId = Family.patientId(call, "patientId");
		JSONObject code = Rows.code(call, "diagnosisCodes", "codeId");
		JSONObject row = !call.flag("isAdded") && call.num("patientDiagnosisId", 0) != 0 ? Rows.edit(call,
				"patientDiagnoses", "patientDiagnosisId", patientId) : new JSONObject().put("patientId", patientId);
		row.put("codeId", code.optLong("codeId"));
		row.put("description", code.optString("description"));
		row.put("shortName", code.optString("shortName"));
		row.put("diagnosedOn", Rows.date(call, "diagnosedOn"));
		row.put("statusId", Rows.mlov(call, "statusId", "Status", "ACT"));
		row.put("isReportedByPatient", !call.str("isReportedByPatient").equals("false"));
		call.store.insert("patientDiagnoses", "patientDiagnosisId", row);
		return Reply.ok(Rows.saved(row, "patientDiagnosisId"));
	}

	/** {"searchQuery","pageSize","pageNo"}: {"docFavCodes": problem codes whose code, name or text contains the query}. */
	static Reply searchCodes(Call call) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : Rows.search(call, "diagnosisCodes", "code", "shortName", "description")) {
			out.put(Store.wire(c).put("isFavorite", false));
		}
		return Reply.ok(new JSONObject().put("docFavCodes", out));
	}

	/**
	 * {"patientId","name","accountName","specialtyName","encounterTypeId","onDate","chiefComplaint"}:
	 * records a visit (doctor's name required; encounterTypeId of EncounterType, OPD when absent).
	 * The reply is itself an envelope "success" around the patient's visits.
	 */
	static Reply addOrUpdateVisitHistory(Call call) throws Exception {
		long patientId = Family.patientId(call, "patientId");
		JSONObject row = new JSONObject().put("patientId", patientId);
		row.put("name", call.need("name"));
		row.put("accountName", call.str("accountName"));
		row.put("specialtyName", call.str("specialtyName"));
		row.put("encounterTypeId", Rows.mlov(call, "encounterTypeId", "EncounterType", "OPD"));
		row.put("onDate", Rows.date(call, "onDate"));
		row.put("chiefComplaint", call.str("chiefComplaint"));
		call.store.insert("visitHistory", "visitHistoryId", row);
		JSONArray visits = new JSONArray();
		for (JSONObject v : call.store.find("visitHistory", "patientId", patientId)) {
			visits.put(Rows.out(v, "lastTimestamp"));
		}
		return Reply.ok(new JSONObject().put("msgToClient", Codes.SUCCESS).put("reply", visits.toString()));
	}
}
