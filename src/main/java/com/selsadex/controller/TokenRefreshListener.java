/*
 * Receives the login reply started by ResponseTask after a session timeout. It stores the new
 * token and user fields in the original call's preferences, clears the application caches, and
 * resends that call with its saved arguments through the same ApiRequests instance's sendRequest.
 */
package com.selsadex.controller;

import com.selsadex.R;
import android.content.res.Resources;

import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;

import org.json.JSONException;
import org.json.JSONObject;

final class TokenRefreshListener implements com.android.volley.Response.Listener {
	final ResponseTask outer;
	final Resources resources;

	TokenRefreshListener(final ResponseTask outer, final Resources resources) {
		this.outer = outer;
		this.resources = resources;
	}

	public final void onResponse(Object object) {
		JSONObject res = (JSONObject)object;
			try {
				// The reply field is itself JSON text and is parsed again; a failed parse or a
				// missing msgToClient ends handling in the catch below.
				String reply = res.getString("reply");
				JSONObject replyObject = new JSONObject(reply);

				String msgToClient = res.getString("msgToClient");
				String token = null;
				if(msgToClient.equals(resources.getString(R.string.success))) {
					token = replyObject.getString("token");
					Logger.debug("TOKEN", "token in if loop received");
					((CoreSystemContext)this.outer.threadedListener.context.getApplicationContext()).clearAllCaches();
				}else {
					Logger.debug("TOKEN", "token in else loop = " + token);
				}
				// Any non-success message leaves token null, so nothing is stored or resent and
				// the first request's caller gets no callback.
				if (token == null || token.equalsIgnoreCase("")) {
					return;
				}
				this.outer.threadedListener.prefs.putString("TOKEN", token.toString());

				try {
					this.outer.threadedListener.prefs.putString("USERID", replyObject.getString("userId").toString());
					this.outer.threadedListener.prefs.putString("FIRSTNAME", replyObject.getString("fname"));
					this.outer.threadedListener.prefs.putString("LASTNAME",	replyObject.getString("lname"));
				} catch (Resources.NotFoundException e1) {
					e1.printStackTrace();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// Committed before the resend, which reads the token from preferences for its
				// Authorization header.
				this.outer.threadedListener.prefs.commit();
				// Resending through the original instance means its current mediaPart and
				// timeoutMillis apply to the repeated call.
				this.outer.threadedListener.apiRequests.sendRequest(this.outer.threadedListener.context, this.outer.threadedListener.json,
																	this.outer.threadedListener.method,
																	this.outer.threadedListener.path,
																	this.outer.threadedListener.tag,
																	this.outer.threadedListener.useToken,
																	this.outer.threadedListener.priority,
																	this.outer.threadedListener.listener);
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
}
