package com.selsadex;

import android.content.Context;

import com.selsadex.controller.AppPreferences;
import com.selsadex.model.NetworkHelper;

/**
 * Answers the questions screens ask before they go on: is the device online, and what does the
 * stored session say about the user (logged in, profile created, email verified).
 */
public class NetworkChecker {

	private final Context context;

	/** The session store the checks read; callers also read other flags from it. */
	public final AppPreferences preferences;

	public NetworkChecker(Context context) {
		this.context = context;
		this.preferences = AppPreferences.getInstance(context);
	}

	/**
	 * True when mobile data or wifi is connected.
	 */
	public boolean isConnected() {
		return NetworkHelper.isNetworkConnected(context);
	}

	/**
	 * True while a session token is stored; logging out clears it.
	 */
	public boolean isLoggedIn() {
		return preferences.getString("TOKEN") != null;
	}

	/**
	 * True unless the server reported the registration as partial, that is the user has an
	 * account but no profile yet.
	 */
	public boolean isProfileCreated() {
		return !preferences.getBoolean("IS_REGISTERPARTIAL", false);
	}

	/**
	 * True once the server has reported the user's email as verified.
	 */
	public boolean isEmailVerified() {
		return preferences.getBoolean("IS_EMAIL_VERIFIED", false);
	}
}
