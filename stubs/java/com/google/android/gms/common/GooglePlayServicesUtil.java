/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil (play-services-base), which has no plain jar.
 * Here the stand-in services are always present, so the availability check answers SUCCESS and the
 * callers take their location and push-registration paths.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private static final int SERVICE_MISSING = 1;
	private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	private static final int SERVICE_DISABLED = 3;
	private static final int SERVICE_INVALID = 9;

	private GooglePlayServicesUtil() {
	}

	/** Always ConnectionResult.SUCCESS: the services are built in. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** True for the codes a user can mend: missing, outdated, disabled or invalid services. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == SERVICE_DISABLED || errorCode == SERVICE_INVALID;
	}

	/** A dialog that names the error code. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services are not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
