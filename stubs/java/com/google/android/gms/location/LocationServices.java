/*
 * Stand-in for Google Play Services' LocationServices (play-services-location), which has no plain jar.
 * Its FusedLocationApi reports the locations of the device's LocationManager.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

	public static final Api<Void> API = new Api<>("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
