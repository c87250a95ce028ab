/*
 * Stand-in for Google Sign-In's GoogleSignInApi (play-services-auth), which has no plain jar and needs
 * Google's servers. getSignInIntent gives an Intent with action ACTION_SIGN_IN; whatever answers it
 * returns the account as the extras EXTRA_ID, EXTRA_EMAIL and EXTRA_DISPLAY_NAME, which
 * getSignInResultFromIntent reads back.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_DISPLAY_NAME = "displayName";

	public GoogleSignInApi() {
	}

	public Intent getSignInIntent(GoogleApiClient client) {
		return new Intent(ACTION_SIGN_IN);
	}

	/** Successful when the result Intent names an account id. */
	public GoogleSignInResult getSignInResultFromIntent(Intent data) {
		if (data == null || data.getStringExtra(EXTRA_ID) == null) {
			return new GoogleSignInResult(null);
		}
		return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
				data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_DISPLAY_NAME)));
	}
}
