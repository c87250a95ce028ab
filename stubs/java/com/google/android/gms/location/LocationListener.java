/*
 * Stand-in for Google Play Services' location LocationListener (play-services-location), which has no
 * plain jar. Receives the locations that FusedLocationProviderApi takes from the device's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
