/*
 * Stand-in for Google Sign-In (play-services-auth), which has no plain jar and needs Google's servers.
 * A plain stand-in: the sign-in Intent is only started, and its result Intent carries the account.
 */
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class Auth {

	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

	private Auth() {
	}
}
