/*
 * Stand-in for Flurry Analytics (com.flurry.android), served only as an AAR and a closed service.
 * logEvent writes the event name to the log; nothing is sent.
 */
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void logEvent(String eventName) {
		Log.i("FlurryAgent", "event: " + eventName);
	}
}
