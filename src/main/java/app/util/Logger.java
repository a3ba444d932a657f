/*
 * Thin static wrapper over android.util.Log with a fixed tag.
 */
package app.util;

import android.util.Log;

/**
 * Writes to the Android log under one tag.
 */
public class Logger {

	private static final String TAG = "VpnClient";

	public static void log(String msg) {
		// String.valueOf turns a null message into the text "null" before it is logged.
		Log.i(TAG, String.valueOf(msg));
	}

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	/**
	 * Logs the exception's message together with its stack trace.
	 */
	public static void error(Exception e) {
		// getMessage may be null, so it is passed through String.valueOf as well.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
