package com.selsadex.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the web-service stand-in over HTTPS the way the apps call it: query-encoded JSON, the
 * REST login, the envelope with its reply re-parsed, and the pipe rows of the table sync split as
 * the apps split them.
 */
public class StubServerTest {
	private static StubServer server;
	private static SSLContext tls;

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
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	private static HttpsURLConnection open(String path) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + server.port() + "/" + path).openConnection();
		c.setSSLSocketFactory(tls.getSocketFactory());
		return c;
	}

	private static String read(HttpsURLConnection c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	/** GET XtrWS/servlet?token=T&method=JSON; returns the envelope. */
	private static JSONObject call(String method, JSONObject json, String token) throws Exception {
		String q = (token != null ? "token=" + token : "") + "&" + method + "=" + URLEncoder.encode(json.toString(), "UTF-8");
		return new JSONObject(read(open("XtrWS/PatientApp?" + q)));
	}

	private static String download(JSONObject json) throws Exception {
		return read(open("XtrWS/ClientAccess?&downloadData=" + URLEncoder.encode(json.toString(), "UTF-8")));
	}

	@Test
	public void servedKeyMatchesThePinTheAppsRead() throws Exception {
		HttpsURLConnection c = open("XtrWS/files/location-10.png");
		assertEquals(200, c.getResponseCode());
		Certificate leaf = c.getServerCertificates()[0];
		String pin = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(leaf.getPublicKey().getEncoded()));
		String xml = new String(Files.readAllBytes(new File("src/main/res/values/server.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains(">" + pin + "<"));
	}

	@Test
	public void registerVerifyLoginAndFamily() throws Exception {
		JSONArray contacts = new JSONArray()
				.put(new JSONObject().put("isPrimary", true).put("contact", "t1@mail.example")
						.put("telecomEquipmentTypeMlovCode", "X_400").put("telecomUseCodeMlovCode", "NET"))
				.put(new JSONObject().put("isPrimary", true).put("contact", "9000000001")
						.put("telecomEquipmentTypeMlovCode", "CP").put("telecomUseCodeMlovCode", "PRN"));
		JSONObject reg = call("registerPatient", new JSONObject().put("contacts", contacts).put("userName", "t1@mail.example")
				.put("password", "secret1"), null);
		assertEquals("added", reg.getString("msgToClient"));
		String token = new JSONObject(reg.getString("reply")).getString("token");
		assertEquals("1718", call("registerPatient", new JSONObject().put("contacts", contacts)
				.put("userName", "T1@mail.example").put("password", "secret1"), null).getString("msgToClient"));

		assertEquals("otp_doesNot_Match_Errorcode", call("verifyOtp", new JSONObject().put("stagingType", "ACT_MOB")
				.put("otp", "x"), token).getString("msgToClient"));
		String otp = StubServer.latestOtp("t1@mail.example", "ACT_MOB");
		assertNotNull(otp);
		assertEquals("success", call("verifyOtp", new JSONObject().put("stagingType", "ACT_MOB").put("otp", otp), token)
				.getString("msgToClient"));

		HttpsURLConnection login = open("XtrWS/services/4.8.9.0/user/login");
		login.setRequestMethod("POST");
		login.setDoOutput(true);
		login.getOutputStream().write(new JSONObject().put("userName", "t1@mail.example").put("password", "secret1")
				.toString().getBytes(StandardCharsets.UTF_8));
		JSONObject session = new JSONObject(new JSONObject(read(login)).getString("reply"));
		assertTrue(session.getBoolean("isCellPhoneVerified"));
		token = session.getString("token");
		assertEquals("sessionTimedOut", call("getFamilyListWithDetails", new JSONObject(), "unknown").getString("msgToClient"));

		JSONObject added = new JSONObject(call("addOrUpdatePatientAsUserWithLogin", new JSONObject().put("fname", "Sita")
				.put("lname", "Kumar").put("genderId", 102).put("relationshipId", 132)
				.put("dateOfBirth", "01 Jan, 1982 12:00:00 AM"), token).getString("reply"));
		JSONArray family = new JSONArray(call("getFamilyListWithDetails", new JSONObject(), token).getString("reply"));
		assertEquals(2, family.length());
		assertFalse(family.getJSONObject(0).has("relationshipId"));
		JSONObject member = family.getJSONObject(1);
		assertEquals("Female", member.getJSONObject("patientBasicDetails").getString("genderName"));
		assertEquals(added.getLong("patientId"), member.getJSONObject("patientOtherDetails").getLong("patientId"));
	}

	@Test
	public void tableSyncRowsParseAsTheAppsParseThem() throws Exception {
		JSONArray tables = new JSONArray(new JSONObject(read(open("XtrWS/ClientAccess?&getUpdatedTable="
				+ URLEncoder.encode("{\"accountCode\":\"MPL\"}", "UTF-8")))).getString("reply"));
		assertEquals(SyncArea.LAYOUTS.size(), tables.length());
		for (int i = 0; i < tables.length(); i++) {
			JSONObject t = tables.getJSONObject(i);
			String name = t.getString("tableName");
			String text = download(new JSONObject().put("tableName", name.toLowerCase()).put("accountCode", "MPL"));
			String[] rows = text.split("\n");
			assertEquals(name, Integer.parseInt(t.getString("updateCount")), rows.length);
			for (String row : rows) {
				String[] fields = row.split("\\|");
				// Seeded rows end in a non-blank field, so no field is lost to split.
				assertEquals(name + ": " + row, SyncArea.LAYOUTS.get(name).length
						- (name.equals("AccountConfiguration") && fields.length == 6 ? 2 : 0), fields.length);
				Integer.parseInt(fields[0]);
			}
			String later = download(new JSONObject().put("tableName", name).put("lastTimestamp", t.getString("lastTimestamp")));
			assertEquals(name, "", later);
		}
	}
}
