/*
 * Handles a JSON reply from the sendRequest path on its own thread, reading the call's details
 * from the ThreadedResponseListener that created it. A session-timeout message starts a
 * stored-credential login whose result, through TokenRefreshListener, resends the call. A success
 * message passes the reply field to the caller, and any other message becomes a VolleyError
 * carrying that message.
 */
package com.selsadex.controller;

import com.selsadex.R;
import android.content.res.Resources;

import com.android.volley.VolleyError;
import com.selsadex.Logger;
import com.selsadex.model.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

final class ResponseTask implements Runnable {
	final ThreadedResponseListener threadedListener;
	final JSONObject response;
	
	ResponseTask(final ThreadedResponseListener threadedListener, final JSONObject response) {
		this.threadedListener = threadedListener;
		this.response = response;
	}

	public final void run() {
		// A null response produces no callback at all.
		if (response != null) {
			Logger.debug("TAG", "LOGGER, reponse = " + response);
			Logger.debug("TAG", "LOGGER, method name = " + this.threadedListener.tag);

			try {
				// A reply without msgToClient throws JSONException and is only logged, so no
				// callback fires.
				String msgToClient = response.getString("msgToClient");
				Resources resources = this.threadedListener.context.getResources();
				if(msgToClient.equals(resources.getString(R.string.sessionTimedOut))) {
					Logger.debug("TAG", "SESSION, timedOut");
					LoginManager.getInstance(this.threadedListener.context).loginWithStoredCredentials(this.threadedListener.context, new TokenRefreshListener(this, resources));
				}else if (msgToClient.equals(resources.getString(R.string.success)) ||
						msgToClient.equals(resources.getString(R.string.successwithresponse))
						|| msgToClient.equals(resources.getString(R.string.added))) {
					if (this.threadedListener.listener != null) {
						// A success without a reply field still reaches onSuccess, with an empty
						// string.
						String replyKey = response.has("reply") ? response.getString("reply") : "";
						this.threadedListener.listener.onSuccess(replyKey, this.threadedListener.tag);
					}
				}else {
					if (this.threadedListener.listener != null) {
						// The server message becomes the error text, which
						// ErrorMessages.errorMessage then treats as a code.
						VolleyError error = new VolleyError(msgToClient);
						this.threadedListener.listener.onError(error);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
