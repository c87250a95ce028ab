/*
 * Part of the stand-in for the apps' web service (stubs/server): look-ups in the seeded master data
 * (sync tables Mlov, MlovType, Account, AccountConfiguration; server table settings).
 */
package com.selsadex.stubserver;

import org.json.JSONObject;

/**
 * Master-data look-ups shared by the areas.
 */
public final class Master {

	private Master() {
	}

	/** Value text of an Mlov id ("Male", "Self"...); "" when unknown. */
	public static String mlovValue(Store store, Object mlovId) {
		JSONObject row = store.get("Mlov", mlovId);
		return row == null ? "" : row.optString("value");
	}

	/** Code of an Mlov id ("CP", "COMPL"...); "" when unknown. */
	public static String mlovCode(Store store, Object mlovId) {
		JSONObject row = store.get("Mlov", mlovId);
		return row == null ? "" : row.optString("code");
	}

	/** Mlov id of a code within an Mlov type (any type when type is null); 0 when unknown. */
	public static long mlovId(Store store, String type, String code) {
		JSONObject t = type == null ? null : store.first("MlovType", "mlov_type", type);
		for (JSONObject row : store.find("Mlov", "code", code)) {
			if (t == null || row.optLong("mlov_type_id") == t.optLong("mlov_type_id")) {
				return row.optLong("mlov_id");
			}
		}
		return 0;
	}

	/** Whether an Mlov id belongs to the named Mlov type. */
	public static boolean isMlov(Store store, String type, Object mlovId) {
		JSONObject row = store.get("Mlov", mlovId);
		JSONObject t = store.first("MlovType", "mlov_type", type);
		return row != null && t != null && row.optLong("mlov_type_id") == t.optLong("mlov_type_id");
	}

	/** The Account row with this code (case-insensitive), or null. */
	public static JSONObject account(Store store, String code) {
		if (code == null || code.trim().length() == 0) {
			return null;
		}
		for (JSONObject row : store.rows("Account")) {
			if (row.optString("code").equalsIgnoreCase(code.trim())) {
				return row;
			}
		}
		return null;
	}

	/** Value of a global AccountConfiguration code, or def. */
	public static String config(Store store, String code, String def) {
		for (JSONObject row : store.find("AccountConfiguration", "code", code)) {
			if (row.optString("account_id").length() == 0 || row.isNull("account_id")) {
				return row.optString("value");
			}
		}
		return def;
	}

	/** A server setting (table settings, seeded), or def. */
	public static String setting(Store store, String name, String def) {
		JSONObject row = store.get("settings", name);
		return row == null ? def : row.optString("value", def);
	}
}
