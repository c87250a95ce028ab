/*
 * Stand-in for Google Play Services' GooglePlayServicesNotAvailableException (play-services-basement),
 * which has no plain jar. A checked exception that ProviderInstaller.installIfNeeded declares.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	public GooglePlayServicesNotAvailableException(String message) {
		super(message);
	}
}
