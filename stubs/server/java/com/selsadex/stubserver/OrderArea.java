/*
 * Part of the stand-in for the apps' web service (stubs/server): lab orders - booking lab tests
 * or a health package with prescription pictures, the previous and pending orders, and the
 * record app's order mailed to a lab (DocumentArea's getFile serves the order files).
 */
package com.selsadex.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order is a "labOrders" row (key encounterId; patientId, userId, orderGroupNumber =
 * account code + "-" + encounterId, locationId, locationName, vendorCode = the code of the
 * location's Account, requestType LAB_VISIT or HOME_VISIT, prefferedDate, area, cityId, stateId,
 * zipCodeId, codeIds, testPackageId, price, status AWAITING_PRESCRIPTION until its last
 * prescription arrives, else PUBLISHED). It adds one "patientLabtests" row per test (LabStatus
 * PSCR, recommendedDate = the preferred date, orderGroupNumber, vendorCode) and a
 * "patientTestPackages" row for a package; prescriptions are "objectAttachments" of the order
 * (objectId = encounterId, objectTypeId ENC, file in blob "_blobId"). Prices come from the
 * catalogue "labtests" and the sync table TestPackage. An order the record app mails to a lab is
 * a "labRequests" row.
 */
final class OrderArea implements Area {

	@Override
	public void register(Routes r) {
		r.auth("orderPackageOrLab", OrderArea::orderPackageOrLab);
		r.auth("uploadOrDeleteAttachmentToObject", OrderArea::uploadPrescription);
		r.auth("getPreviousOrders", OrderArea::getPreviousOrders);
		r.auth("getPreviousOrdersWithTimestamp", OrderArea::getPendingOrders);
		r.auth("addOrderForLab", OrderArea::addOrderForLab);
	}

	/**
	 * Books tests (codeIds) and/or a package (testPackageId) at a lab location for a member of the
	 * caller's family: {"patientId","locationId","accountCode","prefferedDate","requestType",
	 * "area" (home visit),"cityId"?,"stateId"?,"zipCodeId"?,"publishOrders"?}. The date may be at
	 * most a day past; the location must be of the accountCode's lab; an order without tests or package must
	 * wait for a prescription (no publishOrders). The price is the catalogue's.
	 * {"encounterId","orderGroupNumber","price"}.
	 */
	static Reply orderPackageOrLab(Call call) throws Exception {
		Store store = call.store;
		long patientId = Family.patientId(call, "patientId");
		JSONObject location = store.get("Location", call.need("locationId"));
		JSONObject account = location == null ? null : store.get("Account", location.optString("account_id"));
		JSONObject asked = Master.account(store, call.str("accountCode"));
		if (account == null || (asked != null && asked.optLong("account_id") != account.optLong("account_id"))) {
			throw new Fault(Codes.INVALID_DATA, "no location " + call.str("locationId") + " of this lab");
		}
		long date = Dates.parse(call.need("prefferedDate"));
		if (date < System.currentTimeMillis() / 1000L - 86400) {
			throw new Fault(Codes.INVALID_DATA, "preferred date is past or no date: " + call.str("prefferedDate"));
		}
		String type = call.need("requestType");
		JSONObject order = new JSONObject().put("patientId", patientId).put("userId", call.userId());
		if (type.equals("HOME_VISIT")) {
			order.put("area", call.need("area"));
			String[][] refs = { { "cityId", "cities" }, { "stateId", "states" }, { "zipCodeId", "zipcodes" } };
			for (String[] ref : refs) {
				if (call.num(ref[0], 0) != 0 && store.get(ref[1], call.num(ref[0], 0)) == null) {
					throw new Fault(Codes.INVALID_DATA, "no " + ref[0] + " " + call.str(ref[0]));
				}
				order.put(ref[0], call.num(ref[0], 0));
			}
		} else if (!type.equals("LAB_VISIT")) {
			throw new Fault(Codes.INVALID_DATA, "requestType " + type);
		}
		double price = 0;
		List<JSONObject> tests = new ArrayList<JSONObject>();
		JSONArray codes = call.json.optJSONArray("codeIds");
		for (int i = 0; codes != null && i < codes.length(); i++) {
			JSONObject test = store.get("labtests", codes.get(i).toString());
			if (test == null) {
				throw new Fault(Codes.INVALID_DATA, "no lab test " + codes.get(i));
			}
			tests.add(test);
			price += test.optDouble("price", 0);
		}
		JSONObject pkg = null;
		if (call.num("testPackageId", 0) != 0) {
			pkg = store.get("TestPackage", call.num("testPackageId", 0));
			if (pkg == null) {
				throw new Fault(Codes.INVALID_DATA, "no package " + call.str("testPackageId"));
			}
			price += pkg.optDouble("price", 0);
		}
		if (tests.isEmpty() && pkg == null && call.flag("publishOrders")) {
			throw new Fault(Codes.INVALID_DATA, "nothing ordered");
		}
		String when = Dates.format(date);
		order.put("locationId", location.optLong("location_id")).put("locationName", location.optString("location_name"))
				.put("vendorCode", account.optString("code")).put("requestType", type).put("prefferedDate", when)
				.put("codeIds", codes == null ? new JSONArray() : codes).put("testPackageId", call.num("testPackageId", 0))
				.put("price", price).put("status", call.flag("publishOrders") ? "PUBLISHED" : "AWAITING_PRESCRIPTION");
		store.insert("labOrders", "encounterId", order);
		long encounterId = order.optLong("encounterId");
		String group = account.optString("code") + "-" + encounterId;
		order.put("orderGroupNumber", group);
		for (JSONObject test : tests) {
			store.insert("patientLabtests", "patientLabtestId", new JSONObject().put("patientId", patientId)
					.put("codeId", test.optLong("codeId")).put("description", test.optString("description"))
					.put("recommendedDate", when).put("recommendedBy", "").put("notes", test.optString("notes"))
					.put("labStatusId", Master.mlovId(store, "LabStatus", "PSCR")).put("isAbnormal", false)
					.put("orderGroupNumber", group).put("vendorCode", account.optString("code")));
		}
		if (pkg != null) {
			store.insert("patientTestPackages", "patientTestPackageId", new JSONObject().put("patientId", patientId)
					.put("testpackageId", pkg.optLong("test_package_id")).put("encounterId", encounterId)
					.put("onDate", when));
		}
		StubServer.log("order " + group + " for patient " + patientId + ": " + tests.size() + " test(s)"
				+ (pkg == null ? "" : ", package " + pkg.optString("package_name")) + ", " + price);
		return Reply.ok(new JSONObject().put("encounterId", encounterId).put("orderGroupNumber", group).put("price", price));
	}

	/** The order of a member of the caller's family: 1204 for none, 1403 for another's. */
	private static JSONObject order(Call call, long encounterId) throws JSONException {
		JSONObject order = call.store.get("labOrders", encounterId);
		if (order == null) {
			throw new Fault(Codes.NO_DATA, "no order " + encounterId);
		}
		Family.patient(call, order.optLong("patientId"));
		return order;
	}

	/**
	 * Upload (param {"encounterId","objectId","objectTypeId","attachmentCategoryId","fileName",
	 * "fileExtension","fileLength","publishOrders"?}, part "data"): a prescription picture of the
	 * caller's order; publishOrders (sent with the last one) publishes the order.
	 * {"objectAttachmentId"}.
	 */
	static Reply uploadPrescription(Call call) throws Exception {
		Store store = call.store;
		JSONObject order = order(call, call.needNum("encounterId"));
		if (call.num("objectId", order.optLong("encounterId")) != order.optLong("encounterId")) {
			throw new Fault(Codes.INVALID_DATA, "objectId is not the order");
		}
		JSONObject row = new JSONObject().put("patientId", order.optLong("patientId"))
				.put("objectId", order.optLong("encounterId")).put("encounterId", order.optLong("encounterId"))
				.put("objectTypeId", Rows.mlov(call, "objectTypeId", "AlertObjectType", "ENC"))
				.put("attachmentCategoryId", Rows.mlov(call, "attachmentCategoryId", "AttachmentCategory", "ENC_ATTACH"))
				.put("fileName", call.need("fileName")).put("fileExtension", call.str("fileExtension"));
		row.put("_blobId", Rows.upload(call));
		store.insert("objectAttachments", "objectAttachmentId", row);
		row.put("filePath", row.optLong("objectAttachmentId") + "." + call.str("fileExtension"));
		if (call.flag("publishOrders")) {
			order.put("status", "PUBLISHED");
			store.put(order);
		}
		return Reply.ok(new JSONObject().put("objectAttachmentId", row.optLong("objectAttachmentId")));
	}

	/** A member's orders at the accountCode's lab (any lab when it names none), newest first. */
	private static List<JSONObject> orders(Call call) throws JSONException {
		long patientId = Family.patientId(call, "patientId");
		JSONObject account = Master.account(call.store, call.str("accountCode"));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : call.store.find("labOrders", "patientId", patientId)) {
			if (account == null || o.optString("vendorCode").equals(account.optString("code"))) {
				out.add(0, o);
			}
		}
		return out;
	}

	/**
	 * {"patientId","accountCode","locationId"}: the member's lab-test orders, newest first, each
	 * [{"codes":[{"codeId","description","price","notes"}],"orderGroupNumber","locationName",
	 * "recommendedDate","codePrice"}] at today's catalogue prices.
	 */
	static Reply getPreviousOrders(Call call) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject o : orders(call)) {
			JSONArray codes = new JSONArray();
			double total = 0;
			JSONArray ids = o.optJSONArray("codeIds");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject test = call.store.get("labtests", ids.get(i).toString());
				if (test != null) {
					codes.put(new JSONObject().put("codeId", test.optLong("codeId"))
							.put("description", test.optString("description")).put("price", test.optDouble("price", 0))
							.put("notes", test.optString("notes")));
					total += test.optDouble("price", 0);
				}
			}
			if (codes.length() > 0) {
				out.put(new JSONObject().put("codes", codes).put("orderGroupNumber", o.optString("orderGroupNumber"))
						.put("locationName", o.optString("locationName"))
						.put("recommendedDate", o.optString("prefferedDate")).put("codePrice", total));
			}
		}
		return Reply.ok(out);
	}

	/**
	 * Whether an order still waits for results: one of its live tests is neither complete nor has
	 * a report, its package has no report, or it holds only a prescription.
	 */
	private static boolean pending(Store store, JSONObject o, List<String> names) throws JSONException {
		boolean open = o.optJSONArray("codeIds").length() == 0 && o.optLong("testPackageId") == 0;
		for (JSONObject t : store.find("patientLabtests", "orderGroupNumber", o.optString("orderGroupNumber"))) {
			names.add(t.optString("description"));
			open |= !Master.mlovCode(store, t.optString("labStatusId")).equals("COMPL")
					&& store.first("patientLabtestReports", "patientLabtestId", t.optLong("patientLabtestId")) == null;
		}
		JSONObject pkg = store.first("patientTestPackages", "encounterId", o.optLong("encounterId"));
		if (pkg != null) {
			JSONObject info = store.get("TestPackage", pkg.optLong("testpackageId"));
			names.add(info == null ? "" : info.optString("package_name"));
			boolean report = pkg.optString("reportReceivedOn").length() > 0;
			for (JSONObject a : store.find("objectAttachments", "objectId", pkg.optLong("patientTestPackageId"))) {
				report |= Master.mlovCode(store, a.optString("objectTypeId")).equals("PT_PCKG");
			}
			open |= !report;
		}
		return open;
	}

	/**
	 * {"patientId","accountCode","lastTimestamp"?}: the member's orders (changed after
	 * lastTimestamp), newest first: [{"orderGroupNumber","locationName","recommendedDate",
	 * "codeDescriptionList","status","price","lastTimestamp"}]; status is PENDING while an order
	 * waits for results, the value the lab reports screen lists under "Pending", and COMPL after,
	 * which replaces the screen's stored PENDING row.
	 */
	static Reply getPendingOrders(Call call) throws Exception {
		long since = Dates.parse(call.str("lastTimestamp"));
		JSONArray out = new JSONArray();
		for (JSONObject o : orders(call)) {
			List<String> names = new ArrayList<String>();
			boolean open = pending(call.store, o, names);
			if (Store.ts(o) > since) {
				out.put(new JSONObject().put("orderGroupNumber", o.optString("orderGroupNumber"))
						.put("locationName", o.optString("locationName"))
						.put("recommendedDate", o.optString("prefferedDate")).put("codeDescriptionList", new JSONArray(names))
						.put("status", open ? "PENDING" : "COMPL").put("price", o.optDouble("price", 0))
						.put("lastTimestamp", Dates.format(Store.ts(o))));
			}
		}
		return Reply.ok(out);
	}

	/**
	 * The record app's order of prescribed tests from a lab it found: {"patientLabtestIds",
	 * "accountName","accountEmail","name","cellPhoneNo","area","cityName","zipCodeName"}. Each test
	 * must be the caller's and not complete; the lab is mailed. {"labRequestId"}.
	 */
	static Reply addOrderForLab(Call call) throws Exception {
		Store store = call.store;
		String email = call.need("accountEmail");
		JSONArray ids = call.json.optJSONArray("patientLabtestIds");
		if (!ShareArea.isEmail(email) || ids == null || ids.length() == 0) {
			throw new Fault(Codes.INVALID_DATA, "no lab e-mail or no tests");
		}
		for (String k : new String[] { "area", "cityName", "zipCodeName" }) {
			call.need(k);
		}
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject test = Rows.owned(call, "patientLabtests", "patientLabtestId", ids.get(i).toString());
			if (Master.mlovCode(store, test.optString("labStatusId")).equals("COMPL")) {
				throw new Fault(Codes.INVALID_DATA, "lab test " + ids.get(i) + " is complete");
			}
			body.append(test.optString("description")).append(" (").append(test.optString("recommendedDate"))
					.append(")\n");
		}
		JSONObject row = new JSONObject().put("userId", call.userId()).put("patientLabtestIds", ids);
		for (String k : new String[] { "name", "cellPhoneNo", "area", "cityName", "zipCodeName", "accountName" }) {
			row.put(k, call.str(k));
		}
		row.put("accountEmail", email);
		store.insert("labRequests", "labRequestId", row);
		body.append("Patient: ").append(call.str("name")).append(", ").append(call.str("cellPhoneNo")).append("\nAddress: ")
				.append(call.str("area")).append(", ").append(call.str("cityName")).append(" ").append(call.str("zipCodeName"));
		ShareArea.mail(store, email, "Lab test order for " + call.str("accountName"), body.toString());
		return Reply.ok(new JSONObject().put("labRequestId", row.optLong("labRequestId")));
	}
}
