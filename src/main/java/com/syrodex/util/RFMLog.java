/*
 * Gates and writes the SDK's log lines. The canLog methods only report whether a level is on for
 * the shared level tag; the writers never check it themselves, so any gating is up to the caller.
 * formatLog builds one line from a map and picks the level by number.
 */
package com.syrodex.util;

import android.util.Log;

import java.util.Map;

/**
 * The SDK's logger. Each level is on when android.util.Log would log it for the tag "RFMLog"
 * (by default INFO and above; "setprop log.tag.RFMLog VERBOSE" turns on everything).
 * Messages go out under the caller's tag as "type: message".
 */
public class RFMLog {
	/**
	 * Levels are always checked under this one tag, whatever tag a message is then written under.
	 */
	private static final String LEVEL_TAG = "RFMLog";

	public static boolean canLogErr() {
		return Log.isLoggable(LEVEL_TAG, Log.ERROR);
	}

	public static boolean canLogInfo() {
		return Log.isLoggable(LEVEL_TAG, Log.INFO);
	}

	public static boolean canLogDebug() {
		return Log.isLoggable(LEVEL_TAG, Log.DEBUG);
	}

	public static boolean canLogVerbose() {
		return Log.isLoggable(LEVEL_TAG, Log.VERBOSE);
	}

	public static void e(String tag, String type, String message) {
		Log.e(tag, type + ": " + message);
	}

	public static void i(String tag, String type, String message) {
		Log.i(tag, type + ": " + message);
	}

	public static void d(String tag, String type, String message) {
		Log.d(tag, type + ": " + message);
	}

	public static void v(String tag, String type, String message) {
		Log.v(tag, type + ": " + message);
	}

	/**
	 * Logs the values as "type: key=value, key=value" at the given level: 1 error, 2 warning,
	 * 3 info, 4 debug, 5 verbose.
	 */
	public static void formatLog(String tag, String type, Map<String, String> values, int level) {
		StringBuilder sb = new StringBuilder(type).append(":");
		String separator = " ";
		// The separator starts as a space and becomes ", " after the first entry, so {a=1, b=2}
		// gives "type: a=1, b=2"; an empty map gives just "type:". Entries come in the map's own
		// iteration order.
		for (Map.Entry<String, String> entry : values.entrySet()) {
			sb.append(separator).append(entry.getKey()).append('=').append(entry.getValue());
			separator = ", ";
		}
		switch (level) {
			case 1:
				Log.e(tag, sb.toString());
				break;
			case 2:
				Log.w(tag, sb.toString());
				break;
			case 3:
				Log.i(tag, sb.toString());
				break;
			case 4:
				Log.d(tag, sb.toString());
				break;
			// Any level outside 1 to 4, including 0 and negatives, is logged as verbose.
			default:
				Log.v(tag, sb.toString());
				break;
		}
	}
}
