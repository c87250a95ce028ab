/*
 * Stand-in for the Facebook Android SDK 3.x Session (com.facebook), served only as AARs and needing
 * Facebook's servers. A plain stand-in that lets the sign-in code run: openForRead starts an Intent
 * with action ACTION_LOGIN for result; onActivityResult opens the session when the result is RESULT_OK
 * and carries the user's "id" extra. The result extras ("id", "first_name", "last_name", "gender",
 * "birthday", "email") become the user that Request.newMeRequest reports. Callbacks are called on
 * every state change.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {

	/** Action of the login Intent that openForRead starts. */
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	/** Request code of the login Intent. */
	public static final int LOGIN_REQUEST_CODE = 64206;

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<>();
	private Bundle user;

	/** Told of every change of a session's state. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Builds an unopened session. */
	public static final class Builder {

		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	/** What to ask for when opening: the activity that shows the login, permissions and callback. */
	public static final class OpenRequest {

		final Activity activity;
		List<String> permissions = new ArrayList<>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * An open active session only gets the callback and is returned. Otherwise, without login UI,
	 * null; with it, a new active session that opens for read.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (activeSession != null && activeSession.isOpened()) {
			activeSession.addCallback(callback);
			return activeSession;
		}
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	private void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	/** Starts the login for result on the request's activity; the session is OPENING until it answers. */
	public void openForRead(OpenRequest request) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session is already " + state);
		}
		addCallback(request.callback);
		setState(SessionState.OPENING);
		Intent login = new Intent(ACTION_LOGIN)
				.putStringArrayListExtra("permissions", new ArrayList<>(request.permissions));
		request.activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
	}

	/**
	 * Completes a login started by openForRead. Returns false when the result is not for this
	 * session's login.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || state != SessionState.OPENING) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
			user = new Bundle(data.getExtras());
			setState(SessionState.OPENED);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED);
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		user = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		if (newState == state) {
			return;
		}
		state = newState;
		for (StatusCallback callback : new ArrayList<>(callbacks)) {
			callback.call(this, newState, null);
		}
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** The signed-in user's profile fields, or null. */
	Bundle getUser() {
		return user;
	}
}
