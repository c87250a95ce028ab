package com.selsadex.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules of the record app's calls on the web-service stand-in: a member's records are the
 * family's own, incremental reads return what changed after lastTimestamp (deletions included),
 * and a booked slot is taken.
 */
public class RecordAreasTest {
	private static StubServer server;
	private static SSLContext tls;
	private static String tokenA;
	private static String tokenB;
	private static long patientA;
	private static long patientB;

	@BeforeClass
	public static void startServer() throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server/truststore.p12")) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		server = StubServer.start(0, Files.createTempDirectory("stub-data").toFile());
		JSONObject a = register("ra@mail.example", "9000000011");
		JSONObject b = register("rb@mail.example", "9000000012");
		tokenA = a.getString("token");
		tokenB = b.getString("token");
		patientA = a.getLong("personId");
		patientB = b.getLong("personId");
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/** GET XtrWS/PatientApp?token=T&method=JSON; returns the envelope. */
	private static JSONObject call(String method, JSONObject json, String token) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.port() + "/XtrWS/PatientApp?token="
				+ token + "&" + method + "=" + URLEncoder.encode(json.toString(), "UTF-8")).openConnection();
		c.setSSLSocketFactory(tls.getSocketFactory());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return new JSONObject(out.toString("UTF-8"));
	}

	private static JSONObject register(String userName, String phone) throws Exception {
		JSONArray contacts = new JSONArray().put(new JSONObject().put("contact", phone).put("telecomEquipmentTypeMlovCode", "CP"));
		return new JSONObject(call("registerPatient", new JSONObject().put("userName", userName).put("password", "secret1")
				.put("contacts", contacts), "").getString("reply"));
	}

	private static JSONObject labTest(long patientId, String codeId) throws Exception {
		return new JSONObject().put("codeId", codeId).put("codeDescription", "test").put("patientId", patientId)
				.put("recommendedDate", "05 Mar, 2024 10:00:00 AM").put("recommendedBy", "Dr X").put("labStatusId", "191");
	}

	private static JSONArray labTests(String since) throws Exception {
		JSONObject q = new JSONObject().put("patientId", patientA).put("labLastTimestamp", since);
		return new JSONObject(call("getPatientLabTestAndTestPackageWithLastTimestamp", q, tokenA).getString("reply"))
				.getJSONArray("patientLabTests");
	}

	@Test
	public void recordsOfAnotherFamilyAreRefused() throws Exception {
		JSONObject saved = new JSONObject(call("addOrUpdatePatientLabtest", labTest(patientA, "1001"), tokenA).getString("reply"));
		assertEquals("1403", call("addOrUpdatePatientLabtest", labTest(patientA, "1001"), tokenB).getString("msgToClient"));
		assertEquals("1403", call("deletePatientLabtest", saved, tokenB).getString("msgToClient"));
		assertEquals("1403", call("getPatientAllergiesWithTimestamp", new JSONObject().put("patientId", patientA), tokenB)
				.getString("msgToClient"));
		// B's own member cannot take A's lab test over either.
		assertEquals("1403", call("addOrUpdatePatientLabtest", labTest(patientB, "1001").put("patientLabtestId",
				saved.getLong("patientLabtestId")), tokenB).getString("msgToClient"));
		assertEquals("1400", call("addOrUpdatePatientLabtest", labTest(patientA, "99"), tokenA).getString("msgToClient"));
	}

	@Test
	public void incrementalReadsReturnChangesAndDeletionsAfterLastTimestamp() throws Exception {
		JSONObject first = new JSONObject(call("addOrUpdatePatientLabtest", labTest(patientA, "1002"), tokenA).getString("reply"));
		JSONObject second = new JSONObject(call("addOrUpdatePatientLabtest", labTest(patientA, "1003"), tokenA).getString("reply"));
		assertEquals("success", call("deletePatientLabtest", first, tokenA).getString("msgToClient"));

		JSONArray changed = labTests(first.getString("lastTimestamp"));
		assertEquals(2, changed.length());
		for (int i = 0; i < changed.length(); i++) {
			JSONObject t = changed.getJSONObject(i);
			assertEquals(t.getLong("patientLabtestId") == first.getLong("patientLabtestId"), t.getBoolean("isDeleted"));
		}
		String last = changed.getJSONObject(0).getString("lastTimestamp");
		for (int i = 1; i < changed.length(); i++) {
			String ts = changed.getJSONObject(i).getString("lastTimestamp");
			last = Dates.parse(ts) > Dates.parse(last) ? ts : last;
		}
		assertEquals(0, labTests(last).length());
		JSONArray all = labTests(null);
		for (int i = 0; i < all.length(); i++) {
			assertFalse(all.getJSONObject(i).getBoolean("isDeleted"));
		}
		assertTrue(all.toString().contains("\"patientLabtestId\":" + second.getLong("patientLabtestId")));
	}

	@Test
	public void aBookedSlotIsTakenUntilCancelled() throws Exception {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 7);
		while (day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(day.getTime());
		JSONObject slots = new JSONObject().put("userId", "601").put("accountId", 2).put("dayPeriod", "MORN")
				.put("dateTime", Dates.format(Dates.parse(date + " 08:00:00")));
		JSONObject booking = new JSONObject().put("doctorId", "601").put("locationId", "20").put("personId", patientA)
				.put("chiefComplaint", "cough").put("appointmentDate", date + " 10:00:00");
		String free = "[{\"startTime\":\"" + Dates.format(Dates.parse(date + " 09:00:00")) + "\",\"endTime\":\""
				+ Dates.format(Dates.parse(date + " 12:00:00")) + "\"}]";
		assertEquals(free, call("getAvailableTimeSlotForDoctor", slots, tokenA).getString("reply"));

		long id = Long.parseLong(call("addAppoimentsFromPerson", booking, tokenA).getString("reply"));
		assertEquals("1111", call("addAppoimentsFromPerson", booking.put("personId", patientB), tokenB).getString("msgToClient"));
		assertEquals(2, new JSONArray(call("getAvailableTimeSlotForDoctor", slots, tokenA).getString("reply")).length());
		assertEquals("1403", call("cancelAppointment", new JSONObject().put("appoimentId", id), tokenB).getString("msgToClient"));
		assertEquals("successwithresponse", call("cancelAppointment", new JSONObject().put("appoimentId", id), tokenA)
				.getString("msgToClient"));
		assertEquals(free, call("getAvailableTimeSlotForDoctor", slots, tokenA).getString("reply"));
	}
}
