/*
 * Handles the string reply of a sendAsync call by parsing it as JSON and routing on its
 * msgToClient field. A success message passes the reply text to the caller, other messages become
 * a VolleyError, and a session-timeout message triggers a new login. The fields hold every
 * sendAsync argument unchanged, so SessionRefreshListener can repeat the call with the same
 * method, path, tag, priority, listener and body.
 */
package com.selsadex.controller;

import com.selsadex.R;
import android.content.Context;
import android.content.res.Resources;

import com.android.volley.VolleyError;
import com.selsadex.Logger;
import com.selsadex.model.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

final class SimpleResponseListener implements com.android.volley.Response.Listener {
	final String methodName;
	final Context context;
	final AppPreferences prefs;
	final int method;
	final String path;
	final String tag;
	final boolean useToken;
	final com.android.volley.Request.Priority priority;
	final ApiRequests.ResponseListener listener;
	final JSONObject json;

	SimpleResponseListener(final String methodName, final Context context, final AppPreferences prefs, final int method, final String path,
						   final String tag, final boolean useToken, final com.android.volley.Request.Priority priority, final ApiRequests.ResponseListener listener, final JSONObject json) {
		this.methodName = methodName;
		this.context = context;
		this.prefs = prefs;
		this.method = method;
		this.path = path;
		this.tag = tag;
		this.useToken = useToken;
		this.priority = priority;
		this.listener = listener;
		this.json = json;
	}

	public final void onResponse(Object reply) {
		if (((String) reply) != "") {
			Logger.debug("TAG", "LOGGER, reponse = " + ((String) reply));
			Logger.debug("TAG", "LOGGER, method name = " + methodName);

			try {
				// Text that is not JSON, or that lacks msgToClient, is only logged, and the caller
				// gets no callback.
				JSONObject replyObject = new JSONObject((String) reply);
				String msgToClient = replyObject.getString("msgToClient");
				Resources resources = context.getResources();
				if(msgToClient.equals(resources.getString(R.string.sessionTimedOut))) {
					Logger.debug("TAG", "SESSION, timedOut");
					// Log in again; the request is resent once a new token arrives
					LoginManager.getInstance(context).loginWithStoredCredentials(context, new SessionRefreshListener(this, resources));
				}else if (msgToClient.equals(resources.getString(R.string.success)) || 
						  msgToClient.equals(resources.getString(R.string.successwithresponse))
									 || msgToClient.equals(resources.getString(R.string.added))) {
					if (listener != null) {
						// A success without a reply field still reaches onSuccess with an empty
						// string; methodName is the value given as name to sendAsync.
						String replyKey = replyObject.has("reply") ? replyObject.getString("reply") : "";
						listener.onSuccess(replyKey, methodName);
					}
				}else {
					if (listener != null) {
						// The server message becomes the error text, which ErrorMessages treats as
						// a code.
						VolleyError error = new VolleyError(msgToClient);
						listener.onError(error);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
