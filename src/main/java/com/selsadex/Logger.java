package com.selsadex;

import android.util.Log;

/**
 * Writes the app's log lines through android.util.Log, one level per method. A null message is
 * logged as the text "null".
 */
public final class Logger {

	private Logger() {
	}

	/**
	 * Logs at debug level.
	 */
	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	/**
	 * Logs at info level.
	 */
	public static void info(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	/**
	 * Logs at error level.
	 */
	public static void error(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	/**
	 * Logs step-by-step tracing at verbose level.
	 */
	public static void log(String tag, String message) {
		Log.v(tag, String.valueOf(message));
	}
}
