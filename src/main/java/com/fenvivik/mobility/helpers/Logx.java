/*
 * Wraps android.util.Log so that each level logs only when both the master loggingEnabled flag and
 * that level's flag are true.
 */
package com.fenvivik.mobility.helpers;

import android.util.Log;

/*
 * Allows for global disable/enable of logging for 
 * particular levels.
 * 
 * Usage: Logx.d(TAG, "Some message")
 * in place of
 *        Log.d(TAG, "Some message");
 *
 */
public class Logx {

	/**
	 * Starts false, so nothing logs until code sets it true; the level flags, all true by default,
	 * then decide per level.
	 */
	public static boolean loggingEnabled = false;
	public static boolean verboseEnabled = true;
	public static boolean debugEnabled = true;
	public static boolean infoEnabled = true;
	public static boolean warnEnabled = true;
	public static boolean errorEnabled = true;
	
	public static void v(String tag, String msg) {
		// Both flags are checked on every call, so runtime changes apply from the next message.
		// The caller still builds the message string even when nothing is logged.
		if (loggingEnabled && verboseEnabled) {
			Log.v(tag, msg);
		}
	}
	public static void v(String tag, String msg, Throwable tr) {
		if (loggingEnabled && verboseEnabled) {
			Log.v(tag, msg, tr);
		}
	}
	
	public static void d(String tag, String msg) {
		if (loggingEnabled && debugEnabled) {
			Log.d(tag, msg);
		}
	}
	public static void d(String tag, String msg, Throwable tr) {
		if (loggingEnabled && debugEnabled) {
			Log.d(tag, msg, tr);
		}
	}
	
	public static void i(String tag, String msg) {
		if (loggingEnabled && infoEnabled) {
			Log.i(tag, msg);
		}
	}
	public static void i(String tag, String msg, Throwable tr) {
		if (loggingEnabled && infoEnabled) {
			Log.i(tag, msg, tr);
		}
	}
	
	public static void w(String tag, String msg) {
		if (loggingEnabled && warnEnabled) {
			Log.w(tag, msg);
		}
	}
	public static void w(String tag, String msg, Throwable tr) {
		if (loggingEnabled && warnEnabled) {
			Log.w(tag, msg, tr);
		}
	}
	
	public static void e(String tag, String msg) {
		if (loggingEnabled && errorEnabled) {
			Log.e(tag, msg);
		}
	}
	public static void e(String tag, String msg, Throwable tr) {
		if (loggingEnabled && errorEnabled) {
			Log.e(tag, msg, tr);
		}
	}
	
}
