/*
 * Part of the stand-in for the apps' web service (stubs/server): start-up synchronisation of the
 * master tables - getTotalTableCount, getUpdatedTable, downloadData.
 */
package com.selsadex.stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The master tables are stored under their sync names with the apps' column names as fields
 * (seeded from stubs/server/seed). downloadData writes a table's rows as text, one row per line,
 * fields in the column order of LAYOUTS separated by "|" (which values never contain): the columns
 * last_timestamp / updated_date carry the row's change time as "yyyy-MM-dd HH:mm:ss", isDeleted /
 * is_deleted 1 for a deleted row, "{base}" in a value becomes this server's address. Only rows changed after the request's lastTimestamp go out. With an accountCode that names
 * an Account, rows of other accounts (column account_id) are left out.
 */
final class SyncArea implements Area {

	/** Column order of each sync table as the apps parse it; updateTableId = position + 1. */
	static final Map<String, String[]> LAYOUTS = new LinkedHashMap<String, String[]>();

	static {
		layout("MlovType", "mlov_type_id", "mlov_type", "isDeleted");
		layout("Mlov", "mlov_id", "code", "value", "mlov_type_id", "isDeleted");
		layout("DoctorSpecialization", "specialization_id", "specialization", "isDeleted", "code", "canShow");
		layout("Enterprise", "enterprise_id", "enterprise_code", "enterprise_name", "contact_work", "email", "website",
				"is_active", "last_timestamp");
		layout("Account", "account_id", "account_name", "street", "area", "contact_work", "email", "website", "isActive",
				"country", "state", "city", "zipcode", "updated_date", "code", "enterprise_id", "account_care_type_id");
		layout("Location", "location_id", "location_name", "street", "area", "account_id", "primary_number",
				"secondary_number", "location_email", "fax_number", "isDeleted", "primary_contact_type",
				"secondary_contact_type", "country", "state", "city", "zipcode", "last_timestamp", "url", "latitude",
				"longitude", "locationType", "spare", "city_id", "isPrimary");
		layout("AccountContact", "account_contact_id", "account_id", "location_id", "department_id", "description",
				"contact", "is_primary", "is_deleted", "last_timestamp");
		layout("Department", "department_id", "name", "is_deleted", "last_timestamp");
		layout("ServiceType", "service_type_id", "service_type_name", "description", "background_image",
				"foreground_image", "url", "isStdService", "last_timestamp", "isDeleted");
		layout("Services", "service_id", "service_name", "service_type_id", "service_description", "last_timestamp",
				"isDeleted");
		layout("ServiceImage", "service_image_id", "service_id", "foreground_image", "background_image", "url",
				"last_timestamp", "isDeleted");
		layout("ServiceFeature", "service_feature_id", "service_id", "key_feature", "media_content", "isMediaContent",
				"last_timestamp", "isDeleted", "parent_service_feature_id", "sequence_number");
		layout("AccountServices", "account_service_id", "service_id", "service_name", "service_type_id", "description",
				"notes", "url", "location_id", "qos_type_id", "last_timestamp", "sequence_number", "is_deleted", "code");
		layout("AccountServiceDoctor", "account_service_doctor_id", "account_service_id", "doctor_id", "isDeleted",
				"last_timestamp");
		layout("AccountServiceContact", "account_service_contact_id", "contact", "telecom_use_code_id",
				"telecom_equipment_type_id", "isPrimary", "account_service_id", "isDeleted", "last_timestamp");
		layout("TestPackage", "test_package_id", "package_name", "code", "from_age", "to_age", "price", "is_deleted",
				"last_timestamp", "description", "city_id");
		layout("Recognition", "recognition_id", "recognition_name", "account_id", "recognition_type", "description",
				"image", "last_timestamp", "isDeleted", "thumbUrl", "eventDate");
		layout("Doctor", "doctor_id", "fname", "lname", "specialization_id", "user_id", "prefix_id", "degree",
				"cellphone", "workphone", "email", "is_deleted", "is_demo");
		layout("UserLocation", "user_location_id", "user_id", "location_id", "last_timestamp");
		layout("UserLocationWorkingHours", "user_location_working_hours_id", "user_id", "location_id", "weekday",
				"from_time", "to_time", "last_timestamp", "is_deleted");
		layout("Groups", "group_id", "group_name", "group_sequence_no", "is_deleted");
		layout("PHRVital", "vital_id", "vital_name", "vital_code", "mlov_id", "to_age", "from_age", "vital_unit",
				"min_value", "max_value", "is_deleted", "sequence_number", "steps", "vital_type_id");
		layout("PHRVitalRange", "vital_range_id", "vital_id", "range_id", "to_age", "from_age", "from_value",
				"to_value", "gender_id", "is_deleted");
		layout("VitalGroup", "vital_group_id", "vital_id", "group_id", "picker", "sequence_no", "is_deleted");
		layout("Questions", "questions_id", "question", "isDeleted", "last_timestamp", "answer_mode_id",
				"answer_from_id", "hasExplaination");
		layout("AccountConfiguration", "account_configuration_id", "value", "ac_configuration_id", "code", "isDeleted",
				"last_timestamp", "account_id", "enterprise_id");
	}

	private static void layout(String table, String... columns) {
		LAYOUTS.put(table, columns);
	}

	@Override
	public void register(Routes routes) {
		routes.open("getTotalTableCount", SyncArea::getTotalTableCount);
		routes.open("getUpdatedTable", SyncArea::getUpdatedTable);
		routes.open("downloadData", SyncArea::downloadData);
	}

	/** The table's name as LAYOUTS spells it (the apps compare names ignoring case), or null. */
	private static String tableName(String name) {
		for (String t : LAYOUTS.keySet()) {
			if (t.equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}

	/** Rows (deleted ones too) changed after the call's lastTimestamp and visible to its accountCode. */
	private static List<JSONObject> changed(Call call, String table) {
		long since = Dates.parse(call.str("lastTimestamp"));
		JSONObject account = Master.account(call.store, call.str("accountCode"));
		List<String> columns = Arrays.asList(LAYOUTS.get(table));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject row : call.store.all(table)) {
			if (Store.ts(row) <= since) {
				continue;
			}
			if (account != null && columns.contains("account_id")) {
				String a = row.isNull("account_id") ? "" : row.optString("account_id");
				if (a.length() > 0 && !a.equals(account.optString("account_id"))) {
					continue;
				}
			}
			out.add(row);
		}
		return out;
	}

	/** {"lastTimestamp"?}: {"totalTableCount"} - how many tables changed after it. */
	static Reply getTotalTableCount(Call call) throws Exception {
		int count = 0;
		for (String table : LAYOUTS.keySet()) {
			if (!changed(call, table).isEmpty()) {
				count++;
			}
		}
		return Reply.ok(new JSONObject().put("totalTableCount", count));
	}

	/** {"lastTimestamp"?,"accountCode"?}: one entry per changed table. */
	static Reply getUpdatedTable(Call call) throws Exception {
		JSONArray out = new JSONArray();
		int position = 0;
		for (String table : LAYOUTS.keySet()) {
			position++;
			List<JSONObject> rows = changed(call, table);
			if (rows.isEmpty()) {
				continue;
			}
			long last = 0;
			for (JSONObject row : rows) {
				last = Math.max(last, Store.ts(row));
			}
			JSONObject entry = new JSONObject();
			entry.put("updateTableId", String.valueOf(position));
			entry.put("tableName", table);
			entry.put("lastTimestamp", Dates.format(last));
			entry.put("isDeleted", "false");
			entry.put("updateCount", String.valueOf(rows.size()));
			out.put(entry);
		}
		return Reply.ok(out);
	}

	/** {"tableName","lastTimestamp"?,"accountCode"?}: the changed rows as pipe text; "" for an unknown table. */
	static Reply downloadData(Call call) throws Exception {
		String table = tableName(call.str("tableName"));
		if (table == null) {
			return Reply.text("");
		}
		String[] columns = LAYOUTS.get(table);
		StringBuilder text = new StringBuilder();
		for (JSONObject row : changed(call, table)) {
			for (int i = 0; i < columns.length; i++) {
				String c = columns[i];
				String v;
				if (c.equals("last_timestamp") || c.equals("updated_date")) {
					v = Dates.sortable(Store.ts(row));
				} else if (c.equals("isDeleted") || c.equals("is_deleted")) {
					v = Store.deleted(row) ? "1" : "0";
				} else {
					v = row.isNull(c) ? "" : call.expand(row.optString(c));
				}
				if (i > 0) {
					text.append('|');
				}
				text.append(v.replace('|', '/').replace('\n', ' ').replace('\r', ' '));
			}
			text.append('\n');
		}
		return Reply.text(text.toString());
	}
}
