package com.selsadex.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;

import org.json.JSONObject;

/**
 * Runs one blocking web-service call (ApiRequests.sendSync) on its own thread and hands the
 * reply to the callback on the main thread. The reply is the "reply" part of a successful
 * answer, or "" when the call failed.
 */
public class ApiRequestThread extends Thread {

	/**
	 * Receives the reply of an ApiRequestThread on the main thread.
	 */
	public interface ResponseCallback {
		void onResponse(String response);
	}

	private final Context context;
	private final JSONObject request;
	private final String methodName;
	private final String serviceName;
	private final ResponseCallback callback;

	/**
	 * @param methodName the web-service method, e.g. "getPatientAllergiesWithTimestamp"
	 * @param serviceName the service the method belongs to, e.g. AppConstants.patientAppName
	 */
	public ApiRequestThread(Context context, JSONObject request, String methodName, String serviceName,
			ResponseCallback callback) {
		super("ApiRequestThread-" + methodName);
		this.context = context.getApplicationContext();
		this.request = request;
		this.methodName = methodName;
		this.serviceName = serviceName;
		this.callback = callback;
	}

	@Override
	public void run() {
		final String reply = ApiRequests.sendSync(context, request, methodName, serviceName, methodName,
				Request.Priority.NORMAL);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResponse(reply);
			}
		});
	}
}
