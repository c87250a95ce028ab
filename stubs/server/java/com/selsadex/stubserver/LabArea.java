/*
 * Part of the stand-in for the apps' web service (stubs/server): a patient's lab tests - the tests,
 * their results, sub-tests, report files and the lab-test catalogue search.
 */
package com.selsadex.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalogue (seeded): "labtests" (key codeId; code, description, price, notes, testSchedule,
 * reportedOn, codeTypeId) and "subtests" (key testId; mainCodeId, testName, observedValueType NM
 * or TX). Patient tables: "patientLabtests" (key patientLabtestId; patientId, codeId, description,
 * recommendedDate, recommendedBy, labStatusId = Mlov id of LabStatus, notes, isAbnormal and, for
 * ordered tests, orderGroupNumber and vendorCode), "patientLabtestResults" (key
 * patientLabtestResultId; patientId, patientLabtestId, testId, testName, observedValueType,
 * observedValueNumber or observedValueText, isAbnormal, date), "patientLabtestReports" (key
 * patientLabtestReportId; patientId, patientLabtestId, labReportName, filename, fileSize, comment,
 * fileExtension, _blobId). Read here, written by the lab orders: "patientTestPackages" (key
 * patientTestPackageId; patientId, testpackageId, encounterId, onDate, reportReceivedOn?) and
 * "objectAttachments" (key objectAttachmentId; patientId, objectId, objectTypeId, encounterId,
 * fileName, fileExtension, filePath, attachmentCategoryId, _blobId).
 */
final class LabArea implements Area {

	@Override
	public void register(Routes r) {
		r.auth("getPatientLabTestAndTestPackageWithLastTimestamp", LabArea::getLabTests);
		r.auth("getPatientLabTestResultWithLastTimestamp", c -> Reply.ok(patientRows(c, "patientLabtestResults")));
		r.auth("getPatientLabtestReportWithTimestamp", c -> Reply.ok(patientRows(c, "patientLabtestReports")));
		r.auth("getObjectAttachmentForPatientWithTimestamp", c -> Reply.ok(patientRows(c, "objectAttachments")));
		r.auth("addOrUpdatePatientLabtest", LabArea::addOrUpdatePatientLabtest);
		r.auth("addOrUpdateMultiplePatientLabtest", LabArea::addOrUpdateMultiplePatientLabtest);
		r.auth("addOrUpdateMultiplePatientLabtestResult", LabArea::addOrUpdateResults);
		r.auth("deletePatientLabtest", LabArea::deletePatientLabtest);
		r.auth("markPatientLabtestComplete", LabArea::markPatientLabtestComplete);
		r.open("getSubtestForLabTest", LabArea::getSubtestForLabTest);
		r.open("searchLabtestFromView", LabArea::searchLabtestFromView);
		r.open("searchSubTest", LabArea::searchSubTest);
		r.open("getPatientLabTestForEncounter", c -> Reply.ok(RecordsArea.encounterRecords(c, "patientLabtests")));
		r.auth("uploadLabtestReport", LabArea::uploadLabtestReport);
		r.auth("deletePatientLabtestReport", LabArea::deletePatientLabtestReport);
		r.open("getLabtestReport", c -> Rows.file(c, "patientLabtestReports", "patientLabtestReportId"));
	}

	/** {"patientId","lastTimestamp"?}: the patient's rows of a table changed after lastTimestamp. */
	private static JSONArray patientRows(Call call, String table) throws JSONException {
		return Rows.list(call, table, Family.patientId(call, "patientId"), "lastTimestamp", "lastTimestamp");
	}

	/**
	 * {"patientId","labLastTimestamp"?,"testPackageLastTimestamp"?}: {"patientLabTests":[...],
	 * "patientTestPackages":[...]}, each changed after its own timestamp.
	 */
	static Reply getLabTests(Call call) throws Exception {
		long patientId = Family.patientId(call, "patientId");
		JSONObject reply = new JSONObject();
		reply.put("patientLabTests", Rows.list(call, "patientLabtests", patientId, "labLastTimestamp", "lastTimestamp"));
		reply.put("patientTestPackages",
				Rows.list(call, "patientTestPackages", patientId, "testPackageLastTimestamp", "lastTimestamp"));
		return Reply.ok(reply);
	}

	/**
	 * Adds (no patientLabtestId) or updates one of the patient's lab tests: codeId from the
	 * catalogue, labStatusId of LabStatus (PSCR when absent). {"patientLabtestId","lastTimestamp"}.
	 */
	static Reply addOrUpdatePatientLabtest(Call call) throws Exception {
		long patientId = Family.patientId(call, "patientId");
		JSONObject code = Rows.code(call, "labtests", "codeId");
		JSONObject row = call.num("patientLabtestId", 0) != 0 ? Rows.edit(call, "patientLabtests", "patientLabtestId",
				patientId) : new JSONObject().put("patientId", patientId).put("isAbnormal", false);
		row.put("codeId", code.optLong("codeId"));
		row.put("description", call.str("codeDescription").length() > 0 ? call.str("codeDescription")
				: code.optString("description"));
		row.put("recommendedDate", Rows.date(call, "recommendedDate"));
		row.put("recommendedBy", call.str("recommendedBy"));
		row.put("labStatusId", Rows.mlov(call, "labStatusId", "LabStatus", "PSCR"));
		row.put("notes", call.str("notes"));
		call.store.insert("patientLabtests", "patientLabtestId", row);
		return Reply.ok(Rows.saved(row, "patientLabtestId"));
	}

	/**
	 * {"patientLabtests":[{"codeId","codeDescription","patientId","recommendedDate"}]}: adds each
	 * (status PSCR) after checking all; [{"codeId","patientLabtestId"}].
	 */
	static Reply addOrUpdateMultiplePatientLabtest(Call call) throws Exception {
		JSONArray in = call.json.getJSONArray("patientLabtests");
		JSONObject[] rows = new JSONObject[in.length()];
		for (int i = 0; i < in.length(); i++) {
			Call one = Rows.sub(call, in.getJSONObject(i));
			JSONObject code = Rows.code(one, "labtests", "codeId");
			rows[i] = new JSONObject().put("patientId", Family.patientId(one, "patientId"))
					.put("codeId", code.optLong("codeId"))
					.put("description", one.str("codeDescription").length() > 0 ? one.str("codeDescription")
							: code.optString("description"))
					.put("recommendedDate", Rows.date(one, "recommendedDate")).put("recommendedBy", "")
					.put("labStatusId", Master.mlovId(call.store, "LabStatus", "PSCR")).put("notes", "")
					.put("isAbnormal", false);
		}
		JSONArray out = new JSONArray();
		for (JSONObject row : rows) {
			call.store.insert("patientLabtests", "patientLabtestId", row);
			out.put(new JSONObject().put("codeId", row.optLong("codeId")).put("patientLabtestId",
					row.optLong("patientLabtestId")));
		}
		return Reply.ok(out);
	}

	/**
	 * {"patientLabtestId","patientLabtestResults":[{"patientLabtestResultId"?,"testId",
	 * "observedValue","observedValueType"?,"isAbnormal"}]}: saves each result of the caller's lab
	 * test after checking all (one row per testId, from the sub-test catalogue; a number goes to
	 * observedValueNumber, other text to observedValueText) and marks the test abnormal when any
	 * result is. {"labtestResults":[{"testId","patientLabtestResultId"}]}.
	 */
	static Reply addOrUpdateResults(Call call) throws Exception {
		Store store = call.store;
		JSONObject test = Rows.owned(call, "patientLabtests", "patientLabtestId");
		long testRowId = test.optLong("patientLabtestId");
		JSONArray in = call.json.getJSONArray("patientLabtestResults");
		JSONObject[] subs = new JSONObject[in.length()];
		for (int i = 0; i < in.length(); i++) {
			subs[i] = store.get("subtests", in.getJSONObject(i).optString("testId"));
			if (subs[i] == null || in.getJSONObject(i).optString("observedValue", "").trim().length() == 0) {
				throw new Fault(Codes.INVALID_DATA, "unknown testId or no value: " + in.get(i));
			}
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < in.length(); i++) {
			JSONObject r = in.getJSONObject(i);
			String testId = subs[i].optString("testId");
			String value = r.optString("observedValue").trim();
			JSONObject row = null;
			for (JSONObject old : store.find("patientLabtestResults", "patientLabtestId", testRowId)) {
				row = old.optString("testId").equals(testId) ? old : row;
			}
			if (row == null) {
				row = new JSONObject().put("patientId", test.optLong("patientId")).put("patientLabtestId", testRowId);
			}
			row.put("testId", testId);
			row.put("testName", subs[i].optString("testName"));
			row.put("observedValueType", r.optString("observedValueType", subs[i].optString("observedValueType")));
			row.remove("observedValueNumber");
			row.remove("observedValueText");
			try {
				row.put("observedValueNumber", Double.parseDouble(value));
			} catch (NumberFormatException e) {
				row.put("observedValueText", value);
			}
			row.put("isAbnormal", r.optBoolean("isAbnormal"));
			row.put("date", Dates.format(store.now()));
			store.insert("patientLabtestResults", "patientLabtestResultId", row);
			out.put(new JSONObject().put("testId", testId).put("patientLabtestResultId",
					row.optLong("patientLabtestResultId")));
		}
		boolean abnormal = false;
		for (JSONObject res : store.find("patientLabtestResults", "patientLabtestId", testRowId)) {
			abnormal |= res.optBoolean("isAbnormal");
		}
		test.put("isAbnormal", abnormal);
		store.put(test);
		return Reply.ok(new JSONObject().put("labtestResults", out));
	}

	/** {"patientLabtestId","patientId"}: deletes the caller's lab test with its results and reports. */
	static Reply deletePatientLabtest(Call call) throws Exception {
		JSONObject test = Rows.owned(call, "patientLabtests", "patientLabtestId");
		long id = test.optLong("patientLabtestId");
		Rows.deleteAll(call.store, "patientLabtestResults", "patientLabtestId", id);
		Rows.deleteAll(call.store, "patientLabtestReports", "patientLabtestId", id);
		call.store.delete(test);
		return Reply.ok(new JSONObject().put("patientLabtestId", id));
	}

	/** {"patientLabtestId"}: sets the caller's lab test to LabStatus COMPL. */
	static Reply markPatientLabtestComplete(Call call) throws Exception {
		JSONObject test = Rows.owned(call, "patientLabtests", "patientLabtestId");
		test.put("labStatusId", Master.mlovId(call.store, "LabStatus", "COMPL"));
		call.store.put(test);
		return Reply.ok(Rows.saved(test, "patientLabtestId"));
	}

	/** A sub-test as the apps read it: {"testId","testName","observedValueType"}. */
	private static JSONObject subtest(JSONObject s) throws JSONException {
		return new JSONObject().put("testId", s.optString("testId")).put("testName", s.optString("testName"))
				.put("observedValueType", s.optString("observedValueType"));
	}

	/** {"mainLabtestId": codeId}: the catalogue sub-tests of a lab test; 1400 for an unknown one. */
	static Reply getSubtestForLabTest(Call call) throws Exception {
		JSONObject code = Rows.code(call, "labtests", "mainLabtestId");
		JSONArray out = new JSONArray();
		for (JSONObject s : call.store.find("subtests", "mainCodeId", code.optLong("codeId"))) {
			out.put(subtest(s));
		}
		return Reply.ok(out);
	}

	/** {"searchQuery","pageNo","pageSize"}: {"data": sub-tests whose name contains the query}. */
	static Reply searchSubTest(Call call) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject s : Rows.search(call, "subtests", "testName")) {
			out.put(subtest(s));
		}
		return Reply.ok(new JSONObject().put("data", out));
	}

	/**
	 * {"searchQuery","lastSearchResultNo","maxNoOfSearchResult",...}: {"docFavCodes": catalogue lab
	 * tests whose code or description contains the query}.
	 */
	static Reply searchLabtestFromView(Call call) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : Rows.search(call, "labtests", "code", "description")) {
			JSONObject o = Store.wire(c);
			o.put("isFavorite", false);
			o.put("scoreValue", "");
			o.put("userId", call.user == null ? "" : String.valueOf(call.userId()));
			out.put(o);
		}
		return Reply.ok(new JSONObject().put("docFavCodes", out));
	}

	/**
	 * Upload (param {"patientId","patientLabtestId","labReportName","comment","fileName",
	 * "fileExtension","fileLength"}, part "data"): a report file of the caller's lab test.
	 * {"patientLabtestReportId"}.
	 */
	static Reply uploadLabtestReport(Call call) throws Exception {
		JSONObject test = Rows.owned(call, "patientLabtests", "patientLabtestId");
		if (call.num("patientId", 0) != 0 && Family.patientId(call, "patientId") != test.optLong("patientId")) {
			throw new Fault(Codes.NOT_OWNER, "lab test of another patient");
		}
		JSONObject row = new JSONObject();
		row.put("patientId", test.optLong("patientId"));
		row.put("patientLabtestId", test.optLong("patientLabtestId"));
		row.put("labReportName", call.str("labReportName"));
		row.put("filename", call.need("fileName"));
		row.put("fileExtension", call.str("fileExtension"));
		row.put("comment", call.str("comment"));
		row.put("fileSize", call.file == null ? 0 : call.file.length);
		row.put("_blobId", Rows.upload(call));
		call.store.insert("patientLabtestReports", "patientLabtestReportId", row);
		return Reply.ok(new JSONObject().put("patientLabtestReportId", row.optLong("patientLabtestReportId")));
	}

	/** {"patientLabtestReportId"}: deletes a report file of the caller's. */
	static Reply deletePatientLabtestReport(Call call) throws Exception {
		JSONObject row = Rows.owned(call, "patientLabtestReports", "patientLabtestReportId");
		call.store.delete(row);
		call.store.removeBlob(row.optLong("_blobId"));
		return Reply.of(Codes.SUCCESS_WITH_RESPONSE, new JSONObject().put("patientLabtestReportId",
				row.optLong("patientLabtestReportId")));
	}
}
