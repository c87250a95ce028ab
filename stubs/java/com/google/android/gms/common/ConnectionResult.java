/*
 * Stand-in for Google Play Services' ConnectionResult (play-services-base), which has no plain jar.
 * Here it is the outcome code of a connection plus an optional PendingIntent that resolves it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

	public static final int SUCCESS = 0;

	private final int errorCode;
	private final PendingIntent resolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	/**
	 * Starts the resolution's IntentSender; its result comes back to the activity under
	 * requestCode.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (resolution == null) {
			throw new IntentSender.SendIntentException("No resolution for error " + errorCode);
		}
		activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
	}

	@Override
	public String toString() {
		return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
	}
}
