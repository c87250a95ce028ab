/*
 * Builds backend URLs and sends calls through the application's Volley queue in three ways. The
 * first is a blocking string GET that returns only the reply of a successful message. The second
 * is an asynchronous string call whose replies go to SimpleResponseListener, and the third an
 * instance-level JSON call whose replies go to ThreadedResponseListener. Every path casts the
 * context to CoreSystemContext to reach the queue, so it must be that object. The listeners keep
 * the original arguments so that, when the server reports a timed-out session, they can log in
 * again and resend the same call.
 */
package com.selsadex.controller;

import com.selsadex.R;
import android.content.Context;
import android.content.res.Resources;

import com.android.volley.VolleyError;
import com.selsadex.CoreSystemContext;
import com.selsadex.Logger;
import com.selsadex.callback.DataSource;
import com.selsadex.model.AppConstants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequests {

	/**
	 * Callers receive the server's reply text with the name or tag given for the call, or a
	 * VolleyError whose message may be a server message code.
	 */
	public interface ResponseListener {
		void onSuccess(String reply, String methodName);
		void onError(VolleyError error);
	}

	/**
	 * Becomes the initial timeout of sendRequest's retry policy, replacing the thirty seconds set
	 * by ApiRequest.
	 */
	private long timeoutMillis = 1000L;
	protected com.android.volley.Request.Priority priority = com.android.volley.Request.Priority.NORMAL;
	/**
	 * When non-null, sendRequest attaches it to the request and switches the request to multipart.
	 */
	private DataSource mediaPart = null;
	protected String logTag = getClass().getName();

	/**
	 * Address is the base from resources, the service path and the tag, then a query. With a token
	 * the query is token=<token>, followed by &key=<encoded json> when json is present; without a
	 * token, a non-empty key gives ?&key=<json> and an empty key gives ?=<json>, and json must be
	 * non-null in both. For example tag list, key data, token t1 and {"a":1} give
	 * .../list?token=t1&data=%7B%22a%22%3A1%7D.
	 */
	private static String buildUrl(Context context, String tag, String key, JSONObject json, String token) {
		String address = context.getString(R.string.ipaddress) + AppConstants.webServicePath + "/" + tag + "?";
		try {
			if (token != null) {
				address += "token=" + token;
				if (json != null) {
					address += "&" + key + "=" + URLEncoder.encode(json.toString(), "UTF-8");	
				}
        	} else if (key.length() > 0) {
				address += "&" + key + "=" + URLEncoder.encode(json.toString(), "UTF-8");
			} else {
				address += "=" + URLEncoder.encode(json.toString(), "UTF-8");
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	return address;
	}
	
	public static String sendSync(final Context context, JSONObject json, 
								  final String name, String action, String tag,
								  com.android.volley.Request.Priority priority) {
		String result = "";
		// The stored token is always added here, and the name argument becomes the query key for
		// the JSON.
		String address = buildUrl(context, action, name, json, AppPreferences.getInstance(context).getString("TOKEN"));
		final com.android.volley.toolbox.RequestFuture<String> requestFuture = com.android.volley.toolbox.RequestFuture.newFuture();
		// Method 0 is Volley's GET; the future serves as both listener and error listener, so
		// get() below ends on either outcome.
		final HttpStringRequest request = new HttpStringRequest(0, address, requestFuture, requestFuture);
		request.priority = priority;
		
		((CoreSystemContext)context).addToRequestQueue(request, tag);

		try {
			// Blocks with no timeout until the request completes, so it must not run on the thread
			// Volley delivers responses on.
			String reply = requestFuture.get();
			if (reply != "") {
				Logger.debug("TAG", "LOGGER, reponse = " + reply);
				Logger.debug("TAG", "LOGGER, method name = " + name);
				try {
					JSONObject object = new JSONObject(reply);
					String msgToClient = object.getString("msgToClient");
					Resources resources = context.getResources();
					// Only these three messages yield the reply field; any other message,
					// unparseable JSON, or an interrupted or failed future leaves the empty
					// result.
					if (msgToClient.equals(resources.getString(R.string.success)) || 
							msgToClient.equals(resources.getString(R.string.successwithresponse))
							 || msgToClient.equals(resources.getString(R.string.added))) {
						result = object.getString("reply");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
		return result;
	}
	
	public static void sendAsync(final Context context, 
	  							 JSONObject json, 
						 		 int httpMethod, 
						 		 final String name, 
						 		 String action, 
						 		 String tag,
						 		 boolean authenticated,
						 		 com.android.volley.Request.Priority priority,
						 		 final ResponseListener listener) {

		final AppPreferences prefs = AppPreferences.getInstance(context);
		String token = null;
		// Without authentication the token stays null, which switches buildUrl to its tokenless
		// query forms.
		if (authenticated) {
			final String authToken = prefs.getString("TOKEN");
			token = authToken;
		}
		
		final String address = buildUrl(context, action, name, json, token);
		// SimpleResponseListener gets every argument so it can resend this exact call after a
		// session refresh; transport errors go straight to the caller.
		final HttpStringRequest request = new HttpStringRequest(httpMethod, address,
				new SimpleResponseListener(name, context, prefs, httpMethod, action, tag, authenticated, priority, listener, json), new com.android.volley.Response.ErrorListener(){public final void onErrorResponse(VolleyError error) {
			if (listener != null) {
				listener.onError(error);
			}
		}});
		request.priority = priority;
		((CoreSystemContext)context).addToRequestQueue(request, tag);
	}

	public void sendRequest(final Context context, JSONObject json,
							int requestType, String action, String tag,
							boolean authenticated,
							com.android.volley.Request.Priority priority,
							final ResponseListener listener) {

		final AppPreferences prefs = AppPreferences.getInstance(context);
		// No parameters go into this URL; the JSON travels in the request body instead.
		String address = context.getString(R.string.ipaddress) + AppConstants.webServicePath + File.separator + "services" + File.separator
                + AppConstants.blankText + action;

		ApiRequest request = new ApiRequest(requestType, address, json,
				new ThreadedResponseListener(this, tag, context, prefs, requestType, action, authenticated, priority, listener, json),
				new com.android.volley.Response.ErrorListener(){public final void onErrorResponse(VolleyError error) {
			if (listener != null) {
				listener.onError(error);
			}
		}});

		// The token goes in the Authorization header here, unlike sendAsync, which puts it in the
		// query string.
		if(authenticated) {
			request.authToken = prefs.getString("TOKEN");
		}
		request.mediaPart = mediaPart;

		// buildMultipart reads request.mediaPart, so it runs only after that field is assigned.
		if(request.mediaPart != null) {
			request.isMultipart = true;
			request.buildMultipart();
		}else{
			request.isMultipart = false;
		}

		request.priority = priority;
		// Replaces ApiRequest's thirty-second policy with timeoutMillis and one retry.
		request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy((int) timeoutMillis, 1, com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		((CoreSystemContext) context).addToRequestQueue(request, tag);
	}
}
