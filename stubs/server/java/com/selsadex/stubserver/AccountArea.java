/*
 * Part of the stand-in for the apps' web service (stubs/server): accounts and sessions -
 * registerPatient, login, logout, one-time codes (verifyOtp, regenerateOtp, and verifyEmail for
 * the e-mail link), forgotPassword, getContactVerifiedStatus, addPushDeviceId, getForceUpdate.
 * Codes that the real service would text or mail are written to the server's log.
 */
package com.selsadex.stubserver;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tables: "users" (key userId = the user's own personId; userName, cellPhone, passwordHash, salt,
 * isCellPhoneVerified, isEmailVerified, isRegistrationPartial, failedLogins, lockedUntil),
 * "sessions" (key token; userId), "otps" (key otpId; userId, stagingType, code, expires and, for
 * ACT_EX_MRN, mrn, doctorAccountCode, phrPatientId) and "devices" (key deviceId; pushDeviceId,
 * userId).
 */
final class AccountArea implements Area {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	/** Minutes a one-time code stays valid. */
	private static final int OTP_MINUTES = 10;
	/** Wrong passwords in a row that lock an account for USER_ENABLE_TIME_SPAN minutes. */
	private static final int MAX_FAILED_LOGINS = 3;

	@Override
	public void register(Routes routes) {
		routes.open("login", AccountArea::login);
		routes.open("logout", AccountArea::logout);
		routes.open("registerPatient", AccountArea::registerPatient);
		routes.open("forgotPassword", AccountArea::forgotPassword);
		routes.open("verifyEmail", AccountArea::verifyEmail);
		routes.auth("verifyOtp", AccountArea::verifyOtp);
		routes.auth("regenerateOtp", AccountArea::regenerateOtp);
		routes.auth("getContactVerifiedStatus", AccountArea::getContactVerifiedStatus);
		routes.open("addPushDeviceId", AccountArea::addPushDeviceId);
		routes.open("getForceUpdate", AccountArea::getForceUpdate);
	}

	/** The user row of a live session, or null. */
	static JSONObject sessionUser(Store store, String token) {
		if (token == null) {
			return null;
		}
		JSONObject session = store.get("sessions", token);
		return session == null ? null : store.get("users", session.optLong("userId"));
	}

	/** The user whose user name (any case) or cell phone is this, or null. */
	static JSONObject findUser(Store store, String name) {
		String n = name == null ? "" : name.trim();
		String digits = Family.phoneDigits(n);
		for (JSONObject u : store.rows("users")) {
			if (u.optString("userName").equalsIgnoreCase(n)
					|| (digits.length() >= 10 && digits.equals(Family.phoneDigits(u.optString("cellPhone"))))) {
				return u;
			}
		}
		return null;
	}

	/** The user's e-mail address. */
	static String email(Store store, JSONObject user) {
		String e = Family.contactText(store, user.optLong("personId"), "X_400");
		return e.length() > 0 ? e : user.optString("userName");
	}

	/**
	 * Makes a new 5-digit code for (user, stagingType), replacing older ones, and returns the row.
	 */
	static JSONObject newOtp(Store store, JSONObject user, String stagingType) throws JSONException {
		long userId = user.optLong("userId");
		for (JSONObject old : store.find("otps", "userId", userId)) {
			if (old.optString("stagingType").equals(stagingType)) {
				store.remove("otps", old.optString("_id"));
			}
		}
		JSONObject otp = new JSONObject();
		otp.put("userId", userId);
		otp.put("stagingType", stagingType);
		otp.put("code", String.format("%05d", RANDOM.nextInt(100000)));
		otp.put("expires", System.currentTimeMillis() / 1000L + OTP_MINUTES * 60);
		return store.insert("otps", "otpId", otp);
	}

	/** The user's live code row of a staging type, or null. */
	static JSONObject liveOtp(Store store, long userId, String stagingType) {
		for (JSONObject otp : store.find("otps", "userId", userId)) {
			if (otp.optString("stagingType").equals(stagingType)
					&& otp.optLong("expires") >= System.currentTimeMillis() / 1000L) {
				return otp;
			}
		}
		return null;
	}

	static String latestOtp(Store store, String userName, String stagingType) {
		JSONObject user = findUser(store, userName);
		JSONObject otp = user == null ? null : liveOtp(store, user.optLong("userId"), stagingType);
		return otp == null ? null : otp.optString("code");
	}

	/** "Texts" a mobile code: writes it to the log. */
	private static void textOtp(JSONObject user, JSONObject otp) {
		StubServer.log("OTP SMS to " + user.optString("cellPhone") + " (user " + user.optString("userName") + ", "
				+ otp.optString("stagingType") + "): " + otp.optString("code"));
	}

	/** "Mails" an e-mail verification code and the link that confirms it: writes them to the log. */
	private static void mailOtp(Call call, JSONObject user, JSONObject otp) throws Exception {
		String link = call.base + "XtrWS/ClientAccess?&verifyEmail=" + URLEncoder.encode(new JSONObject()
				.put("userName", user.optString("userName")).put("otp", otp.optString("code")).toString(), "UTF-8");
		StubServer.log("OTP e-mail to " + email(call.store, user) + " (" + otp.optString("stagingType") + "): "
				+ otp.optString("code") + " ; confirm with: curl -k '" + link + "'");
	}

	private static String newToken() {
		byte[] b = new byte[24];
		RANDOM.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static String hash(String password, String salt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10000, 256);
		return Base64.getEncoder().encodeToString(
				SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
	}

	private static void setPassword(JSONObject user, String password) throws Exception {
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		user.put("salt", Base64.getEncoder().encodeToString(salt));
		user.put("passwordHash", hash(password, user.optString("salt")));
	}

	/** Opens a session for the user; returns the login/registration reply fields. */
	private static JSONObject openSession(Store store, JSONObject user) throws JSONException {
		String token = newToken();
		store.insert("sessions", "token", new JSONObject().put("token", token).put("userId", user.optLong("userId")));
		JSONObject person = store.get("persons", user.optLong("personId"));
		JSONObject r = new JSONObject();
		r.put("token", token);
		r.put("userId", user.optLong("userId"));
		r.put("personId", user.optLong("personId"));
		if (person != null && person.optString("fname").length() > 0) {
			r.put("fname", person.optString("fname"));
			r.put("lname", person.optString("lname"));
		}
		r.put("isCellPhoneVerified", user.optBoolean("isCellPhoneVerified"));
		r.put("isEmailVerified", user.optBoolean("isEmailVerified"));
		r.put("isRegistrationPartial", user.optBoolean("isRegistrationPartial"));
		r.put("personalCellPhone", user.optString("cellPhone"));
		return r;
	}

	/** Remembers a device's push id for a user. */
	private static void saveDevice(Store store, String deviceId, String pushDeviceId, long userId)
			throws JSONException {
		if (deviceId.length() == 0 || deviceId.equals("null")) {
			return;
		}
		JSONObject d = store.get("devices", deviceId);
		if (d == null) {
			d = store.insert("devices", "deviceId", new JSONObject().put("deviceId", deviceId));
		}
		if (pushDeviceId.length() > 0 && !pushDeviceId.equals("null")) {
			d.put("pushDeviceId", pushDeviceId);
		}
		if (userId > 0) {
			d.put("userId", userId);
		}
		store.put(d);
	}

	/**
	 * {"userName","password","pushDeviceId","deviceId"} -> session. 1719 unknown user, 1401 wrong
	 * password, 1402 locked (after MAX_FAILED_LOGINS wrong passwords, for USER_ENABLE_TIME_SPAN
	 * minutes).
	 */
	static Reply login(Call call) throws Exception {
		Store store = call.store;
		JSONObject user = findUser(store, call.str("userName"));
		if (user == null) {
			throw new Fault(Codes.CHECK_CREDENTIALS, "unknown user " + call.str("userName"));
		}
		long now = System.currentTimeMillis() / 1000L;
		if (user.optLong("lockedUntil") > now) {
			throw new Fault(Codes.LOCKED, "locked: " + user.optString("userName"));
		}
		if (!hash(call.str("password"), user.optString("salt")).equals(user.optString("passwordHash"))) {
			int failed = user.optInt("failedLogins") + 1;
			String code = Codes.WRONG_PASSWORD;
			if (failed >= MAX_FAILED_LOGINS) {
				long minutes = Long.parseLong(Master.config(store, "USER_ENABLE_TIME_SPAN", "30").trim());
				user.put("lockedUntil", now + minutes * 60);
				failed = 0;
				code = Codes.LOCKED;
			}
			user.put("failedLogins", failed);
			store.put(user);
			throw new Fault(code, "wrong password for " + user.optString("userName"));
		}
		user.put("failedLogins", 0);
		store.put(user);
		saveDevice(store, call.str("deviceId"), call.str("pushDeviceId"), user.optLong("userId"));
		return Reply.ok(openSession(store, user));
	}

	/** {"pushDeviceId","sessionToken"}: ends the session and unlinks the device from the user. */
	static Reply logout(Call call) throws Exception {
		Store store = call.store;
		store.remove("sessions", call.str("sessionToken"));
		String push = call.str("pushDeviceId");
		if (push.length() > 0) {
			for (JSONObject d : store.find("devices", "pushDeviceId", push)) {
				d.remove("userId");
				store.put(d);
			}
		}
		return Reply.ok("");
	}

	/**
	 * Registers a user with an e-mail user name, a password (at least 6 characters) and contacts
	 * (X_400 e-mail, CP cell phone): makes the user, the user's own person and patient record, sends
	 * mobile and e-mail codes and opens a session. 1718 user name taken, 1730 phone taken.
	 */
	static Reply registerPatient(Call call) throws Exception {
		Store store = call.store;
		String userName = call.need("userName");
		String password = call.str("password");
		String phone = "";
		JSONArray contacts = call.json.optJSONArray("contacts");
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			JSONObject c = contacts.getJSONObject(i);
			if (c.optString("telecomEquipmentTypeMlovCode").equals("CP")) {
				phone = c.optString("contact").trim();
			}
		}
		if (!EMAIL.matcher(userName).matches() || password.length() < 6 || Family.phoneDigits(phone).length() < 10) {
			throw new Fault(Codes.INVALID_DATA, "user name, password or phone invalid");
		}
		if (findUser(store, userName) != null) {
			throw new Fault(Codes.USER_NAME_EXISTS, "user name taken: " + userName);
		}
		if (findUser(store, phone) != null) {
			throw new Fault(Codes.USER_EXISTS, "phone taken: " + phone);
		}
		JSONObject person = Family.newPerson(store, 0, 0, "");
		long id = person.optLong("personId");
		person.put("ownerUserId", id);
		store.put(person);
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			Family.saveContact(store, id, contacts.getJSONObject(i));
		}
		JSONObject user = new JSONObject();
		user.put("userId", id);
		user.put("personId", id);
		user.put("userName", userName);
		user.put("cellPhone", phone);
		user.put("isCellPhoneVerified", false);
		user.put("isEmailVerified", false);
		user.put("isRegistrationPartial", true);
		user.put("failedLogins", 0);
		setPassword(user, password);
		store.insert("users", "userId", user);
		textOtp(user, newOtp(store, user, "ACT_MOB"));
		mailOtp(call, user, newOtp(store, user, "ACT_EMAIL"));
		return Reply.of(Codes.ADDED, openSession(store, user));
	}

	/**
	 * {"email",...}: when the user exists, the reset mail would go out; this stand-in has no reset
	 * page, so it only logs that. Always success, so the answer tells nobody whether the address
	 * is registered.
	 */
	static Reply forgotPassword(Call call) throws Exception {
		JSONObject user = findUser(call.store, call.str("email"));
		StubServer.log("forgotPassword " + call.str("email") + ": "
				+ (user == null ? "no such user, nothing sent" : "reset e-mail to " + email(call.store, user)));
		return Reply.ok("");
	}

	/**
	 * Checks a code: the caller's live code of the staging type must equal "otp" (and, for
	 * ACT_EX_MRN, belong to the same mrn and hospital). otp_doesNot_Match_Errorcode otherwise.
	 */
	private static JSONObject checkOtp(Call call, JSONObject user, String stagingType) {
		JSONObject otp = liveOtp(call.store, user.optLong("userId"), stagingType);
		if (otp == null || !otp.optString("code").equals(call.str("otp"))
				|| (call.str("mrn").length() > 0 && !otp.optString("mrn").equalsIgnoreCase(call.str("mrn")))
				|| (call.str("doctorAccountCode").length() > 0
						&& !otp.optString("doctorAccountCode").equalsIgnoreCase(call.str("doctorAccountCode")))) {
			throw new Fault(Codes.OTP_MISMATCH, stagingType + " code does not match");
		}
		call.store.remove("otps", otp.optString("_id"));
		return otp;
	}

	/**
	 * {"stagingType","otp"}: ACT_MOB marks the cell phone verified, ACT_EMAIL the e-mail (empty reply,
	 * which the OTP screen takes as "verified, go on"); ACT_EX_MRN imports the hospital record the
	 * code was sent for (reply {"imported": bool}).
	 */
	static Reply verifyOtp(Call call) throws Exception {
		String type = call.str("stagingType").length() > 0 ? call.str("stagingType") : "ACT_MOB";
		JSONObject otp = checkOtp(call, call.user, type);
		if (type.equals("ACT_EX_MRN")) {
			return FamilyArea.importRecord(call, otp);
		}
		if (type.equals("ACT_MOB")) {
			call.user.put("isCellPhoneVerified", true);
		} else if (type.equals("ACT_EMAIL")) {
			call.user.put("isEmailVerified", true);
		} else {
			throw new Fault(Codes.INVALID_DATA, "stagingType " + type);
		}
		call.store.put(call.user);
		return Reply.ok("");
	}

	/** {"userName","otp"}: the e-mail confirmation link written to the log. */
	static Reply verifyEmail(Call call) throws Exception {
		JSONObject user = findUser(call.store, call.need("userName"));
		if (user == null) {
			throw new Fault(Codes.CHECK_CREDENTIALS, "unknown user");
		}
		checkOtp(call, user, "ACT_EMAIL");
		user.put("isEmailVerified", true);
		call.store.put(user);
		return Reply.ok(new JSONObject().put("isVarified", true));
	}

	/** {"stagingType",...}: sends a new code (ACT_MOB by SMS, ACT_EMAIL by mail, ACT_EX_MRN as for the import). */
	static Reply regenerateOtp(Call call) throws Exception {
		String type = call.str("stagingType").length() > 0 ? call.str("stagingType") : "ACT_MOB";
		if (type.equals("ACT_EX_MRN")) {
			return FamilyArea.sendImportOtp(call);
		}
		if (type.equals("ACT_MOB")) {
			textOtp(call.user, newOtp(call.store, call.user, type));
		} else if (type.equals("ACT_EMAIL")) {
			mailOtp(call, call.user, newOtp(call.store, call.user, type));
		} else {
			throw new Fault(Codes.INVALID_DATA, "stagingType " + type);
		}
		return Reply.ok(new JSONObject().put("stagingType", type));
	}

	/** {"contact"}: {"isVarified"} - whether that is the caller's e-mail and it is verified. */
	static Reply getContactVerifiedStatus(Call call) throws Exception {
		String contact = call.need("contact");
		boolean mine = contact.equalsIgnoreCase(call.user.optString("userName"))
				|| contact.equalsIgnoreCase(email(call.store, call.user));
		return Reply.ok(new JSONObject().put("isVarified", mine && call.user.optBoolean("isEmailVerified")));
	}

	/** {"pushDeviceId","deviceId",...}: remembers the device's push id (and its user, with a session). */
	static Reply addPushDeviceId(Call call) throws Exception {
		String deviceId = call.need("deviceId");
		call.need("pushDeviceId");
		saveDevice(call.store, deviceId, call.str("pushDeviceId"), call.user == null ? 0 : call.userId());
		return Reply.ok(new JSONObject().put("deviceId", deviceId));
	}

	/** {"versionId"}: {"isForceUpdate"} - whether the version is below the setting minAppVersion. */
	static Reply getForceUpdate(Call call) throws Exception {
		String version = call.str("versionId");
		String min = Master.setting(call.store, "minAppVersion", "0");
		return Reply.ok(new JSONObject().put("isForceUpdate", version.length() > 0 && compareVersions(version, min) < 0));
	}

	/** Compares dotted version numbers ("4.8.9.0" < "4.10"). */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? number(x[i]) : 0;
			long q = i < y.length ? number(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static long number(String s) {
		String d = s.replaceAll("[^0-9]", "");
		return d.length() == 0 ? 0 : Long.parseLong(d.length() > 12 ? d.substring(0, 12) : d);
	}
}
