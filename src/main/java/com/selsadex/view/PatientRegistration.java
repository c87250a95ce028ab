/*
 * Serializable record of one registered family member, with public fields that callers read and
 * write directly. fetchRegistrationInfo asks the server for a member's registration details for
 * one encounter and hands the reply to the caller's listener. setPhoto stores image bytes and
 * passes them to each registered BytesCallback, so open views can redraw the photo.
 */
package com.selsadex.view;

import android.content.Context;

import com.android.volley.Request;
import com.selsadex.Logger;
import com.selsadex.callback.BytesCallback;
import com.selsadex.controller.ApiRequests;
import com.selsadex.model.AddressInfo;
import com.selsadex.model.AppConstants;
import com.selsadex.model.Reminder;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientRegistration implements Serializable {
	private static final transient String logTag = PatientRegistration.class
			.getSimpleName();
	public long patientId;
	public String status;
	public String visitType;
	public String address;
	public long visitId;
	public String givenName;
	public String familyName;
	public String phone;
	public String email;
	public long createdAt;
	public String city;
	public long updatedAt;
	public String notes;
	public long version;
	public AddressInfo addressInfo;
	public String insurance;
	public long registeredAt;
	public int flags;
	public ArrayList<Reminder> tags;
	public byte[] photo;
	public String gender;
	public String birthDate;
	public String mrn;
	/** The member's relation to the account holder ("Self" for the holder). */
	public String referrer;
	/** The location the member is registered at. */
	public String ssn;
	/**
	 * Being transient, this list is not serialized; after deserialization the field is null
	 * because field initializers do not run, which is why setPhoto checks for null.
	 */
	public transient ArrayList<BytesCallback> listeners = new ArrayList<>();
	
	public static void fetchRegistrationInfo(final Context context, final long patientId, final String encounterId, final ApiRequests.ResponseListener responseListener){
		// If a put fails, the exception is only printed and the request is still sent with
		// whatever keys were added.
		final JSONObject jResp = new JSONObject();
		try {
			jResp.put("encounterId", encounterId);
			jResp.put("patientId", patientId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The request is sent asynchronously at IMMEDIATE priority under the action name
		// getPatientRegistrationInfo, and the reply is delivered to responseListener.
		ApiRequests.sendAsync(context, jResp, 0, "getPatientRegistrationInfo", AppConstants.patientInfoReadPermission, logTag, false, Request.Priority.IMMEDIATE, responseListener);
	}
	
	public final void setAddress(String addr) {
		// A null address is stored as "", so after this setter readers see either the given text
		// or an empty string.
		if (addr != null) {
			this.address = addr;
		} else {
			this.address = "";
		}
	}

	public final void setPhoto(byte[] in) {
		this.photo = in;
		Logger.debug("TAG", "Pattern, notifying image update");
		// Listeners receive the same array that was stored, in registration order, and a null
		// input is passed on to them unchanged.
		if (listeners != null) {
			for (BytesCallback listener : listeners) {
				listener.onBytes(in);
			}
		}
	}
}
