/*
 * Stand-in for Google Play Services' GoogleApiClient (play-services-base), which has no plain jar.
 * Here the client needs no Play Services app: connect() posts the connection to the main looper and
 * then calls every ConnectionCallbacks.onConnected. The client also keeps the location listeners that
 * FusedLocationProviderApi registered through it, so disconnect() stops their updates.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

	/** Told when the client has connected or its connection was suspended. */
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	/** Told when a connection attempt failed. */
	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	/**
	 * Collects the services, callbacks and listeners of a new client.
	 */
	public static final class Builder {

		private final Context context;
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
		private Activity managingActivity;

		public Builder(Context context) {
			this.context = context;
		}

		/** Every service is available here, so the api only names what the caller wants. */
		public Builder addApi(Api<?> api) {
			return this;
		}

		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		/** Connections never fail here, so the listener is not called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		/**
		 * Ties the connection to the activity: the client connects when the activity starts and
		 * disconnects when it stops.
		 */
		public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener) {
			managingActivity = activity;
			return this;
		}

		public GoogleApiClient build() {
			GoogleApiClient client = new GoogleApiClient(this);
			if (managingActivity != null) {
				client.manageWith(managingActivity);
			}
			return client;
		}
	}

	private final Context context;
	private final List<ConnectionCallbacks> callbacks;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean connecting;
	private boolean connected;
	/** Location listeners registered through this client, keyed by the caller's listener. */
	private final Map<Object, android.location.LocationListener> locationListeners = new HashMap<>();

	private GoogleApiClient(Builder builder) {
		this.context = builder.context.getApplicationContext() != null
				? builder.context.getApplicationContext() : builder.context;
		this.callbacks = builder.callbacks;
	}

	private void manageWith(final Activity activity) {
		activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) {
			}

			public void onActivityStarted(Activity a) {
				if (a == activity) {
					connect();
				}
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
				if (a == activity) {
					disconnect();
				}
			}

			public void onActivitySaveInstanceState(Activity a, Bundle outState) {
			}

			public void onActivityDestroyed(Activity a) {
				if (a == activity) {
					activity.getApplication().unregisterActivityLifecycleCallbacks(this);
				}
			}
		});
	}

	/**
	 * Starts connecting and returns at once. The connection completes on the main looper, where
	 * every ConnectionCallbacks.onConnected is called.
	 */
	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!connecting) {
					return;
				}
				connecting = false;
				connected = true;
				for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
					callback.onConnected(null);
				}
			}
		});
	}

	/** Drops the connection and stops the location updates requested through this client. */
	public void disconnect() {
		connecting = false;
		connected = false;
		LocationManager manager = locationManager();
		for (android.location.LocationListener listener : locationListeners.values()) {
			manager.removeUpdates(listener);
		}
		locationListeners.clear();
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** Forgets the signed-in account by dropping the connection and connecting again. */
	public void clearDefaultAccountAndReconnect() {
		disconnect();
		connect();
	}

	/** The device's LocationManager, for FusedLocationProviderApi. */
	public LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The location listeners registered through this client, for FusedLocationProviderApi. */
	public Map<Object, android.location.LocationListener> locationListeners() {
		return locationListeners;
	}
}
