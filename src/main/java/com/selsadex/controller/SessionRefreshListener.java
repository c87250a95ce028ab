/*
 * Receives the login reply started by SimpleResponseListener after a session timeout. On a success
 * message it stores the new token and user fields, clears the application caches, and resends the
 * original call through ApiRequests.sendAsync with the arguments SimpleResponseListener kept.
 */
package com.selsadex.controller;

import com.selsadex.R;
import android.content.res.Resources;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class SessionRefreshListener implements com.android.volley.Response.Listener {
	final SimpleResponseListener outer;
	final Resources resources;

	SessionRefreshListener(final SimpleResponseListener outer, final Resources resources) {
		this.outer = outer;
		this.resources = resources;
	}

	public final void onResponse(Object reply) {
			JSONObject res = (JSONObject)reply;
			try {
				// The reply field holds JSON as text, so it is parsed a second time; if either
				// parse fails the catch below ends handling and nothing is resent.
				String replyKey = res.getString("reply");
				JSONObject replyObject = new JSONObject(replyKey);

				String msgToClient = res.getString("msgToClient");
				String token = null;
				if(msgToClient.equals(resources.getString(R.string.success))) {
					token = replyObject.getString("token");
					Logger.debug("TOKEN", "token in if loop received");
					((CoreSystemContext)outer.context.getApplicationContext()).clearAllCaches();
				}else {
					Logger.debug("TOKEN", "token in else loop = " + token);
				}
				// With no token, as after any non-success message, the call is not resent and its
				// caller gets no callback.
				if (token == null || token.equalsIgnoreCase("")) {
					return;
				}
				outer.prefs.putString("TOKEN", token.toString());

				try {
					outer.prefs.putString("USERID", replyObject.getString("userId").toString());
					outer.prefs.putString("FIRSTNAME", replyObject.getString("fname"));
					outer.prefs.putString("LASTNAME",	replyObject.getString("lname"));
				} catch (Resources.NotFoundException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The token is committed before the resend, because sendAsync reads it from
				// preferences to build the new URL.
				outer.prefs.commit();
				ApiRequests.sendAsync(outer.context, outer.json, outer.method, outer.methodName, outer.path, outer.tag, outer.useToken, outer.priority, outer.listener);
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

}
