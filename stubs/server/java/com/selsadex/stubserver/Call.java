/*
 * Part of the stand-in for the apps' web service (stubs/server): one incoming call as the handlers
 * see it.
 */
package com.selsadex.stubserver;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The method name, its JSON parameters, the caller's session and, for uploads, the file.
 */
public final class Call {
	/** Method name the call was routed on. */
	public final String method;
	/** Parameters; an empty object when the call sent an array. */
	public final JSONObject json;
	/** Parameters when the call sent a JSON array (getRecognitionById), else null. */
	public final JSONArray array;
	public final Store store;
	/** Token the call carried (query token=, Authorization, param.sessionToken), or null. */
	public final String token;
	/** The session's user row when the token names a live session, else null. */
	public final JSONObject user;
	/** Uploaded part "data" of a multipart call, else null. */
	public final byte[] file;
	/** File name of the uploaded part, else null. */
	public final String fileName;
	/** Decoded query parameters. */
	public final Map<String, String> query;
	/** This server's address, "https://127.0.0.1:PORT/". */
	public final String base;

	Call(String method, JSONObject json, JSONArray array, Store store, String token, JSONObject user, byte[] file,
			String fileName, Map<String, String> query, String base) {
		this.method = method;
		this.json = json;
		this.array = array;
		this.store = store;
		this.token = token;
		this.user = user;
		this.file = file;
		this.fileName = fileName;
		this.query = query;
		this.base = base;
	}

	/** The caller's user id; sessionTimedOut when the call has no session. */
	public long userId() {
		if (user == null) {
			throw new Fault(Codes.SESSION_TIMED_OUT, "no session");
		}
		return user.optLong("userId");
	}

	/** Trimmed text of a parameter; "" when absent or null. */
	public String str(String key) {
		Object v = json.opt(key);
		return v == null || v == JSONObject.NULL ? "" : v.toString().trim();
	}

	/** Non-blank text of a parameter, or 1400. */
	public String need(String key) {
		String v = str(key);
		if (v.length() == 0) {
			throw new Fault(Codes.INVALID_DATA, "missing " + key);
		}
		return v;
	}

	/** A number parameter (numbers may come as text); def when absent, blank or "null"; 1400 when no number. */
	public long num(String key, long def) {
		String v = str(key);
		if (v.length() == 0 || v.equals("null")) {
			return def;
		}
		try {
			return (long) Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw new Fault(Codes.INVALID_DATA, key + " is no number: " + v);
		}
	}

	/** A required number parameter, or 1400. */
	public long needNum(String key) {
		long v = num(key, Long.MIN_VALUE);
		if (v == Long.MIN_VALUE) {
			throw new Fault(Codes.INVALID_DATA, "missing " + key);
		}
		return v;
	}

	/** A boolean parameter (true or "true"); false when absent. */
	public boolean flag(String key) {
		return str(key).equalsIgnoreCase("true");
	}

	/** Text with "{base}" replaced by this server's address (seeded image and file URLs). */
	public String expand(String text) {
		return text == null ? "" : text.replace("{base}", base);
	}
}
