/*
 * Stand-in for Google Play Services (com.google.android.gms:play-services-base), which has no plain jar.
 * Here an Api is only a named token handed to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

/**
 * Names one service a client may use. O is the type of the options passed with it.
 */
public final class Api<O> {

	private final String name;

	public Api(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
