/*
 * Part of the stand-in for the apps' web service (stubs/server): a patient's documents (folder,
 * upload, rename, download, delete) and imaging with its report files, and the file download
 * getFile.
 */
package com.selsadex.stubserver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tables (all with patientId): "documents" (key fileId; parentId, fileName, fileTitle, comment,
 * fileType, fileSize, fileHash, creationDate, isDirectory, isPrivate, accountId, userId, _blobId; a
 * patient's root folder is its row with isDirectory), "patientRadiology" (key patientRadiologyId;
 * codeId, radiologyName, recommededBy, radiologyStatusId = Mlov of RadiologyStatus, onDate) and
 * "patientRadiologyReports" (key patientRadiologyReportId; patientRadiologyId, fileName, comment,
 * fileExtension, _blobId). Catalogue (seeded): "radiologyCodes" (key codeId; code, description).
 */
final class DocumentArea implements Area {

	@Override
	public void register(Routes r) {
		r.auth("getPatientDocumentListWithTimestamp", DocumentArea::getDocuments);
		r.auth("getPatientDirectoryId", c -> Reply.ok(new JSONObject().put("fileId", root(c).optLong("fileId"))));
		r.auth("uploadFileToPatient", DocumentArea::uploadFileToPatient);
		r.auth("updateDocumentFileNameOrComment", DocumentArea::updateDocument);
		r.auth("deleteFiles", DocumentArea::deleteFiles);
		r.open("getFile", DocumentArea::getFile);
		r.auth("getPatientRadiologyWithTimestamp", c -> Reply.ok(Rows.list(c, "patientRadiology",
				Family.patientId(c, "patientId"), "lastTimestamp", "lastTimeStamp")));
		r.auth("addOrUpdatePatientRadiology", DocumentArea::addOrUpdatePatientRadiology);
		r.auth("deletePatientRadiology", DocumentArea::deletePatientRadiology);
		r.auth("markPatientRadiologyComplete", DocumentArea::markPatientRadiologyComplete);
		r.open("searchRadiologyWithoutSpeciality_Lucene", DocumentArea::searchRadiology);
		r.auth("getPatientRadiologyReportWithTimestamp", c -> Reply.ok(Rows.list(c, "patientRadiologyReports",
				Family.patientId(c, "patientId"), "lastTimestamp", "lastTimestamp")));
		r.auth("uploadRadiologyReport", DocumentArea::uploadRadiologyReport);
		r.auth("updateRadiologyReportFileNameOrComment", DocumentArea::updateRadiologyReport);
		r.auth("deletePatientRadiologyReport", DocumentArea::deletePatientRadiologyReport);
		r.open("getRadiologyReportImage", c -> Rows.file(c, "patientRadiologyReports", "patientRadiologyReportId"));
	}

	/** The root folder of the patient named by the parameter patientId (made on first use). */
	private static JSONObject root(Call call) throws JSONException {
		long patientId = Family.patientId(call, "patientId");
		for (JSONObject d : call.store.find("documents", "patientId", patientId)) {
			if (d.optBoolean("isDirectory") && d.optLong("parentId") == 0) {
				return d;
			}
		}
		JSONObject d = new JSONObject().put("patientId", patientId).put("parentId", 0).put("isDirectory", true)
				.put("fileName", "").put("fileTitle", "").put("isPrivate", true).put("userId", call.userId());
		return call.store.insert("documents", "fileId", d);
	}

	/** {"patientId","lastTimestamp"?}: the patient's documents (not folders) changed after lastTimestamp. */
	static Reply getDocuments(Call call) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject d : Rows.since(call, "documents", "patientId", Family.patientId(call, "patientId"),
				"lastTimestamp")) {
			if (!d.optBoolean("isDirectory")) {
				out.put(Rows.out(d, "lastTimeStamp"));
			}
		}
		return Reply.ok(out);
	}

	/**
	 * Upload (param {"patientId","parentId" = a folder of the patient,"fileTitle","fileName",
	 * "fileExtension","fileLength","comment"}, part "data"): a new document. {"fileId"}.
	 */
	static Reply uploadFileToPatient(Call call) throws Exception {
		long patientId = Family.patientId(call, "patientId");
		JSONObject folder = Rows.owned(call, "documents", "parentId");
		if (!folder.optBoolean("isDirectory") || folder.optLong("patientId") != patientId) {
			throw new Fault(Codes.INVALID_DATA, "parentId is no folder of patient " + patientId);
		}
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(call.file == null ? new byte[0] : call.file)) {
			hash.append(String.format("%02x", b));
		}
		JSONObject d = new JSONObject().put("patientId", patientId).put("parentId", folder.optLong("fileId"));
		d.put("fileName", call.need("fileName"));
		d.put("fileTitle", call.str("fileTitle"));
		d.put("comment", call.str("comment"));
		d.put("fileType", call.str("fileExtension"));
		d.put("_blobId", Rows.upload(call));
		d.put("fileSize", call.file.length);
		d.put("fileHash", hash.toString());
		d.put("creationDate", Dates.format(call.store.now()));
		d.put("isDirectory", false).put("isPrivate", false).put("accountId", 0).put("userId", call.userId());
		call.store.insert("documents", "fileId", d);
		return Reply.ok(new JSONObject().put("fileId", d.optLong("fileId")));
	}

	/** {"fileId","fileName"?,"comment"}: renames a document of the caller's and sets its tags. */
	static Reply updateDocument(Call call) throws Exception {
		JSONObject d = Rows.owned(call, "documents", "fileId");
		if (call.str("fileName").length() > 0) {
			d.put("fileName", call.str("fileName"));
		}
		d.put("comment", call.str("comment"));
		call.store.put(d);
		return Reply.ok(new JSONObject().put("fileId", d.optLong("fileId")));
	}

	/** {"fileIds":[...]}: deletes documents of the caller's, after checking all. */
	static Reply deleteFiles(Call call) throws Exception {
		JSONArray ids = call.json.getJSONArray("fileIds");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject d = Rows.owned(call, "documents", "fileIds", ids.get(i));
			if (d.optBoolean("isDirectory")) {
				throw new Fault(Codes.INVALID_DATA, "a folder cannot be deleted");
			}
			rows.add(d);
		}
		for (JSONObject d : rows) {
			call.store.delete(d);
		}
		return Reply.ok(new JSONObject().put("fileIds", ids));
	}

	/**
	 * {"fileId"}: a document's bytes; {"objectId","objectTypeCode":"OBJ_AT"}: an object
	 * attachment's. For the owner's session only, 404 otherwise.
	 */
	static Reply getFile(Call call) throws Exception {
		return call.json.has("fileId") ? Rows.file(call, "documents", "fileId")
				: Rows.file(call, "objectAttachments", "objectId");
	}

	/**
	 * {"patientRadiologyId"? (update),"codeId","radiologyStatusId","patientId","recommededBy",
	 * "onDate"}: adds or updates an imaging test (code from the catalogue, status of
	 * RadiologyStatus, PSCR when absent). {"patientRadiologyId","lastTimestamp"}.
	 */
	static Reply addOrUpdatePatientRadiology(Call call) throws Exception {
		long patientId = Family.patientId(call, "patientId");
		JSONObject code = Rows.code(call, "radiologyCodes", "codeId");
		JSONObject row = call.num("patientRadiologyId", 0) != 0 ? Rows.edit(call, "patientRadiology",
				"patientRadiologyId", patientId) : new JSONObject().put("patientId", patientId);
		row.put("codeId", code.optLong("codeId"));
		row.put("radiologyName", code.optString("description"));
		row.put("recommededBy", call.str("recommededBy"));
		row.put("radiologyStatusId", Rows.mlov(call, "radiologyStatusId", "RadiologyStatus", "PSCR"));
		row.put("onDate", Rows.date(call, "onDate"));
		call.store.insert("patientRadiology", "patientRadiologyId", row);
		return Reply.ok(Rows.saved(row, "patientRadiologyId"));
	}

	/** {"patientRadiologyId","patientId"}: deletes an imaging test of the caller's with its reports. */
	static Reply deletePatientRadiology(Call call) throws Exception {
		JSONObject row = Rows.owned(call, "patientRadiology", "patientRadiologyId");
		Rows.deleteAll(call.store, "patientRadiologyReports", "patientRadiologyId", row.optLong("patientRadiologyId"));
		call.store.delete(row);
		return Reply.ok(new JSONObject().put("patientRadiologyId", row.optLong("patientRadiologyId")));
	}

	/** {"patientRadiologyId"}: sets an imaging test of the caller's to COMPL. */
	static Reply markPatientRadiologyComplete(Call call) throws Exception {
		JSONObject row = Rows.owned(call, "patientRadiology", "patientRadiologyId");
		row.put("radiologyStatusId", Master.mlovId(call.store, "RadiologyStatus", "COMPL"));
		call.store.put(row);
		return Reply.ok(Rows.saved(row, "patientRadiologyId"));
	}

	/** {"searchQuery","pageSize","pageNo"}: [{"codeId","description"}] of the imaging catalogue. */
	static Reply searchRadiology(Call call) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject c : Rows.search(call, "radiologyCodes", "code", "description")) {
			out.put(new JSONObject().put("codeId", c.optLong("codeId")).put("description", c.optString("description")));
		}
		return Reply.ok(out);
	}

	/**
	 * Upload (param {"patientId","patientRadiologyId","comment","fileName","fileExtension",
	 * "fileLength"}, part "data"): a report file of the caller's imaging test; code added.
	 * {"patientRadiologyReportId"}.
	 */
	static Reply uploadRadiologyReport(Call call) throws Exception {
		JSONObject test = Rows.owned(call, "patientRadiology", "patientRadiologyId");
		if (call.num("patientId", 0) != 0 && Family.patientId(call, "patientId") != test.optLong("patientId")) {
			throw new Fault(Codes.NOT_OWNER, "imaging test of another patient");
		}
		JSONObject row = new JSONObject().put("patientId", test.optLong("patientId"));
		row.put("patientRadiologyId", test.optLong("patientRadiologyId"));
		row.put("fileName", call.need("fileName"));
		row.put("comment", call.str("comment"));
		row.put("fileExtension", call.str("fileExtension"));
		row.put("_blobId", Rows.upload(call));
		call.store.insert("patientRadiologyReports", "patientRadiologyReportId", row);
		return Reply.of(Codes.ADDED, new JSONObject().put("patientRadiologyReportId",
				row.optLong("patientRadiologyReportId")));
	}

	/** {"patientRadiologyReportId","fileName"?,"comment"}: renames a report of the caller's and sets its comment. */
	static Reply updateRadiologyReport(Call call) throws Exception {
		JSONObject row = Rows.owned(call, "patientRadiologyReports", "patientRadiologyReportId");
		if (call.str("fileName").length() > 0) {
			row.put("fileName", call.str("fileName"));
		}
		row.put("comment", call.str("comment"));
		call.store.put(row);
		return Reply.ok(Rows.saved(row, "patientRadiologyReportId"));
	}

	/** {"patientRadiologyReportId"}: deletes a report of the caller's; code successwithresponse. */
	static Reply deletePatientRadiologyReport(Call call) throws Exception {
		JSONObject row = Rows.owned(call, "patientRadiologyReports", "patientRadiologyReportId");
		call.store.delete(row);
		call.store.removeBlob(row.optLong("_blobId"));
		return Reply.of(Codes.SUCCESS_WITH_RESPONSE, new JSONObject().put("patientRadiologyReportId",
				row.optLong("patientRadiologyReportId")));
	}
}
