/*
 * Part of the stand-in for the apps' web service (stubs/server): family and profile -
 * getFamilyListWithDetails, addOrUpdatePatientAsUser(WithLogin), deleteMember, photos, QR-code
 * registration data, external MRNs and the hospital-record import (sendOtpForImportHealthRecord,
 * then verifyOtp with stagingType ACT_EX_MRN).
 */
package com.selsadex.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hospital-side data is seeded: "hospitalPatients" (key hospitalPatientId, which is also the
 * person id a QR code yields; accountCode, mrn, demographics, cellPhone, email),
 * "hospitalEncounters" (key encounterId; hospitalPatientId, accountCode) and "hospitalRecords"
 * (key hospitalRecordId; hospitalPatientId, table, key, row): an import copies each record's row
 * into its table (key field "key", fresh id) with the PHR patientId. External MRNs live in
 * "externalMrns" (key externalMrnId; patientId, accountCode, identifierValue).
 */
final class FamilyArea implements Area {

	@Override
	public void register(Routes routes) {
		routes.auth("getFamilyListWithDetails", FamilyArea::getFamilyListWithDetails);
		routes.auth("addOrUpdatePatientAsUserWithLogin", FamilyArea::addOrUpdatePatientAsUserWithLogin);
		routes.open("addOrUpdatePatientAsUser", FamilyArea::addOrUpdatePatientAsUser);
		routes.auth("deleteMember", FamilyArea::deleteMember);
		routes.open("getPatientPhoto", FamilyArea::getPatientPhoto);
		routes.open("getUserPhoto", FamilyArea::getUserPhoto);
		routes.open("addOrUpdateUserPhoto", FamilyArea::addOrUpdateUserPhoto);
		routes.open("getPatientRegistrationInfo", FamilyArea::getPatientRegistrationInfo);
		routes.auth("getPatientExternalMRNForAccount", FamilyArea::getPatientExternalMRNForAccount);
		routes.auth("getAccountListForMRN", FamilyArea::getAccountListForMRN);
		routes.auth("sendOtpForImportHealthRecord", FamilyArea::sendImportOtp);
	}

	/** One entry per family member, the user's own person first (no relationshipId). */
	static Reply getFamilyListWithDetails(Call call) throws Exception {
		Store store = call.store;
		JSONArray out = new JSONArray();
		for (JSONObject p : Family.persons(store, call.userId())) {
			long personId = p.optLong("personId");
			JSONObject basic = new JSONObject();
			basic.put("personId", personId);
			basic.put("fname", p.optString("fname"));
			basic.put("mname", p.optString("mname"));
			basic.put("lname", p.optString("lname"));
			basic.put("dateOfBirth", p.optString("dateOfBirth"));
			basic.put("genderId", p.optLong("genderId"));
			basic.put("genderName", Master.mlovValue(store, p.optString("genderId")));
			JSONObject contact = new JSONObject();
			contact.put("homePhoneNo", Family.contactText(store, personId, "PH"));
			contact.put("cellPhoneNo", Family.contactText(store, personId, "CP"));
			contact.put("email", Family.contactText(store, personId, "X_400"));
			contact.put("street", p.optString("street"));
			contact.put("cityName", p.optString("cityName"));
			contact.put("stateName", p.optString("stateName"));
			contact.put("zipcodeName", p.optString("zipcodeName"));
			JSONObject other = new JSONObject();
			other.put("locationId", p.optString("locationId"));
			other.put("patientId", Family.patientOf(store, p).optLong("patientId"));
			other.put("bloodGroupId", p.optString("bloodGroupId"));
			other.put("maritalStatusId", p.optString("maritalStatusId"));
			JSONObject member = new JSONObject();
			member.put("patientBasicDetails", basic);
			member.put("patientContactDetails", contact);
			member.put("patientOtherDetails", other);
			if (!Family.isSelf(p)) {
				member.put("relationshipId", p.optString("relationshipId"));
			}
			out.put(member);
		}
		return Reply.ok(out);
	}

	/** The app's own session: add or update a family member (see saveMember). */
	static Reply addOrUpdatePatientAsUserWithLogin(Call call) throws Exception {
		return saveMember(call, call.userId());
	}

	/**
	 * Sent without a token: the user is the JSON's userId, and its personId must be in that user's
	 * family (1702 unknown user, 1403 otherwise).
	 */
	static Reply addOrUpdatePatientAsUser(Call call) throws Exception {
		long userId = call.needNum("userId");
		if (call.store.get("users", userId) == null) {
			throw new Fault(Codes.NO_ACCOUNT, "no user " + userId);
		}
		return saveMember(call, userId);
	}

	/**
	 * Adds or updates a person of the user's family and returns {"personId","patientId"}. The target
	 * is the person named by personId (or patientId) unless the call comes from a QR code (then
	 * personId is the hospital's); a relationshipId other than Self sent with the user's own person,
	 * or with no person, adds a new member; otherwise the user's own person is updated. Updating the
	 * own person with a first name completes the registration.
	 */
	private static Reply saveMember(Call call, long userId) throws Exception {
		Store store = call.store;
		boolean qr = call.flag("isFromQrCode");
		String relation = call.str("relationshipId");
		if (relation.equals("0") || relation.equals("null")) {
			relation = "";
		}
		boolean selfRelation = relation.length() == 0 || Master.mlovValue(store, relation).equalsIgnoreCase("Self");
		if (!selfRelation && !Master.isMlov(store, "Relation", relation)) {
			throw new Fault(Codes.INVALID_DATA, "relationshipId " + relation);
		}
		for (String key : new String[] { "genderId", "bloodGroup", "maritalStatusId" }) {
			if (call.num(key, 0) != 0 && store.get("Mlov", call.num(key, 0)) == null) {
				throw new Fault(Codes.INVALID_DATA, key + " " + call.str(key));
			}
		}
		JSONObject person = null;
		if (!qr && call.num("personId", 0) > 0) {
			person = Family.person(store, userId, call.num("personId", 0));
		} else if (!qr && call.num("patientId", 0) > 0) {
			person = Family.person(store, userId, call.num("patientId", 0));
		}
		if (person == null || (Family.isSelf(person) && !selfRelation)) {
			if (selfRelation) {
				person = store.get("persons", userId);
			} else {
				if (call.str("fname").length() == 0) {
					throw new Fault(Codes.INVALID_DATA, "a new member needs a first name");
				}
				person = Family.newPerson(store, userId, 0, relation);
			}
		}
		if (person == null) {
			throw new Fault(Codes.NO_ACCOUNT, "user " + userId + " has no person");
		}
		copy(call, person, "fname", "fname");
		copy(call, person, "mname", "mname");
		copy(call, person, "lname", "lname");
		copy(call, person, "genderId", "genderId");
		copy(call, person, "bloodGroup", "bloodGroupId");
		copy(call, person, "maritalStatusId", "maritalStatusId");
		copy(call, person, "street", "street");
		copy(call, person, "area", "area");
		copy(call, person, "locationId", "locationId");
		copy(call, person, "countryId", "countryId");
		copy(call, person, "personAddressId", "personAddressId");
		if (call.str("dateOfBirth").length() > 0) {
			person.put("dateOfBirth", Dates.normalise(call.str("dateOfBirth")));
		}
		if (!Family.isSelf(person) && !selfRelation) {
			person.put("relationshipId", relation);
		}
		if (qr && store.get("hospitalPatients", call.str("personId")) != null) {
			person.put("hospitalPatientId", call.str("personId"));
		}
		store.put(person);
		long personId = person.optLong("personId");
		JSONArray contacts = call.json.optJSONArray("contacts");
		for (int i = 0; contacts != null && i < contacts.length(); i++) {
			Family.saveContact(store, personId, contacts.getJSONObject(i));
		}
		if (Family.isSelf(person) && person.optString("fname").length() > 0) {
			JSONObject user = store.get("users", userId);
			if (user != null && user.optBoolean("isRegistrationPartial")) {
				user.put("isRegistrationPartial", false);
				store.put(user);
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("personId", personId);
		reply.put("patientId", Family.patientOf(store, person).optLong("patientId"));
		return Reply.ok(reply);
	}

	/** Copies a parameter to a person field when the call sent it (non-blank). */
	private static void copy(Call call, JSONObject person, String from, String to) throws JSONException {
		if (call.str(from).length() > 0 && !call.str(from).equals("null")) {
			person.put(to, call.str(from));
		}
	}

	/**
	 * DELETE .../patient/{id}: removes a member (person or patient id) of the caller's family with
	 * its patient record and contacts; the user's own person cannot be removed (1400).
	 */
	static Reply deleteMember(Call call) throws Exception {
		Store store = call.store;
		JSONObject person = Family.person(store, call.userId(), call.needNum("remoteId"));
		if (Family.isSelf(person)) {
			throw new Fault(Codes.INVALID_DATA, "the user's own person cannot be deleted");
		}
		long personId = person.optLong("personId");
		for (JSONObject patient : store.find("patients", "personId", personId)) {
			store.delete(patient);
		}
		for (JSONObject c : store.find("personContacts", "personId", personId)) {
			store.delete(c);
		}
		store.delete(person);
		return Reply.of(Codes.SUCCESS_WITH_RESPONSE, new JSONObject().put("personId", personId));
	}

	/** A person's photo bytes, or 404. */
	private static Reply photo(Store store, JSONObject person) throws Exception {
		if (person == null || person.optLong("photoBlobId") == 0) {
			return Reply.notFound();
		}
		return Reply.bytes(store.blob(person.optLong("photoBlobId")));
	}

	/** {"patientId"}: the photo of a member of the caller's family; 404 without a session or photo. */
	static Reply getPatientPhoto(Call call) throws Exception {
		if (call.user == null) {
			return Reply.notFound();
		}
		try {
			return photo(call.store, Family.person(call.store, call.userId(), call.needNum("patientId")));
		} catch (Fault f) {
			return Reply.notFound();
		}
	}

	/** {"userId"}: the photo of a user's own person; 404 when none. */
	static Reply getUserPhoto(Call call) throws Exception {
		return photo(call.store, call.store.get("persons", call.num("userId", 0)));
	}

	/**
	 * Upload (param {"personId","fileLength"}, part "data"): replaces a person's photo. 1400 when the
	 * person is unknown or the length differs.
	 */
	static Reply addOrUpdateUserPhoto(Call call) throws Exception {
		Store store = call.store;
		JSONObject person = store.get("persons", call.needNum("personId"));
		if (person == null || call.file == null || call.file.length == 0
				|| call.num("fileLength", call.file.length) != call.file.length) {
			throw new Fault(Codes.INVALID_DATA, "no such person or bad file");
		}
		if (person.optLong("photoBlobId") != 0) {
			store.removeBlob(person.optLong("photoBlobId"));
		}
		person.put("photoBlobId", store.putBlob(call.file));
		store.put(person);
		return Reply.ok(new JSONObject().put("personId", person.optLong("personId")));
	}

	/**
	 * {"encounterId","patientId"}: demographics of a hospital encounter's patient (QR code), with
	 * personId = the hospital patient's id. 1204 for an unknown encounter.
	 */
	static Reply getPatientRegistrationInfo(Call call) throws Exception {
		Store store = call.store;
		JSONObject encounter = store.get("hospitalEncounters", call.need("encounterId"));
		JSONObject hp = encounter == null ? null : store.get("hospitalPatients", encounter.optString("hospitalPatientId"));
		if (hp == null) {
			throw new Fault(Codes.NO_DATA, "no encounter " + call.str("encounterId"));
		}
		JSONObject r = Store.wire(hp);
		r.remove("hospitalPatientId");
		r.remove("accountCode");
		r.remove("mrn");
		r.remove("cellPhone");
		r.remove("email");
		r.put("personId", hp.optLong("hospitalPatientId"));
		JSONArray contacts = new JSONArray();
		String[][] kinds = { { "cellPhone", "CP", "PRN" }, { "email", "X_400", "NET" } };
		int n = 0;
		for (String[] k : kinds) {
			if (hp.optString(k[0]).length() > 0) {
				JSONObject c = new JSONObject();
				c.put("personContactId", hp.optLong("hospitalPatientId") * 10 + (++n));
				c.put("isPrimary", true);
				c.put("contact", hp.optString(k[0]));
				c.put("telecomEquipmentTypeId", Master.mlovId(store, "TelecommunicationEquipmentType", k[1]));
				c.put("telecomUseCodeId", Master.mlovId(store, "TelecommunicationUseCode", k[2]));
				contacts.put(c);
			}
		}
		r.put("contacts", contacts);
		return Reply.ok(r);
	}

	/**
	 * {"patientIds":[...],"accountCode"}: [{"patientId","identifierValue"}] - the MRNs of the
	 * caller's patients (at that account when given). A seeded Account assigns its MRN to a patient
	 * the first time it is asked.
	 */
	static Reply getPatientExternalMRNForAccount(Call call) throws Exception {
		Store store = call.store;
		String accountCode = call.str("accountCode");
		JSONObject account = Master.account(store, accountCode);
		JSONArray ids = call.json.optJSONArray("patientIds");
		JSONArray out = new JSONArray();
		for (int i = 0; ids != null && i < ids.length(); i++) {
			long patientId = Family.patient(call, ids.optLong(i)).optLong("patientId");
			List<JSONObject> mrns = new ArrayList<JSONObject>();
			for (JSONObject m : store.find("externalMrns", "patientId", patientId)) {
				if (accountCode.length() == 0 || m.optString("accountCode").equalsIgnoreCase(accountCode)) {
					mrns.add(m);
				}
			}
			if (mrns.isEmpty() && account != null) {
				JSONObject m = new JSONObject();
				m.put("patientId", patientId);
				m.put("accountCode", account.optString("code"));
				m.put("identifierValue", account.optString("code") + patientId);
				mrns.add(store.insert("externalMrns", "externalMrnId", m));
			}
			for (JSONObject m : mrns) {
				out.put(new JSONObject().put("patientId", patientId).put("identifierValue", m.optString("identifierValue")));
			}
		}
		return Reply.ok(out);
	}

	/**
	 * {"mrn","searchString","pageNo","pageSize"}: [{"doctorAccountCode","accountName"}] - accounts
	 * whose name contains searchString and that hold a hospital patient with that MRN (any, when the
	 * MRN is blank).
	 */
	static Reply getAccountListForMRN(Call call) throws Exception {
		Store store = call.store;
		String mrn = call.str("mrn");
		String search = call.str("searchString").toLowerCase();
		long size = Math.max(1, call.num("pageSize", 20));
		long skip = (Math.max(1, call.num("pageNo", 1)) - 1) * size;
		JSONArray out = new JSONArray();
		for (JSONObject account : store.rows("Account")) {
			if (!account.optString("account_name").toLowerCase().contains(search)) {
				continue;
			}
			boolean known = false;
			for (JSONObject hp : store.find("hospitalPatients", "accountCode", account.optString("code"))) {
				known |= mrn.length() == 0 || hp.optString("mrn").equalsIgnoreCase(mrn);
			}
			if (known && skip-- <= 0 && out.length() < size) {
				out.put(new JSONObject().put("doctorAccountCode", account.optString("code"))
						.put("accountName", account.optString("account_name")));
			}
		}
		return Reply.ok(out);
	}

	/** The hospital patient with this MRN at this account, or 1204. */
	private static JSONObject hospitalPatient(Store store, String mrn, String accountCode) {
		for (JSONObject hp : store.find("hospitalPatients", "accountCode", accountCode)) {
			if (hp.optString("mrn").equalsIgnoreCase(mrn)) {
				return hp;
			}
		}
		throw new Fault(Codes.NO_DATA, "no hospital record " + mrn + " at " + accountCode);
	}

	/** Whether the patient already holds this MRN of this account. */
	private static boolean imported(Store store, long patientId, String accountCode, String mrn) {
		for (JSONObject m : store.find("externalMrns", "patientId", patientId)) {
			if (m.optString("accountCode").equalsIgnoreCase(accountCode) && m.optString("identifierValue").equalsIgnoreCase(mrn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {"mrn","doctorAccountCode","phrPatientId"?}: "texts" an ACT_EX_MRN code for importing that
	 * hospital record into the caller's patient (own patient when phrPatientId is absent). 1204 no
	 * such record, 1403 not the caller's patient, 1744 already imported, 1743 the hospital's mobile
	 * number is not the user's.
	 */
	static Reply sendImportOtp(Call call) throws Exception {
		Store store = call.store;
		String mrn = call.need("mrn");
		String accountCode = call.need("doctorAccountCode");
		JSONObject hp = hospitalPatient(store, mrn, accountCode);
		long patientId = Family.patient(call, call.num("phrPatientId", call.userId())).optLong("patientId");
		if (imported(store, patientId, accountCode, hp.optString("mrn"))) {
			throw new Fault(Codes.ALREADY_IMPORTED, mrn + " already imported");
		}
		if (!Family.phoneDigits(hp.optString("cellPhone")).equals(Family.phoneDigits(call.user.optString("cellPhone")))) {
			throw new Fault(Codes.MOBILE_MISMATCH, "hospital mobile differs");
		}
		JSONObject otp = AccountArea.newOtp(store, call.user, "ACT_EX_MRN");
		otp.put("mrn", hp.optString("mrn"));
		otp.put("doctorAccountCode", accountCode);
		otp.put("phrPatientId", patientId);
		store.put(otp);
		StubServer.log("OTP SMS to " + hp.optString("cellPhone") + " (user " + call.user.optString("userName")
				+ ", ACT_EX_MRN " + hp.optString("mrn") + "@" + accountCode + "): " + otp.optString("code"));
		return Reply.ok(new JSONObject().put("mrn", hp.optString("mrn")));
	}

	/**
	 * After verifyOtp accepted an ACT_EX_MRN code: links the MRN to the patient and copies the
	 * hospital's records into the patient's tables. {"imported": whether any record came}.
	 */
	static Reply importRecord(Call call, JSONObject otp) throws Exception {
		Store store = call.store;
		String accountCode = otp.optString("doctorAccountCode");
		JSONObject hp = hospitalPatient(store, otp.optString("mrn"), accountCode);
		long patientId = Family.patient(call, otp.optLong("phrPatientId")).optLong("patientId");
		if (imported(store, patientId, accountCode, hp.optString("mrn"))) {
			throw new Fault(Codes.ALREADY_IMPORTED, hp.optString("mrn") + " already imported");
		}
		JSONObject m = new JSONObject();
		m.put("patientId", patientId);
		m.put("accountCode", accountCode);
		m.put("identifierValue", hp.optString("mrn"));
		m.put("hospitalPatientId", hp.optLong("hospitalPatientId"));
		store.insert("externalMrns", "externalMrnId", m);
		int count = 0;
		for (JSONObject rec : store.find("hospitalRecords", "hospitalPatientId", hp.optLong("hospitalPatientId"))) {
			JSONObject row = new JSONObject(rec.getJSONObject("row").toString());
			row.remove(rec.getString("key"));
			row.put("patientId", patientId);
			store.insert(rec.getString("table"), rec.getString("key"), row);
			count++;
		}
		StubServer.log("imported " + count + " record(s) of " + hp.optString("mrn") + "@" + accountCode + " into patient "
				+ patientId);
		return Reply.ok(new JSONObject().put("imported", count > 0).put("count", count));
	}
}
