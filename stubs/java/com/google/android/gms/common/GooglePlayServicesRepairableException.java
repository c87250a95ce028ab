/*
 * Stand-in for Google Play Services' GooglePlayServicesRepairableException (play-services-basement),
 * which has no plain jar. A checked exception that ProviderInstaller.installIfNeeded declares.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

	public GooglePlayServicesRepairableException(String message) {
		super(message);
	}
}
