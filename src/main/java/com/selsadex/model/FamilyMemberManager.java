/*
 * Keeps a patient account's family members in memory and sends member edits to the server.
 * onSuccess turns a "getFamilyListWithDetails" reply into PatientRegistration objects, using the
 * local database to turn code ids into display values, and merges them through addOrUpdateMember;
 * refreshAll then calls every registered listener. onError takes the same route with an empty
 * list, so listeners hear back either way. members keeps display order while membersById gives
 * lookup by patientId. addOrUpdatePatient routes its reply to the caller's listener, so it never
 * changes these lists.
 */
package com.selsadex.model;

import android.content.Context;
import android.text.TextUtils;

import com.selsadex.Logger;
import com.selsadex.callback.ActionCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.view.PatientRegistration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for managing different family members in a patient's account.
 *
 */
public class FamilyMemberManager  implements ApiRequests.ResponseListener{

	/**
	 * Notified in insertion order after each refresh. Only removeListener removes entries.
	 */
	private ArrayList<ActionCallback> listeners = new ArrayList<ActionCallback>();

	/**
	 * Only STATE_ONE is assigned in this class, by both onSuccess and onError.
	 */
	public static final class ListMode {
		public static final int STATE_ONE = 1;
		public static final int STATE_TWO = 2;

		private static final int[] STATE_VALUES = {STATE_ONE, STATE_TWO};

		protected ListMode() {

		}
	}

	/**
	 * Starts at 0, which is neither ListMode value, until the first response or error sets it to
	 * STATE_ONE.
	 */
	public int status;

	/**
	 * Both collections are public; any direct edit to one must be mirrored in the other, as
	 * addOrUpdateMember does.
	 */
	public ArrayList<PatientRegistration> members = new ArrayList<PatientRegistration>();
	public LinkedHashMap<Long, PatientRegistration> membersById = new LinkedHashMap<Long, PatientRegistration>();
	private MetropolisDatabase dbHelper;
	public static final String TAG = FamilyMemberManager.class.getSimpleName();
	public Context context;
	public PatientRegistration selectedMember;

	/**
         * The constructor of this class 
	 * @param context - context of the caller activity
	 */
	public FamilyMemberManager(Context context) {
		this.context = context;
		dbHelper = MetropolisDatabase.getInstance(context);
		dbHelper.getDatabase();
	}

	/**
	 * Merges members in list order, then calls each listener once per registration, in insertion
	 * order. Members absent from the new list are kept, so an empty list only triggers the
	 * notifications. A callback must not add or remove listeners during onAction, since the
	 * ArrayList iterator would throw ConcurrentModificationException.
	 */
	private void refreshAll(ArrayList<PatientRegistration> members) {
		for (PatientRegistration patientRegistration : members) {
			addOrUpdateMember(patientRegistration);
		}

		for (ActionCallback callback : this.listeners) {
			callback.onAction();
		}
	}


	/**
	 * Gets the member by provided id.
	 * @param id
	 * @return PatientRegistration
	 */
	public final PatientRegistration getMemberById(Long id) {
		// Returns null when no member has that id.
		return membersById.get(id);
	}

	/**
	 * This method gets called on error.
	 */
	@Override
	public final void onError(com.android.volley.VolleyError err) {
		// The error detail is dropped; listeners are still notified, with no members added.
		status = ListMode.STATE_ONE;
		refreshAll(new ArrayList<PatientRegistration>());		
	}

	/**
	 * Adds a listener that is notified after the member list is refreshed.
	 * @param action - action call back
	 */
	public final void addListener(ActionCallback action) {
		// No duplicate check: adding the same callback twice makes it run twice per refresh.
		this.listeners.add(action);
	}

	/**
	 * Removes every registration of the listener; a screen that registers on each resume is
	 * listed once per resume.
	 */
	public final void removeListener(ActionCallback action) {
		this.listeners.removeAll(Collections.singleton(action));
	}


	/**
	 * Adds or updates a member in/to patient's family.
	 * @param patient
	 */
	public final void addOrUpdateMember(PatientRegistration patient) {
		// patient must not be null, since patientId is read without a check.
		int positionToInsert = -1;

		if (membersById.containsKey(patient.patientId)) {
			PatientRegistration oldPatient = membersById.get(patient.patientId);
			// indexOf searches for the incoming object, not oldPatient, using
			// PatientRegistration's equals; with no match it gives -1 and the replacement goes to
			// the end. When the match is the old entry's own slot, say index 2, removing it and
			// inserting at 2 puts the new object back in that slot.
			positionToInsert = members.indexOf(patient);
			members.remove(oldPatient);
			membersById.remove(oldPatient.patientId);
		}

		if (positionToInsert >= 0) {
			members.add(positionToInsert, patient);
		} else {
			members.add(patient);
		}

		// Put last so the map refers to the new object even when the id was already present.
		membersById.put(patient.patientId, patient);
	}


	/**
	 * Adds or updates a member(patient) on the server.
	 * @param member - patient object
	 * @param actionString - action which led this method to be called
	 * @param locationId - patient's associated location Id
	 * @param callback - call back to call if any
	 */

	public final void addOrUpdatePatient(PatientRegistration member, String actionString, String locationId, ApiRequests.ResponseListener callback) {
		// A JSONException only prints a stack trace; the request is still sent with whatever
		// fields were added before the failure.
		JSONObject data = new JSONObject();
		try {
			data.put("client", "apa");
			data.put("version", "1.0");



			// Field mapping mirrors onSuccess: flags holds genderId, createdAt the blood group id,
			// visitId the marital status id and city the date of birth.
			data.put("genderId", member.flags);

			// A zero id is left out rather than sent as 0; visitId and updatedAt below follow the
			// same rule.
			if (member.createdAt != 0) {
				data.put("bloodGroup", member.createdAt);
			}
			if (member.visitId != 0) {
				data.put("maritalStatusId", member.visitId);
			}

			data.put("fname", member.givenName);

			data.put("mname", member.address);
			
			
			data.put("lname", member.familyName);


			String dateOfBirth = member.city;


			// Every period is removed from a non-empty value; null or empty passes through
			// unchanged.
			if(!TextUtils.isEmpty(dateOfBirth)) {
				dateOfBirth = dateOfBirth.replace(".", "");
			}
			data.put("dateOfBirth", dateOfBirth);

			// addressInfo and tags must be non-null: a NullPointerException is not caught by the
			// JSONException handler and ends the call before any request is sent.
			data.put("street", member.addressInfo.street);

			JSONArray contacts = new JSONArray();
			for (Reminder contact : member.tags) {
				JSONObject contactInfo = new JSONObject();

				contactInfo.put("isPrimary", contact.selected);

				contactInfo.put("contact", contact.type);
				contactInfo.put("telecomEquipmentTypeMlovCode", contact.value);
				contactInfo.put("telecomUseCodeMlovCode", contact.notes);

				// personContactId is sent only when the contact's name is set.
				if (contact.name != null) {
					contactInfo.put("personContactId", contact.name);
				}

				contacts.put(contactInfo);
			}
			data.put("contacts", contacts);
			// Tested after trimming but sent untrimmed; null, empty or blank ids are left out.
			if ((locationId != null) && (locationId.trim().length() > 0)) {
				data.put("locationId", locationId);
			}

			// EditUserProfile matches in any case, QRCodeScan only exactly; no string satisfies
			// both, so at most one branch adds person ids.
			if ((actionString != null) && actionString.equalsIgnoreCase("EditUserProfile")) {
				data.put("personId", member.patientId);
				data.put("patientId", member.version);
			}
			if ((actionString != null) && actionString.equals("QRCodeScan")) {
				data.put("isFromQrCode", true);
				data.put("personId", member.patientId);
				data.put("personAddressId", member.email);
				data.put("countryId", member.addressInfo.countryId);
			}
		    
		    if (member.updatedAt != 0) {
			data.put("relationshipId", member.updatedAt);
		    }
		    // Always true in this request.
		    data.put("dontRegister", true);
		} catch (JSONException e) {
		    e.printStackTrace();
			}

		// The reply goes to callback, not to this object, so this call never changes the member
		// lists here.
		ApiRequests.sendAsync(context, data, 1, "addOrUpdatePatientAsUserWithLogin",
		AppConstants.patientAppName, TAG, true,
		com.android.volley.Request.Priority.IMMEDIATE, callback);
	}



	/**
	 * This method gets called on response.
	 */
	@Override
	public final void onSuccess(String response, String path) {

		// path must not be null; paths other than these two are ignored.
		if (path.equals("getFamilyListWithDetails")) {

			ArrayList<PatientRegistration> receivedMembers = new ArrayList<PatientRegistration>();
			// A null response still reaches refreshAll with an empty list, so listeners are
			// notified.
			if (response != null) {
				try {
					MetropolisDatabase db;
					// If parsing fails partway, the members built so far are kept and still passed
					// to refreshAll below.
					JSONArray array = new JSONArray(response);
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i).getJSONObject("patientBasicDetails");
						PatientRegistration member = new PatientRegistration();
						// The opt getters return a default instead of throwing when a key is
						// missing, while getJSONObject throws for a missing nested object and ends
						// the loop.
						member.patientId = o.optInt("personId");
						member.givenName = o.optString("fname");
						member.setAddress(o.optString("mname"));
						member.familyName = o.optString("lname");
						member.city = o.optString("dateOfBirth");
						member.insurance = o.optString("genderName");
						member.flags = o.optInt("genderId");
						// insurance ends up holding the database value for genderId; the
						// genderName set just above is replaced.
						member.insurance =  dbHelper.getMlovValueById(""+o.optInt("genderId"));

						o = array.getJSONObject(i).getJSONObject("patientContactDetails");
						member.birthDate = o.optString("homePhoneNo");
						// birthDate is assigned twice, so cellPhoneNo replaces homePhoneNo.
						member.birthDate = o.optString("cellPhoneNo");
						member.gender = o.optString("email");
						AddressInfo address = new AddressInfo();
						address.street = o.optString("street");
						address.cityName = o.optString("cityName");
						address.stateName = o.optString("stateName");
						address.zipcodeName = o.optString("zipcodeName");

						member.addressInfo = address;
						db = MetropolisDatabase.getInstance(context);
						db.getDatabase();
						o = array.getJSONObject(i).getJSONObject("patientOtherDetails");
						member.ssn = o.optString("locationId");
						member.version =    o.optLong("patientId");
						// visitType gets the blood group's display value, while createdAt keeps
						// the raw id that addOrUpdatePatient sends back as bloodGroup.
						member.visitType = db.getMlovValue(o.optString("bloodGroupId"), db.getMlovTypeId("Bloodgroup"));
						member.createdAt =  o.optLong("bloodGroupId");
						member.visitId =  o.optLong("maritalStatusId");

						// relationshipId is read from the array element itself, not from a nested
						// object; a null or empty lookup result becomes "Self".
						String relation = db.getMlovValue(array.getJSONObject(i).optString("relationshipId"), db.getMlovTypeId("Relation"));
						if (relation == null) {
							relation = "";
						}
						if (relation.equals("")) {
							relation = "Self";
						}

						member.referrer = relation;

						// The Self entry is merged at once, ahead of the others that refreshAll
						// merges after the loop; when it is new, it is appended before them.
						if (relation.equalsIgnoreCase("Self")) {
							addOrUpdateMember(member);
						} else {
							receivedMembers.add(member);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Set even when parsing failed.
			status = ListMode.STATE_ONE;
			refreshAll(receivedMembers);
		} else if (path.equals("deleteMember")) {

			// A delete reply is only logged, under the literal tag "TAG"; the lists are unchanged
			// and listeners are not notified.
			Logger.log("TAG", "METHOD, delete response = "+response);

		}

	}

}
