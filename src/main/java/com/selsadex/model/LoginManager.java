/*
 * Sends login, logout and forgot-password requests to the backend and holds the session state that
 * comes back. getInstance keeps one shared instance bound to the context of its first call.
 * LoginResponseListener and LogoutResponseListener read and write that instance's preferences,
 * context, token and isSameUser when replies arrive. A login builds a JSON POST through
 * buildLoginRequest and hands the reply to LoginResponseListener. A logout URL-encodes the session
 * token into the request URL and leaves the local cleanup to LogoutResponseListener, which calls
 * clearSession. Login and logout requests go onto the CoreSystemContext request queue, so the
 * context passed in must belong to that application class.
 */
package com.selsadex.model;

import com.selsadex.R;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;

import com.selsadex.CoreSystemContext;
import com.selsadex.controller.ApiRequest;
import com.selsadex.controller.ApiRequests;
import com.selsadex.controller.AppPreferences;
import com.selsadex.controller.ErrorMessages;
import com.selsadex.controller.HttpStringRequest;
import com.selsadex.view.PatientRegistration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
	/**
	 * Session token: LoginResponseListener sets it from a successful reply and sets it to null
	 * when the reply reports failure.
	 */
	public String token;
	/**
	 * True when the last login's userId matched the stored USERID; LoginResponseListener reads it
	 * to decide whether to reset family and social-login data.
	 */
	boolean isSameUser;
	/**
	 * Last path segment of the login URL built in buildLoginRequest.
	 */
	private String loginPath = "login";
	private ServerErrorMapper sessionManager;
	public static boolean isEnabled = false;
	/**
	 * Only the private constructor used by getInstance fills this and context; an instance made
	 * with the public no-argument constructor leaves both null.
	 */
	AppPreferences preferences;
	Context context;

	public LoginManager() {
	}

	private LoginManager(final Context context) {
		preferences = AppPreferences.getInstance(context);
		this.context = context;
		sessionManager = ServerErrorMapper.getInstance();
	}

	/**
	 * Packs the credentials, the stored device id and the push registration id into a JSON body.
	 * The URL is the ipaddress resource followed by XtrWS/services/, AppConstants.blankText,
	 * /user/ and loginPath. If a JSON put or the resource lookup fails, the exception is only
	 * printed and the request is still built, with url still the empty string.
	 */
	private ApiRequest buildLoginRequest(Context context, String username, String password,
			com.android.volley.Response.Listener<JSONObject> responseListener, com.android.volley.Response.ErrorListener errorListener) {

		JSONObject inputJson = new JSONObject();

		String deviceId = preferences.getString("DEVICE_ID");
		String pushDeviceId = preferences.getString("GCM_REG_ID");
		String url = "";
		try {
			inputJson.put("userName", username);
			inputJson.put("password", password);

			inputJson.put("pushDeviceId", pushDeviceId);
			inputJson.put("deviceId", deviceId);

			url = context.getResources().getString(R.string.ipaddress) + "XtrWS/services/"
					+ AppConstants.blankText + "/user/" + loginPath;

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		// 1 is the POST request method
		ApiRequest request = new ApiRequest(1, url, inputJson,
				responseListener, errorListener);
		// IMMEDIATE lets the queue take this request ahead of requests with lower priority.
		request.priority = com.android.volley.Request.Priority.IMMEDIATE;
		return request;
	}

	public static LoginManager instance;

	/**
	 * Creates the shared instance lazily; later calls ignore their context argument, so the
	 * instance keeps the context passed first.
	 */
	public static LoginManager getInstance(Context context) {
		if (instance == null) {
			instance = new LoginManager(context);
		}
		return instance;
	}

	/**
	 * Resets the stored session: the string keys below are set to null, IS_REGISTERPARTIAL to
	 * false and IS_EMAIL_VERIFIED to true. The activity's application must be a CoreSystemContext,
	 * and its family list, if loaded, names further keys to drop.
	 */
	void clearSession(Activity activity) {
		preferences.putString("TOKEN", null);
		preferences.putString("LOGIN_TYPE", null);
		preferences.putBoolean("IS_REGISTERPARTIAL", false);
		preferences.putBoolean("IS_EMAIL_VERIFIED", true);
		preferences.putString("FIRSTNAME", null);
		preferences.putString("LASTNAME", null);
		preferences.putString("USER_PHONE", null);
		preferences.putString("location_id", null);
		preferences.putString("USER_MRN", null);
		preferences.putString("HELPSHIFT_UNIQUE_ID", null);
		preferences.putString("socialuserID", null);
		preferences.putString("socialUserFName", null);
		preferences.putString("socialUserLName", null);
		preferences.putString("socialuserGender", null);
		preferences.putString("socialuserDOB", null);
		preferences.putString("socialuserEmail", null);
		FamilyMemberManager familyManager = ((CoreSystemContext) activity
				.getApplicationContext()).familyList;
		if (familyManager != null) {
			for (PatientRegistration member : familyManager.members) {
				// Each family member's version is used as a preference key, and every such key
				// that is present is removed.
				if (preferences.contains("" + member.version)) {
					preferences.remove("" + member.version);
				}
			}
		}
		// One commit after all puts and removes persists the whole reset together.
		preferences.commit();
	}

	/**
	 * Tag passed with each request this class sends.
	 */
	private static final String TAG = LoginManager.class.getSimpleName();

	/**
	 * Repeats the login with the saved user name and the password from AppPreferences.getPassword,
	 * with no error listener. The reply goes only to the given listener, and the request is only
	 * queued, so the value returned is the token field as it stands at call time.
	 */
	public final String loginWithStoredCredentials(Context context,
			com.android.volley.Response.Listener<JSONObject> listener) {
		String username = preferences.getString("USER_NAME");
		String password = AppPreferences.getPassword();
		ApiRequest request = buildLoginRequest(context, username, password,
				listener, null);
		((CoreSystemContext) context).addToRequestQueue(request, TAG);
		return token;
	}

	/**
	 * Shows the optional dialog, then sends the push id and session token to the logout URL,
	 * encoded into the URL itself rather than sent as a body. LogoutResponseListener handles
	 * success. A failure only dismisses the dialog and leaves the stored session in place.
	 */
	public final void logout(final Activity activity, ProgressDialog progress) {
		final Context context = activity.getApplicationContext();
		if (progress != null) {
			progress.show();
		}
		try {
			String gcmId = preferences.getString("GCM_REG_ID");
			JSONObject inputJson = new JSONObject();
			inputJson.put("pushDeviceId", gcmId);
			inputJson.put("sessionToken",
					preferences.getString("TOKEN"));
			String url = context.getResources().getString(R.string.ipaddress)
					+ context.getResources().getString(R.string.logoutUrl)
					+ URLEncoder.encode(inputJson.toString(), "UTF-8");

			HttpStringRequest request = new HttpStringRequest(1, url,
					new LogoutResponseListener(this, activity, progress,
							context),
					new com.android.volley.Response.ErrorListener() {
						@Override
						public void onErrorResponse(com.android.volley.VolleyError volleyError) {
							if (progress != null) {
								progress.dismiss();
							}
						}
					});
			request.priority = com.android.volley.Request.Priority.IMMEDIATE;
			((CoreSystemContext) context).addToRequestQueue(request, TAG);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			clearSession(activity);
		}
	}

	/**
	 * Interactive login: the bar is shown, then the typed credentials are sent.
	 * LoginResponseListener takes the reply and stores the credentials only on success. On a
	 * network or server error the bar is hidden and ErrorMessages.errorMessage reports the error.
	 */
	public final void loginWithProgressBar(Activity activity, final ProgressBar bar,
			final String userName, final String password) {

		// The request queue and the listener cast this application context to CoreSystemContext,
		// while the activity itself is passed on for navigation.
		final Context context = activity.getApplicationContext();
		if (bar != null) {
			bar.setVisibility(View.VISIBLE);
		}
		ApiRequest request = buildLoginRequest(activity, userName, password,
				new LoginResponseListener(this, context, activity, bar, userName,
						password), new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(com.android.volley.VolleyError error) {
						if (bar != null) {
							bar.setVisibility(View.GONE);
						}
						ErrorMessages.errorMessage(error);
					}
				});
		((CoreSystemContext) context).addToRequestQueue(request, TAG);
	}

	/**
	 * Action name for the request sent by forgotPassword.
	 */
	private static String forgotPasswordAction = "forgotPassword";
	private static String familyListAction = "getFamilyListWithDetails";

	/**
	 * Sends the email, with the account and enterprise codes from AppConstants, as an asynchronous
	 * forgotPassword action, using the context held since getInstance. A JSONException while
	 * building the body is ignored, and the request goes out with whatever fields were already
	 * set.
	 */
	public final void forgotPassword(String email, ApiRequests.ResponseListener listener) {
		JSONObject inputJson = new JSONObject();
		try {
            inputJson.put("email", email);
            inputJson.put("accountCode", AppConstants.emptyTextA);
            inputJson.put("enterpriseCode", AppConstants.emptyTextB);
		} catch (JSONException e) {
		}

		ApiRequests.sendAsync(context, inputJson, 1,
				forgotPasswordAction, AppConstants.accountSetupPermission, TAG, false,
				com.android.volley.Request.Priority.IMMEDIATE, listener);
	}
}
