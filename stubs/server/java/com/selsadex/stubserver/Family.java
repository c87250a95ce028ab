/*
 * Part of the stand-in for the apps' web service (stubs/server): a user's family (persons and their
 * patient records) and the ownership checks every per-patient call makes.
 */
package com.selsadex.stubserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tables: "persons" (key personId; ownerUserId, relationshipId = Mlov id of type Relation, "" for
 * the user's own person, demographics, photoBlobId), "patients" (key patientId; personId) and
 * "personContacts" (key personContactId; personId, contact, telecomEquipmentTypeMlovCode X_400 or
 * CP, telecomUseCodeMlovCode, isPrimary). A user's own person has personId = userId. The apps mix
 * person and patient ids (all ids come from one sequence), so the look-ups accept either.
 */
public final class Family {

	private Family() {
	}

	/** The user's live persons, the user's own person first. */
	public static List<JSONObject> persons(Store store, long userId) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject p : store.find("persons", "ownerUserId", userId)) {
			if (p.optLong("personId") == userId) {
				out.add(0, p);
			} else {
				out.add(p);
			}
		}
		return out;
	}

	/** The person of the user's family with this person or patient id; 1403 otherwise. */
	public static JSONObject person(Store store, long userId, long id) {
		JSONObject p = store.get("persons", id);
		if (p == null) {
			JSONObject patient = store.get("patients", id);
			p = patient == null ? null : store.get("persons", patient.optLong("personId"));
		}
		if (p == null || p.optLong("ownerUserId") != userId) {
			throw new Fault(Codes.NOT_OWNER, "person " + id + " is not in the family of user " + userId);
		}
		return p;
	}

	/** The patient record of a person (made when missing). */
	public static JSONObject patientOf(Store store, JSONObject person) throws JSONException {
		JSONObject patient = store.first("patients", "personId", person.optLong("personId"));
		if (patient == null) {
			patient = store.insert("patients", "patientId", new JSONObject().put("personId", person.optLong("personId")));
		}
		return patient;
	}

	/** The caller's patient record for an incoming patient or person id; 1403 otherwise. */
	public static JSONObject patient(Call call, long id) throws JSONException {
		return patientOf(call.store, person(call.store, call.userId(), id));
	}

	/** The caller's patient id for the id in parameter key (patient or person id); 1400/1403. */
	public static long patientId(Call call, String key) throws JSONException {
		return patient(call, call.needNum(key)).optLong("patientId");
	}

	/** Whether a person is its owner's own person. */
	public static boolean isSelf(JSONObject person) {
		return person.optLong("personId") == person.optLong("ownerUserId");
	}

	/** Adds a person with its patient record to a user's family. personId 0 allocates one. */
	static JSONObject newPerson(Store store, long ownerUserId, long personId, String relationshipId)
			throws JSONException {
		JSONObject p = new JSONObject();
		if (personId > 0) {
			p.put("personId", personId);
		}
		p.put("ownerUserId", ownerUserId);
		p.put("relationshipId", relationshipId);
		store.insert("persons", "personId", p);
		patientOf(store, p);
		return p;
	}

	/** The person's contact of an equipment type (X_400 e-mail, CP cell phone), or null. */
	public static JSONObject contact(Store store, long personId, String equipmentCode) {
		JSONObject found = null;
		for (JSONObject c : store.find("personContacts", "personId", personId)) {
			if (c.optString("telecomEquipmentTypeMlovCode").equals(equipmentCode)
					&& (found == null || c.optBoolean("isPrimary"))) {
				found = c;
			}
		}
		return found;
	}

	/** Text of the person's contact of an equipment type, or "". */
	public static String contactText(Store store, long personId, String equipmentCode) {
		JSONObject c = contact(store, personId, equipmentCode);
		return c == null ? "" : c.optString("contact");
	}

	/**
	 * Adds or updates a contact of a person: the one named by personContactId (when it is the
	 * person's), else the one of the same equipment type, else a new one.
	 */
	static void saveContact(Store store, long personId, JSONObject in) throws JSONException {
		String text = in.optString("contact", "").trim();
		String equipment = in.optString("telecomEquipmentTypeMlovCode", "").trim();
		if (text.length() == 0 || equipment.length() == 0) {
			return;
		}
		JSONObject c = store.get("personContacts", in.optString("personContactId", "").trim());
		if (c == null || c.optLong("personId") != personId) {
			c = contact(store, personId, equipment);
		}
		boolean isNew = c == null;
		if (isNew) {
			c = new JSONObject().put("personId", personId);
		}
		c.put("contact", text);
		c.put("telecomEquipmentTypeMlovCode", equipment);
		c.put("telecomUseCodeMlovCode", in.optString("telecomUseCodeMlovCode", ""));
		c.put("isPrimary", in.optBoolean("isPrimary", true));
		if (isNew) {
			store.insert("personContacts", "personContactId", c);
		} else {
			store.put(c);
		}
	}

	/** Digits of a phone number, without a leading country code beyond the last ten. */
	static String phoneDigits(String phone) {
		String d = phone == null ? "" : phone.replaceAll("[^0-9]", "");
		return d.length() > 10 ? d.substring(d.length() - 10) : d;
	}
}
