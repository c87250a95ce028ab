/*
 * Stand-in for the Facebook Android SDK 3.x Request (com.facebook), served only as AARs and needing
 * Facebook's servers. A "me" request answers, on the main looper, with the user that the session's
 * login result carried, or null when the session is not open.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	/** Told of the result of a "me" request. */
	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Posts the answer to the main looper. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle fields = session != null && session.isOpened() ? session.getUser() : null;
				callback.onCompleted(fields == null ? null : new BundleUser(fields), new Response());
			}
		});
	}

	/** A GraphUser over the profile fields of the login result. */
	private static final class BundleUser implements GraphUser {

		private final Bundle fields;

		BundleUser(Bundle fields) {
			this.fields = fields;
		}

		public String getId() {
			return fields.getString("id");
		}

		public String getFirstName() {
			return fields.getString("first_name");
		}

		public String getLastName() {
			return fields.getString("last_name");
		}

		public String getBirthday() {
			return fields.getString("birthday");
		}

		public Object getProperty(String name) {
			return fields.get(name);
		}
	}
}
