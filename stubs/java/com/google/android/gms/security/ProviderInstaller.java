/*
 * Stand-in for Google Play Services' ProviderInstaller (play-services-base), which has no plain jar.
 * On a device it updates the security provider from Play Services. Here the JVM's TLS providers are
 * current, so there is nothing to install; the checked exceptions stay declared for the callers.
 */
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class ProviderInstaller {

	private ProviderInstaller() {
	}

	/** Nothing to update: the running security providers are kept. */
	public static void installIfNeeded(Context context)
			throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
	}
}
