package com.selsadex.stubserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the web-service stand-in's lab orders, sharing and provider search, called in
 * process on a fresh store with the seed data: what an order creates and when it counts as
 * pending, prescriptions publishing an order, who may read and import a share, and the search's
 * order and filters.
 */
public class OrderShareAreaTest {
	private Store store;
	private JSONObject user;
	private JSONObject other;

	@Before
	public void setUp() throws Exception {
		store = new Store(Files.createTempDirectory("stub-data").toFile(), new File("stubs/server/seed"));
		user = newUser();
		other = newUser();
	}

	private JSONObject newUser() throws Exception {
		long id = store.nextId();
		Family.newPerson(store, id, id, "");
		return new JSONObject().put("userId", id).put("personId", id);
	}

	private Call call(JSONObject as, JSONObject json, byte[] file) {
		return new Call("m", json, null, store, "t", as, file, file == null ? null : "doc.jpg",
				new HashMap<String, String>(), "https://127.0.0.1:1/");
	}

	/** The reply text's JSON, or the refusal's code as a string. */
	private Object run(Handler h, JSONObject as, JSONObject json, byte[] file) throws Exception {
		try {
			Reply r = h.handle(call(as, json, file));
			String reply = new JSONObject(new String(r.body, StandardCharsets.UTF_8)).getString("reply");
			return reply.startsWith("[") ? new JSONArray(reply) : new JSONObject(reply);
		} catch (Fault f) {
			return f.code;
		}
	}

	private Object run(Handler h, JSONObject json) throws Exception {
		return run(h, user, json, null);
	}

	private JSONObject order(String codes, boolean publish) throws Exception {
		String tomorrow = new SimpleDateFormat(Dates.WIRE, Locale.ENGLISH).format(new Date(System.currentTimeMillis() + 86400000L));
		JSONObject o = new JSONObject().put("patientId", user.getString("personId")).put("accountCode", "MPL")
				.put("prefferedDate", tomorrow).put("locationId", "10").put("requestType", "LAB_VISIT")
				.put("codeIds", new JSONArray(codes));
		return publish ? o.put("publishOrders", true) : o;
	}

	@Test
	public void anOrderCreatesItsTestsAndStaysPendingUntilTheyAreReported() throws Exception {
		JSONObject placed = (JSONObject) run(OrderArea::orderPackageOrLab, order("[1001,1003]", true));
		assertEquals(470.0, placed.getDouble("price"), 0.001);
		assertEquals("1400", run(OrderArea::orderPackageOrLab, order("[1001]", true).put("prefferedDate", "01 Jan, 2020 10:00:00 AM")));
		assertEquals("1400", run(OrderArea::orderPackageOrLab, order("[9999]", true)));
		assertEquals("1400", run(OrderArea::orderPackageOrLab, order("[1001]", true).put("locationId", "20")));
		assertEquals("1403", run(OrderArea::orderPackageOrLab, other, order("[1001]", true), null));

		JSONObject ask = new JSONObject().put("patientId", user.getString("personId")).put("accountCode", "MPL");
		JSONObject previous = ((JSONArray) run(OrderArea::getPreviousOrders, ask)).getJSONObject(0);
		assertEquals(2, previous.getJSONArray("codes").length());
		assertEquals(placed.getString("orderGroupNumber"), previous.getString("orderGroupNumber"));
		assertEquals(1, ((JSONArray) run(OrderArea::getPendingOrders, ask)).length());
		for (JSONObject test : store.find("patientLabtests", "orderGroupNumber", placed.getString("orderGroupNumber"))) {
			assertEquals("PSCR", Master.mlovCode(store, test.optString("labStatusId")));
			store.put(test.put("labStatusId", Master.mlovId(store, "LabStatus", "COMPL")));
		}
		assertEquals(0, ((JSONArray) run(OrderArea::getPendingOrders, ask)).length());
	}

	@Test
	public void aPrescriptionOrderIsPublishedByItsLastUpload() throws Exception {
		assertEquals("1400", run(OrderArea::orderPackageOrLab, order("[]", true)));
		long encounterId = ((JSONObject) run(OrderArea::orderPackageOrLab, order("[]", false))).getLong("encounterId");
		assertEquals("AWAITING_PRESCRIPTION", store.get("labOrders", encounterId).getString("status"));
		byte[] picture = "picture".getBytes(StandardCharsets.UTF_8);
		JSONObject param = new JSONObject().put("encounterId", encounterId).put("objectId", encounterId)
				.put("fileName", "image/jpeg").put("fileExtension", "jpg").put("fileLength", picture.length + 1);
		assertEquals("1400", run(OrderArea::uploadPrescription, user, param, picture));
		param.put("fileLength", picture.length).put("publishOrders", true);
		assertEquals("1403", run(OrderArea::uploadPrescription, other, param, picture));
		run(OrderArea::uploadPrescription, user, param, picture);
		assertEquals("PUBLISHED", store.get("labOrders", encounterId).getString("status"));
		JSONObject file = store.first("objectAttachments", "objectId", encounterId);
		assertEquals("picture", new String(store.blob(file.getLong("_blobId")), StandardCharsets.UTF_8));
	}

	@Test
	public void aHospitalShareReachesOnlyTheLinkedMemberAndImportsOnce() throws Exception {
		JSONObject ask = new JSONObject().put("shareLogId", 951);
		assertEquals("1403", run(ShareArea::getShareData, ask));
		JSONObject member = Family.newPerson(store, user.getLong("userId"), 0, "132");
		store.put(member.put("hospitalPatientId", "501"));
		JSONArray shared = (JSONArray) run(ShareArea::getShareData, ask);
		assertEquals("MED", shared.getJSONObject(0).keys().next());
		JSONObject lab = shared.getJSONObject(4).getJSONArray("LTRS").getJSONObject(0);
		assertEquals(2, lab.getJSONArray("subLabtests").length());

		JSONObject imported = (JSONObject) run(ShareArea::importOrDiscard, new JSONObject(ask.toString()).put("shareStatus", "IMPORTED"));
		assertEquals(8, imported.getInt("count"));
		long patientId = Family.patientOf(store, member).getLong("patientId");
		JSONObject test = store.first("patientLabtests", "patientId", patientId);
		assertEquals(2, store.find("patientLabtestResults", "patientLabtestId", test.getLong("patientLabtestId")).size());
		assertEquals("1744", run(ShareArea::importOrDiscard, new JSONObject(ask.toString()).put("shareStatus", "DISCARDED")));

		JSONObject share = new JSONObject().put("patientId", patientId).put("doctorId", 601).put("shareTypes", new JSONArray("[\"MED\"]"));
		assertEquals("1403", run(ShareArea::shareData, other, share, null));
		long logId = ((JSONObject) run(ShareArea::shareData, share)).getLong("shareLogId");
		assertEquals(1, store.get("shareLogs", logId).getJSONArray("records").length());
		assertEquals("1418", run(ShareArea::shareData, share.put("shareTypes", new JSONArray("[\"DOCUMENT\"]"))));
	}

	@Test
	public void providerSearchFiltersAndPutsTheNearestFirst() throws Exception {
		JSONObject q = new JSONObject().put("name", "").put("searchType", "HOSPITAL").put("latitude", "18.52")
				.put("longitude", "73.85");
		JSONArray hits = (JSONArray) run(PlacesArea::searchLocationOf, null, q, null);
		assertEquals("Lakeside Clinic", hits.getJSONObject(0).getString("name"));
		assertEquals(3, hits.length());
		assertEquals(2, ((JSONArray) run(PlacesArea::searchLocationOf, null, q.put("city", "pune"), null)).length());
		assertEquals(1, ((JSONArray) run(PlacesArea::searchLocationOf, null, q.put("isFromSelsadex", true), null)).length());
	}
}
