package com.selsadex.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Provides helper methods for managing network connections. 
 */
public final class NetworkHelper {

	private static NetworkHelper instance = null;

	/**
	 * Singleton object creation.
	 * @return instance of NetworkHelper class
	 */
	public static NetworkHelper getInstance() {
		if (null == instance) {
			instance = new NetworkHelper();
		}
		return instance;
	}

	/**
	 * Checks whether device is connected to mobile network or wifi network.
	 * returns boolean network connectivity status
	 */
	public static boolean isNetworkConnected(Context context) {

		// Mobile is checked first and wins. Wifi is only consulted when mobile is not CONNECTED,
		// and any other state, such as CONNECTING, counts as not connected.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Devices without a mobile or wifi radio report no info for that type
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Returns false when neither type reports info.
		return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;

	}

}
