/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which has no plain jar and whose service is
 * closed. register() makes a random registration id for the sender ids and keeps it in its own
 * preferences file, so later calls for the same senders return the same id.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {

	private static final String PREFS = "gcm_registrations";
	private static GoogleCloudMessaging instance;

	private final SharedPreferences prefs;

	private GoogleCloudMessaging(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext() != null
					? context.getApplicationContext() : context);
		}
		return instance;
	}

	/**
	 * Returns the registration id kept for these sender ids, making and storing a new one on the
	 * first call. Throws IOException when no sender id is given.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(TextUtils.join("", senderIds))) {
			throw new IOException("No sender id given");
		}
		String key = "regid:" + TextUtils.join(",", senderIds);
		String id = prefs.getString(key, null);
		if (id == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}
}
