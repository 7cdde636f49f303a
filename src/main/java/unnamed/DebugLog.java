/*
 * Thin static wrappers that map the app's level names onto android.util.Log: d, debug and log
 * write at debug level, verbose and trace at verbose, and info and warn at their own levels.
 */
package unnamed;

import android.util.Log;

/**
 * Log levels used across the app, written to the platform log.
 */
public class DebugLog {

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void verbose(String tag, String message) {
		Log.v(tag, message);
	}

	public static void trace(String tag, String message) {
		Log.v(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		Log.w(tag, message);
	}

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}
}
