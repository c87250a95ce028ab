package com.selsadex.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.selsadex.Logger;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * App usage tracking in the Piwik request format. Each event becomes one tracking request for the
 * tracker's site, which is written to the log; no request is sent to an outside host. Events that
 * arrive before a tracker exists are dropped.
 */
public final class Analytics {

	private static final String TAG = "Analytics";
	private static final Analytics INSTANCE = new Analytics();

	/**
	 * The tracker that events go to; set once at application start.
	 */
	public Tracker tracker;

	private Analytics() {
	}

	/**
	 * Returns the one instance.
	 */
	public static Analytics getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns a new tracker for the site siteId of the tracking server at baseUrl.
	 */
	public Tracker newTracker(Context context, String baseUrl, String siteId) {
		return new Tracker(context.getApplicationContext(), baseUrl, siteId);
	}

	/**
	 * Records message as a page view of the app.
	 */
	public void log(Context context, String message) {
		Tracker current = tracker;
		if (current != null) {
			current.record(context, "action_name=" + Uri.encode(message));
		}
	}

	/**
	 * Records message as an event whose category is the screen (context) it happened on.
	 */
	public void trackEvent(Context context, String message) {
		Tracker current = tracker;
		if (current != null) {
			current.record(context, "e_c=" + Uri.encode(context.getClass().getSimpleName()) + "&e_a="
					+ Uri.encode(message));
		}
	}

	/**
	 * Builds the tracking requests of one site. The visitor id is made once per installation and
	 * kept in the preferences.
	 */
	public static final class Tracker {

		private final String baseUrl;
		private final String siteId;
		private final String visitorId;

		Tracker(Context context, String baseUrl, String siteId) {
			this.baseUrl = baseUrl;
			this.siteId = siteId;
			SharedPreferences prefs = context.getSharedPreferences("analytics", Context.MODE_PRIVATE);
			String id = prefs.getString("visitor_id", null);
			if (id == null) {
				id = String.format(Locale.ROOT, "%016x", new SecureRandom().nextLong());
				prefs.edit().putString("visitor_id", id).apply();
			}
			this.visitorId = id;
		}

		/**
		 * Writes the tracking request for the given parameters to the log.
		 */
		void record(Context context, String parameters) {
			String url = "app://" + context.getPackageName() + "/" + context.getClass().getSimpleName();
			String request = baseUrl + "piwik.php?idsite=" + Uri.encode(siteId) + "&rec=1&_id=" + visitorId
					+ "&url=" + Uri.encode(url) + "&" + parameters;
			Logger.info(TAG, request);
		}
	}
}
