/*
 * Stand-in for Google Play Services' FusedLocationProviderApi (play-services-location), which has no
 * plain jar. Here it hands on to android.location.LocationManager: the last location is the newest
 * last-known fix of the gps, network and passive providers, and updates come from the gps and network
 * providers. So the location is whatever the device (or a test) supplies.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Map;

public class FusedLocationProviderApi {

	private static final String[] LAST_KNOWN_PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
	private static final String[] UPDATE_PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

	FusedLocationProviderApi() {
	}

	private static void checkConnected(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
	}

	/** The newest last-known location over the providers, or null when there is none. */
	public Location getLastLocation(GoogleApiClient client) {
		checkConnected(client);
		LocationManager manager = client.locationManager();
		Location newest = null;
		for (String provider : LAST_KNOWN_PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			} catch (SecurityException | IllegalArgumentException e) {
				// provider not permitted or not present
			}
		}
		return newest;
	}

	/**
	 * Delivers the gps and network providers' updates to listener on the main looper, at the
	 * request's interval, until removeLocationUpdates or the client disconnects.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		checkConnected(client);
		removeLocationUpdates(client, listener);
		android.location.LocationListener adapter = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		LocationManager manager = client.locationManager();
		for (String provider : UPDATE_PROVIDERS) {
			try {
				manager.requestLocationUpdates(provider, request.getInterval(), 0f, adapter, Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				// provider not permitted or not present
			}
		}
		client.locationListeners().put(listener, adapter);
	}

	/** Stops the updates that requestLocationUpdates started for listener. */
	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		Map<Object, android.location.LocationListener> listeners = client.locationListeners();
		android.location.LocationListener adapter = listeners.remove(listener);
		if (adapter != null) {
			client.locationManager().removeUpdates(adapter);
		}
	}
}
