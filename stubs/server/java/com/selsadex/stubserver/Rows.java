/*
 * Part of the stand-in for the apps' web service (stubs/server): helpers shared by the areas of the
 * record app's tabs (LabArea, DocumentArea, RecordsArea, AppointmentArea).
 */
package com.selsadex.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-patient rows carry the caller's "patientId" (a patient record's id); files live in blobs
 * named by the hidden field "_blobId".
 */
final class Rows {

	private Rows() {
	}

	/**
	 * Rows of a table whose field equals value and that changed after the call's timestamp
	 * parameter sinceKey, deleted ones included; without that parameter, the live rows.
	 */
	static List<JSONObject> since(Call call, String table, String field, Object value, String sinceKey) {
		long since = Dates.parse(call.str(sinceKey));
		String v = String.valueOf(value);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject row : since < 0 ? call.store.rows(table) : call.store.all(table)) {
			if (v.equals(row.optString(field)) && Store.ts(row) > since) {
				out.add(row);
			}
		}
		return out;
	}

	/** The wire copy of a row with "isDeleted" and its change time under the name tsName. */
	static JSONObject out(JSONObject row, String tsName) throws JSONException {
		JSONObject o = Store.wire(row);
		o.put("isDeleted", Store.deleted(row));
		o.put(tsName, Dates.format(Store.ts(row)));
		return o;
	}

	/** since() as an array of out() copies. */
	static JSONArray list(Call call, String table, long patientId, String sinceKey, String tsName)
			throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject row : since(call, table, "patientId", patientId, sinceKey)) {
			out.put(out(row, tsName));
		}
		return out;
	}

	/**
	 * The live row of a table named by the call's parameter key, when its patient is in the
	 * caller's family: 1400 without the parameter, 1204 for no such row, 1403 for another's.
	 */
	static JSONObject owned(Call call, String table, String key) throws JSONException {
		return owned(call, table, key, call.need(key));
	}

	/** owned() for an id given directly (key names it in messages). */
	static JSONObject owned(Call call, String table, String key, Object id) throws JSONException {
		JSONObject row = call.store.get(table, id);
		if (row == null) {
			throw new Fault(Codes.NO_DATA, "no " + key + " " + id);
		}
		Family.patient(call, row.optLong("patientId"));
		return row;
	}

	/**
	 * A copy of the caller's row named by the parameter key (see owned()) to be changed and then
	 * stored with Store.insert, which replaces the row; 1403 when it belongs to another patient
	 * than patientId.
	 */
	static JSONObject edit(Call call, String table, String key, long patientId) throws JSONException {
		JSONObject row = owned(call, table, key);
		if (row.optLong("patientId") != patientId) {
			throw new Fault(Codes.NOT_OWNER, key + " " + row.opt(key) + " is of another patient");
		}
		return new JSONObject(row.toString());
	}

	/** A required date parameter in the wire form; 1400 when missing or no date. */
	static String date(Call call, String key) {
		long s = Dates.parse(call.need(key));
		if (s < 0) {
			throw new Fault(Codes.INVALID_DATA, key + " is no date: " + call.str(key));
		}
		return Dates.format(s);
	}

	/**
	 * A parameter that must be an Mlov id of the type; def (a code of that type) when the call sent
	 * none, 1400 when it is of another type.
	 */
	static long mlov(Call call, String key, String type, String def) {
		long id = call.num(key, 0);
		if (id == 0 && def != null) {
			return Master.mlovId(call.store, type, def);
		}
		if (!Master.isMlov(call.store, type, id)) {
			throw new Fault(Codes.INVALID_DATA, key + " " + call.str(key) + " is no " + type);
		}
		return id;
	}

	/** A catalogue row named by a parameter; 1400 when there is none. */
	static JSONObject code(Call call, String table, String key) {
		JSONObject row = call.store.get(table, call.need(key));
		if (row == null) {
			throw new Fault(Codes.INVALID_DATA, "no " + table + " entry " + call.str(key));
		}
		return row;
	}

	/**
	 * Catalogue search: live rows one of whose fields contains the query (any case), in catalogue
	 * order, from the offset (lastSearchResultNo, else (pageNo - 1) * size) and at most size
	 * (maxNoOfSearchResult or pageSize, 20 when absent, at most 100) of them.
	 */
	static List<JSONObject> search(Call call, String table, String... fields) {
		return search(call, table, x -> true, fields);
	}

	/** search() over the rows that keep accepts. */
	static List<JSONObject> search(Call call, String table, Predicate<JSONObject> keep, String... fields) {
		String q = call.str("searchQuery").toLowerCase();
		int size = (int) Math.min(100, Math.max(1, call.num("maxNoOfSearchResult", call.num("pageSize", 20))));
		long offset = call.json.has("lastSearchResultNo") ? call.num("lastSearchResultNo", 0)
				: (Math.max(1, call.num("pageNo", 1)) - 1) * size;
		List<JSONObject> out = new ArrayList<JSONObject>();
		int seen = 0;
		for (JSONObject row : call.store.rows(table)) {
			boolean hit = false;
			if (!keep.test(row)) {
				continue;
			}
			for (String f : fields) {
				hit |= row.optString(f).toLowerCase().contains(q);
			}
			if (hit && seen++ >= offset && out.size() < size) {
				out.add(row);
			}
		}
		return out;
	}

	/**
	 * The uploaded file stored as a blob: its id. 1400 when the call has no file or its length
	 * differs from fileLength.
	 */
	static long upload(Call call) throws Exception {
		if (call.file == null || call.file.length == 0 || call.num("fileLength", call.file.length) != call.file.length) {
			throw new Fault(Codes.INVALID_DATA, "no file or wrong fileLength");
		}
		return call.store.putBlob(call.file);
	}

	/** The bytes of the file of a row named by a parameter, for its owner's session; 404 otherwise. */
	static Reply file(Call call, String table, String key) throws Exception {
		if (call.user == null) {
			return Reply.notFound();
		}
		try {
			return Reply.bytes(call.store.blob(owned(call, table, key).optLong("_blobId")));
		} catch (Fault f) {
			return Reply.notFound();
		}
	}

	/** Soft-deletes the live rows of a table whose field equals value. */
	static void deleteAll(Store store, String table, String field, Object value) throws JSONException {
		for (JSONObject row : store.find(table, field, value)) {
			store.delete(row);
		}
	}

	/** The same call with other parameters (one element of an array the call sent). */
	static Call sub(Call call, JSONObject json) {
		return new Call(call.method, json, null, call.store, call.token, call.user, null, null, call.query, call.base);
	}

	/** {"idKey": id, "lastTimestamp": the row's change time} - the reply to a single save. */
	static JSONObject saved(JSONObject row, String idKey) throws JSONException {
		return new JSONObject().put(idKey, row.opt(idKey)).put("lastTimestamp", Dates.format(Store.ts(row)));
	}
}
