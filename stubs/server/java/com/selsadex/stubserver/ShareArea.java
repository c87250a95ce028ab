/*
 * Part of the stand-in for the apps' web service (stubs/server): sharing - a member's records
 * shared with a doctor, records a doctor shared with a patient (shown, then imported or
 * discarded), and reports or a package mailed to an address.
 */
package com.selsadex.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A share is a "shareLogs" row (key shareLogId; objects = category names, records = copies of the
 * shared rows as {"table","key","row"}, status SHARED, IMPORTED or DISCARDED). A member's share
 * names fromPatientId and the doctor (doctorId of Doctor, toPersonId of a provider doctor, or an
 * e-mail). A doctor's share to a patient names toPatientId or, when seeded by a hospital,
 * toHospitalPatientId: that one reaches the family member whose person came from that hospital
 * record (QR registration) or who imported it (externalMrns). Mail that the service would send is
 * an "outbox" row (key outboxId; to, subject, body), written to the log as well.
 */
final class ShareArea implements Area {
	/** Category, patient table, its key, the parameter shareData names its choice with. */
	private static final String[][] KINDS = { { "MED", "patientMedications", "patientMedicationId", "patientMedications" },
			{ "ALL", "patientAllergies", "patientAllergyId", "patientAllergies" },
			{ "PMH", "patientDiagnoses", "patientDiagnosisId", "patientDiagnosis" },
			{ "VIT", "patientVitals", "patientVitalId", "vitalShareMetadata" },
			{ "LTRS", "patientLabtests", "patientLabtestId", "labsShareMetadata" },
			{ "DOCUMENT", "documents", "fileId", "documentIds" } };
	private static final String RESULTS = "patientLabtestResults";

	@Override
	public void register(Routes r) {
		r.auth("shareData", ShareArea::shareData);
		r.auth("getShareDataForShareLogId", ShareArea::getShareData);
		r.auth("importOrDiscardSharedData", ShareArea::importOrDiscard);
		r.auth("shareDocumentsWithDetails", ShareArea::shareDocuments);
	}

	/** Whether text looks like an e-mail address. */
	static boolean isEmail(String text) {
		return text != null && text.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** "Sends" a mail: keeps it in the outbox and writes it to the log. Returns the outbox row. */
	static JSONObject mail(Store store, String to, String subject, String body) throws JSONException {
		StubServer.log("e-mail to " + to + ": " + subject + "\n" + body);
		return store.insert("outbox", "outboxId", new JSONObject().put("to", to).put("subject", subject).put("body", body));
	}

	/** A member's display name. */
	static String name(Store store, long patientId) {
		JSONObject patient = store.get("patients", patientId);
		JSONObject p = patient == null ? null : store.get("persons", patient.optLong("personId"));
		return p == null ? "" : (p.optString("fname") + " " + p.optString("lname")).trim();
	}

	/** Adds a copy of a row to the shared records once. */
	private static void add(List<JSONObject> records, String table, String key, JSONObject row) throws JSONException {
		for (JSONObject r : records) {
			if (r.getString("table").equals(table) && r.getJSONObject("row").optString(key).equals(row.optString(key))) {
				return;
			}
		}
		records.add(new JSONObject().put("table", table).put("key", key).put("row", Store.wire(row)));
	}

	/**
	 * The patient's live rows a share names: MED/ALL/PMH by the ids of the sent rows, VIT by vital
	 * ids within vitalDuration (R_DATA the latest reading of each, TWO_/FOUR_/SIX_DATA the readings
	 * of as many months), LTRS by the sub-test ids of results (with their lab tests), DOCUMENT by
	 * file ids (no folders); a category only listed in objects (or shareTypes) shares all its rows.
	 * 1403 for a row of another patient.
	 */
	private static List<JSONObject> chosen(Call call, long patientId) throws JSONException {
		Store store = call.store;
		Set<String> objects = new HashSet<String>();
		for (String k : new String[] { "objects", "shareTypes" }) {
			JSONArray a = call.json.optJSONArray(k);
			for (int i = 0; a != null && i < a.length(); i++) {
				objects.add(a.getString(i));
			}
		}
		List<JSONObject> records = new ArrayList<JSONObject>();
		for (String[] kind : KINDS) {
			String table = kind[1], key = kind[2];
			List<JSONObject> mine = store.find(table, "patientId", patientId);
			Object sent = call.json.opt(kind[3]);
			Set<String> ids = new HashSet<String>();
			if (sent instanceof JSONArray) {
				JSONArray a = (JSONArray) sent;
				for (int i = 0; i < a.length(); i++) {
					Object o = a.get(i);
					String id = o instanceof JSONObject ? ((JSONObject) o).optString(key) : o.toString();
					if (id.trim().length() > 0) {
						ids.add(id.trim());
					}
				}
			} else if (sent instanceof JSONObject) {
				JSONArray a = ((JSONObject) sent).optJSONArray(kind[0].equals("VIT") ? "vitalIds" : "subLabTestids");
				for (int i = 0; a != null && i < a.length(); i++) {
					ids.add(a.get(i).toString());
				}
			} else if (!objects.contains(kind[0])) {
				continue;
			}
			if (kind[0].equals("VIT")) {
				String duration = sent instanceof JSONObject ? ((JSONObject) sent).optString("vitalDuration") : "";
				int months = duration.equals("TWO_DATA") ? 2 : duration.equals("FOUR_DATA") ? 4 : duration.equals("SIX_DATA") ? 6 : 0;
				long from = months == 0 ? Long.MIN_VALUE : store.now() - months * 30L * 86400;
				Map<String, JSONObject> latest = new HashMap<String, JSONObject>();
				for (JSONObject v : mine) {
					String vital = v.optString("vitalId");
					long at = Dates.parse(v.optString("updatedDate"));
					if (sent != null && !ids.contains(vital)) {
						continue;
					}
					if (duration.equals("R_DATA")) {
						JSONObject old = latest.get(vital);
						latest.put(vital, old == null || Dates.parse(old.optString("updatedDate")) < at ? v : old);
					} else if (at >= from) {
						add(records, table, key, v);
					}
				}
				for (JSONObject v : latest.values()) {
					add(records, table, key, v);
				}
			} else if (kind[0].equals("LTRS")) {
				for (JSONObject res : store.find(RESULTS, "patientId", patientId)) {
					JSONObject test = store.get(table, res.optLong(key));
					if (test != null && (sent == null || ids.contains(res.optString("testId")))) {
						add(records, table, key, test);
						add(records, RESULTS, "patientLabtestResultId", res);
					}
				}
				for (int i = 0; sent == null && i < mine.size(); i++) {
					add(records, table, key, mine.get(i));
				}
			} else {
				for (String id : ids) {
					JSONObject row = store.get(table, id);
					if (row != null && row.optLong("patientId") != patientId) {
						throw new Fault(Codes.NOT_OWNER, table + " " + id + " is no row of patient " + patientId);
					}
				}
				for (JSONObject row : mine) {
					if ((sent == null || ids.contains(row.optString(key))) && !row.optBoolean("isDirectory")) {
						add(records, table, key, row);
					}
				}
			}
		}
		return records;
	}

	/**
	 * Shares a member's records with a doctor: {"patientId", the choice (see chosen), "doctorId"
	 * (platform doctor) | "toPersonId" (provider doctor) and/or "email"}. 1418 when nothing is
	 * chosen, 1400 for an unknown doctor without an e-mail address. The doctor is mailed.
	 * {"shareLogId"}.
	 */
	static Reply shareData(Call call) throws Exception {
		Store store = call.store;
		long patientId = Family.patientId(call, "patientId");
		JSONObject doctor = call.num("doctorId", 0) != 0 ? store.get("Doctor", call.num("doctorId", 0)) : null;
		JSONObject provider = store.get("providers", call.num("toPersonId", 0));
		String email = call.str("email");
		if (!isEmail(email)) {
			email = doctor != null ? doctor.optString("email") : provider != null ? provider.optString("email") : "";
		}
		if ((call.num("doctorId", 0) != 0 && doctor == null) || !isEmail(email)) {
			throw new Fault(Codes.INVALID_DATA, "no such doctor or e-mail address");
		}
		List<JSONObject> records = chosen(call, patientId);
		if (records.isEmpty()) {
			throw new Fault(Codes.INSUFFICIENT_DATA, "nothing to share");
		}
		Set<String> objects = new HashSet<String>();
		for (JSONObject r : records) {
			for (String[] kind : KINDS) {
				if (kind[1].equals(r.getString("table"))) {
					objects.add(kind[0]);
				}
			}
		}
		JSONObject log = new JSONObject().put("fromPatientId", patientId).put("fromUserId", call.userId())
				.put("toDoctorId", doctor == null ? 0 : doctor.optLong("doctor_id"))
				.put("toPersonId", call.num("toPersonId", 0)).put("email", email)
				.put("toUserRole", call.str("toUserRole")).put("objects", new JSONArray(objects))
				.put("records", new JSONArray(records)).put("status", "SHARED");
		store.insert("shareLogs", "shareLogId", log);
		mail(store, email, name(store, patientId) + " shared health records with you",
				"Categories: " + objects + " (" + records.size() + " records), share " + log.optLong("shareLogId"));
		return Reply.ok(new JSONObject().put("shareLogId", log.optLong("shareLogId")));
	}

	/**
	 * A share addressed to a member of the caller's family, with that member's patient id in
	 * "_patientId" (not stored); 1204 for no such share, 1403 for one addressed elsewhere.
	 */
	private static JSONObject received(Call call) throws JSONException {
		Store store = call.store;
		JSONObject log = store.get("shareLogs", call.needNum("shareLogId"));
		if (log == null) {
			throw new Fault(Codes.NO_DATA, "no share " + call.str("shareLogId"));
		}
		long patientId = 0;
		if (log.optLong("toPatientId") != 0) {
			patientId = Family.patient(call, log.optLong("toPatientId")).optLong("patientId");
		}
		String hospital = log.optString("toHospitalPatientId");
		for (JSONObject p : hospital.length() == 0 ? new ArrayList<JSONObject>() : Family.persons(store, call.userId())) {
			long id = Family.patientOf(store, p).optLong("patientId");
			boolean linked = hospital.equals(p.optString("hospitalPatientId"));
			for (JSONObject m : store.find("externalMrns", "patientId", id)) {
				linked |= hospital.equals(m.optString("hospitalPatientId"));
			}
			patientId = linked ? id : patientId;
		}
		if (patientId == 0) {
			throw new Fault(Codes.NOT_OWNER, "share " + log.optLong("shareLogId") + " is for another patient");
		}
		return new JSONObject(log.toString()).put("_patientId", patientId);
	}

	/**
	 * {"shareLogId"}: the shared records as [{CATEGORY:[rows]}] - MED with the drug's names, PMH
	 * with the status text, VIT with the vital's name, LTRS with "subLabtests" (its results).
	 */
	static Reply getShareData(Call call) throws Exception {
		Store store = call.store;
		JSONArray records = received(call).getJSONArray("records");
		JSONArray out = new JSONArray();
		for (String[] kind : KINDS) {
			JSONArray rows = new JSONArray();
			for (int i = 0; i < records.length(); i++) {
				JSONObject rec = records.getJSONObject(i);
				if (!rec.getString("table").equals(kind[1])) {
					continue;
				}
				JSONObject o = new JSONObject(rec.getJSONObject("row").toString()).put("isDeleted", false);
				if (kind[0].equals("MED")) {
					RecordsArea.withDrug(store, o).put("dosage", o.optString("dose"));
				} else if (kind[0].equals("PMH")) {
					o.put("status", Master.mlovValue(store, o.optString("statusId")));
				} else if (kind[0].equals("VIT")) {
					JSONObject vital = store.get("PHRVital", o.optString("vitalId"));
					o.put("vitalName", vital == null ? "" : vital.optString("vital_name"));
				} else if (kind[0].equals("LTRS")) {
					JSONArray subs = new JSONArray();
					for (int j = 0; j < records.length(); j++) {
						JSONObject res = records.getJSONObject(j).getJSONObject("row");
						if (records.getJSONObject(j).getString("table").equals(RESULTS)
								&& res.optString(kind[2]).equals(o.optString(kind[2]))) {
							subs.put(res);
						}
					}
					o.put("subLabtests", subs);
				}
				rows.put(o);
			}
			if (rows.length() > 0) {
				out.put(new JSONObject().put(kind[0], rows));
			}
		}
		return Reply.ok(out);
	}

	/**
	 * {"shareLogId","shareStatus": IMPORTED|DISCARDED}: an import copies the share's records (not
	 * the echoed "data") into the receiving member's tables with new ids; 1744 when the share was
	 * already imported or discarded. {"shareLogId","status","count"}.
	 */
	static Reply importOrDiscard(Call call) throws Exception {
		Store store = call.store;
		JSONObject got = received(call);
		JSONObject log = store.get("shareLogs", got.optLong("shareLogId"));
		long patientId = got.optLong("_patientId");
		String status = call.need("shareStatus");
		if (!status.equals("IMPORTED") && !status.equals("DISCARDED")) {
			throw new Fault(Codes.INVALID_DATA, "shareStatus " + status);
		}
		if (!log.optString("status").equals("SHARED")) {
			throw new Fault(Codes.ALREADY_IMPORTED, "share " + log.optLong("shareLogId") + " is " + log.optString("status"));
		}
		int count = 0;
		JSONArray records = log.getJSONArray("records");
		Map<String, Long> tests = new HashMap<String, Long>();
		for (int pass = 0; status.equals("IMPORTED") && pass < 2; pass++) {
			for (int i = 0; i < records.length(); i++) {
				JSONObject rec = records.getJSONObject(i);
				String table = rec.getString("table"), key = rec.getString("key");
				if (table.equals("documents") || table.equals(RESULTS) != (pass == 1)) {
					continue;
				}
				JSONObject row = new JSONObject(rec.getJSONObject("row").toString());
				String old = row.optString(key);
				row.remove(key);
				row.put("patientId", patientId);
				if (pass == 1) {
					Long test = tests.get(row.optString("patientLabtestId"));
					if (test == null) {
						continue;
					}
					row.put("patientLabtestId", test);
				}
				store.insert(table, key, row);
				tests.put(old, row.optLong(key));
				count++;
			}
		}
		log.put("status", status).put("receivedByPatientId", patientId);
		store.put(log);
		StubServer.log("share " + log.optLong("shareLogId") + " " + status + ": " + count + " record(s) for patient "
				+ patientId);
		return Reply.ok(new JSONObject().put("shareLogId", log.optLong("shareLogId")).put("status", status)
				.put("count", count));
	}

	/**
	 * Mails reports or a package to an address: {"email", "testPackageId"} (the package's details),
	 * or {"email","patientId","patientLabtestReportIds"|"objectAttachmentIds","testNames",
	 * "reportDate"} (files of the caller's). 1400 for a bad address, 1403 for another's file,
	 * 1418 when nothing is left to send. {"outboxId"}.
	 */
	static Reply shareDocuments(Call call) throws Exception {
		Store store = call.store;
		String email = call.need("email");
		if (!isEmail(email)) {
			throw new Fault(Codes.INVALID_DATA, "no e-mail address: " + email);
		}
		StringBuilder body = new StringBuilder();
		String subject;
		if (call.num("testPackageId", 0) != 0) {
			JSONObject pkg = store.get("TestPackage", call.num("testPackageId", 0));
			if (pkg == null) {
				throw new Fault(Codes.INSUFFICIENT_DATA, "no package " + call.str("testPackageId"));
			}
			subject = "Health package: " + pkg.optString("package_name");
			body.append(pkg.optString("description")).append("\nPrice: ").append(pkg.optDouble("price"));
		} else {
			long patientId = call.num("patientId", 0) == 0 ? 0 : Family.patientId(call, "patientId");
			boolean reports = call.json.has("patientLabtestReportIds");
			String table = reports ? "patientLabtestReports" : "objectAttachments";
			String key = reports ? "patientLabtestReportId" : "objectAttachmentId";
			JSONArray ids = call.json.optJSONArray(reports ? "patientLabtestReportIds" : "objectAttachmentIds");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject row = store.get(table, ids.get(i).toString());
				if (row != null) {
					long owner = Family.patient(call, row.optLong("patientId")).optLong("patientId");
					if (patientId != 0 && owner != patientId) {
						throw new Fault(Codes.NOT_OWNER, key + " " + ids.get(i) + " is of another patient");
					}
					body.append("Attached: ").append(row.optString(reports ? "filename" : "fileName")).append('\n');
				}
			}
			if (body.length() == 0) {
				throw new Fault(Codes.INSUFFICIENT_DATA, "no attachment to share");
			}
			subject = "Reports: " + call.str("testNames") + " " + call.str("reportDate");
		}
		JSONObject sent = mail(store, email.trim(), subject.trim(), body.toString());
		return Reply.ok(new JSONObject().put("outboxId", sent.optLong("outboxId")));
	}
}
