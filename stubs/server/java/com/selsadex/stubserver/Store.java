/*
 * Part of the stand-in for the apps' web service (stubs/server): its data. Tables of JSON rows kept
 * in memory and written through to <dataDir>/db.json; uploaded files in <dataDir>/blobs/.
 */
package com.selsadex.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named tables of rows (JSONObjects with the wire field names). Each row carries "_id" (its key in
 * the table, as text), "_ts" (seconds of its last change) and "_deleted" when soft-deleted. Every
 * new row and blob takes its id from one sequence, so no two records share an id. The seed files
 * (every *.json of the seed directory) are loaded once each, the first time the data directory
 * sees them; afterwards the data is changed only through the calls.
 */
public final class Store {
	/** First id the sequence hands out; seeded rows use smaller ids. */
	static final long FIRST_ID = 100000;

	private final File dir;
	private final Map<String, LinkedHashMap<String, JSONObject>> tables = new LinkedHashMap<String, LinkedHashMap<String, JSONObject>>();
	private final List<String> seeds = new ArrayList<String>();
	private long seq = FIRST_ID;
	private long clock;
	private long stamp;
	private boolean dirty;

	Store(File dir, File seedDir) throws IOException, JSONException {
		this.dir = dir;
		new File(dir, "blobs").mkdirs();
		File db = new File(dir, "db.json");
		if (db.exists()) {
			JSONObject all = new JSONObject(new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8));
			seq = all.getLong("seq");
			clock = all.getLong("clock");
			JSONArray loaded = all.getJSONArray("seeds");
			for (int i = 0; i < loaded.length(); i++) {
				seeds.add(loaded.getString(i));
			}
			JSONObject t = all.getJSONObject("tables");
			for (Iterator<String> names = t.keys(); names.hasNext();) {
				String name = names.next();
				JSONArray rows = t.getJSONArray(name);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					table(name).put(row.getString("_id"), row);
				}
			}
		}
		File[] files = seedDir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				if (f.getName().endsWith(".json") && !seeds.contains(f.getName())) {
					seed(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
					seeds.add(f.getName());
					dirty = true;
				}
			}
		}
		endRequest();
	}

	/**
	 * Loads one seed file: {"Table": {"key": idField, "columns": [...]?, "rows": [...]}, ...}. A row
	 * is an object, or an array of values in the order of "columns".
	 */
	private void seed(JSONObject file) throws JSONException {
		for (Iterator<String> names = file.keys(); names.hasNext();) {
			String name = names.next();
			JSONObject spec = file.getJSONObject(name);
			String key = spec.getString("key");
			JSONArray columns = spec.optJSONArray("columns");
			JSONArray rows = spec.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row;
				if (columns != null) {
					JSONArray values = rows.getJSONArray(i);
					row = new JSONObject();
					for (int c = 0; c < columns.length(); c++) {
						row.put(columns.getString(c), values.opt(c));
					}
				} else {
					row = rows.getJSONObject(i);
				}
				insert(name, key, row);
				long id = row.optLong(key);
				if (id >= seq) {
					seq = id + 1;
				}
			}
		}
	}

	private LinkedHashMap<String, JSONObject> table(String name) {
		LinkedHashMap<String, JSONObject> t = tables.get(name);
		if (t == null) {
			t = new LinkedHashMap<String, JSONObject>();
			tables.put(name, t);
		}
		return t;
	}

	/** A fresh id from the shared sequence. */
	public long nextId() {
		dirty = true;
		return seq++;
	}

	/**
	 * The timestamp (seconds) of the current request's changes: one value per request, later than
	 * every earlier one and not before the wall clock.
	 */
	public long now() {
		if (stamp == 0) {
			stamp = Math.max(System.currentTimeMillis() / 1000L, clock + 1);
			clock = stamp;
		}
		return stamp;
	}

	/** Row with this key, or null when absent or deleted. */
	public JSONObject get(String table, Object id) {
		JSONObject row = id == null ? null : table(table).get(String.valueOf(id));
		return row == null || deleted(row) ? null : row;
	}

	/** Live rows in insertion order. */
	public List<JSONObject> rows(String table) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject row : table(table).values()) {
			if (!deleted(row)) {
				out.add(row);
			}
		}
		return out;
	}

	/** All rows including deleted ones (for incremental reads). */
	public List<JSONObject> all(String table) {
		return new ArrayList<JSONObject>(table(table).values());
	}

	/** Live rows whose field, as text, equals value's text. */
	public List<JSONObject> find(String table, String field, Object value) {
		String v = String.valueOf(value);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject row : rows(table)) {
			if (row.has(field) && v.equals(String.valueOf(row.opt(field)))) {
				out.add(row);
			}
		}
		return out;
	}

	/** First live row whose field equals value, or null. */
	public JSONObject first(String table, String field, Object value) {
		List<JSONObject> found = find(table, field, value);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Adds a row. Its key is the value of idField, allocated from the sequence (and written to
	 * idField) when absent or blank. Stamps it; returns it.
	 */
	public JSONObject insert(String table, String idField, JSONObject row) throws JSONException {
		String id = row.optString(idField, "").trim();
		if (id.length() == 0 || id.equals("0") || row.isNull(idField)) {
			long n = nextId();
			row.put(idField, n);
			id = String.valueOf(n);
		}
		row.put("_id", id);
		table(table).put(id, row);
		return put(row);
	}

	/** Records a change to a row already in a table (stamps it). Returns it. */
	public JSONObject put(JSONObject row) throws JSONException {
		row.put("_ts", now());
		dirty = true;
		return row;
	}

	/** Soft delete: the row stays (for incremental reads) with "_deleted". */
	public void delete(JSONObject row) throws JSONException {
		row.put("_deleted", true);
		put(row);
	}

	/** Removes a row for good (sessions, used codes). */
	public void remove(String table, Object id) {
		if (table(table).remove(String.valueOf(id)) != null) {
			dirty = true;
		}
	}

	/** Seconds of a row's last change. */
	public static long ts(JSONObject row) {
		return row.optLong("_ts");
	}

	public static boolean deleted(JSONObject row) {
		return row.optBoolean("_deleted");
	}

	/** A copy of the row without the store's own "_" fields. */
	public static JSONObject wire(JSONObject row) throws JSONException {
		JSONObject out = new JSONObject();
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			String k = keys.next();
			if (!k.startsWith("_")) {
				out.put(k, row.get(k));
			}
		}
		return out;
	}

	/** Stores bytes; returns the blob's id. */
	public long putBlob(byte[] data) throws IOException {
		long id = nextId();
		Files.write(new File(dir, "blobs/" + id).toPath(), data);
		return id;
	}

	/** A blob's bytes, or null. */
	public byte[] blob(long id) throws IOException {
		File f = new File(dir, "blobs/" + id);
		return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
	}

	/** Drops a blob (replaced photo). */
	public void removeBlob(long id) {
		new File(dir, "blobs/" + id).delete();
	}

	/** Ends a request: the next change gets a new timestamp, and changes are written out. */
	void endRequest() throws IOException, JSONException {
		stamp = 0;
		if (!dirty) {
			return;
		}
		JSONObject t = new JSONObject();
		for (Map.Entry<String, LinkedHashMap<String, JSONObject>> e : tables.entrySet()) {
			t.put(e.getKey(), new JSONArray(e.getValue().values()));
		}
		JSONObject all = new JSONObject();
		all.put("seq", seq);
		all.put("clock", clock);
		all.put("seeds", new JSONArray(seeds));
		all.put("tables", t);
		File tmp = new File(dir, "db.json.tmp");
		Files.write(tmp.toPath(), all.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), new File(dir, "db.json").toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
		dirty = false;
	}
}
