/*
 * Volley listener for sendRequest that keeps the original call's arguments and hands each JSON
 * reply to a new ResponseTask. Reply handling and any session-refresh login then run on that new
 * thread rather than on Volley's delivery thread.
 */
package com.selsadex.controller;

import android.content.Context;

import org.json.JSONObject;

final class ThreadedResponseListener implements com.android.volley.Response.Listener {
	final ApiRequests apiRequests;
	final String tag;
	final Context context;
	final AppPreferences prefs;
	final int method;
	final String path;
	final boolean useToken;
	final com.android.volley.Request.Priority priority;
	final ApiRequests.ResponseListener listener;
	final JSONObject json;

	ThreadedResponseListener(final ApiRequests apiRequests, final String tag, final Context context, final AppPreferences prefs, final int method, final String path, final boolean useToken, final com.android.volley.Request.Priority priority, final ApiRequests.ResponseListener listener, final JSONObject json) {
		this.apiRequests = apiRequests;
		this.tag = tag;
		this.context = context;
		this.prefs = prefs;
		this.method = method;
		this.path = path;
		this.useToken = useToken;
		this.priority = priority;
		this.listener = listener;
		this.json = json;
	}

	public final void onResponse(Object reply) {
		(new Thread(new ResponseTask(this, (JSONObject)reply))).start();
	}
}
