/*
 * Stand-in for the Helpshift SDK's Core, which has no plain jar and needs Helpshift's help desk.
 * A plain stand-in: install checks and keeps the credentials, login/logout keep the current user, and
 * com.helpshift.support.Support shows them.
 */
package com.helpshift;

import android.app.Application;
import android.text.TextUtils;

import com.helpshift.exceptions.InstallException;

public final class Core {

	private static All provider;
	private static String domain;
	private static String userId;
	private static String userName;
	private static String userEmail;

	private Core() {
	}

	public static void init(All all) {
		provider = all;
	}

	/** Keeps the help desk's credentials; throws InstallException when one is missing or blank. */
	public static void install(Application application, String apiKey, String domainName, String appId,
			InstallConfig config) throws InstallException {
		if (provider == null) {
			throw new InstallException("Core.init was not called");
		}
		if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(domainName) || TextUtils.isEmpty(appId)
				|| apiKey.trim().isEmpty() || domainName.trim().isEmpty() || appId.trim().isEmpty()) {
			domain = null;
			throw new InstallException("Install credentials are missing");
		}
		domain = domainName;
	}

	/** Makes this the current user. */
	public static void login(String identifier, String name, String email) {
		userId = identifier;
		userName = name;
		userEmail = email;
	}

	/** Forgets the current user; safe without install. Returns whether a user was logged in. */
	public static boolean logout() {
		boolean wasLoggedIn = userId != null;
		userId = null;
		userName = null;
		userEmail = null;
		return wasLoggedIn;
	}

	/** The domain of a successful install, or null. */
	public static String getDomain() {
		return domain;
	}

	/** "name (email)" of the current user, or null. */
	public static String getUser() {
		return userId == null ? null : userName + " (" + userEmail + ")";
	}
}
