/*
 * Stand-in for Google Sign-In's GoogleSignInResult (play-services-auth), which has no plain jar.
 * The outcome of a sign-in: the account, or none when it failed.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

	private final GoogleSignInAccount account;

	GoogleSignInResult(GoogleSignInAccount account) {
		this.account = account;
	}

	public boolean isSuccess() {
		return account != null;
	}

	public GoogleSignInAccount getSignInAccount() {
		return account;
	}
}
