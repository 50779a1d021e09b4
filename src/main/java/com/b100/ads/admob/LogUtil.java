/*
 * Gates each Android log call behind one shared bit mask: every level method tests its own flag
 * bit against currentLogLevelMask and writes under a fixed tag with a fixed prefix only when that
 * bit is set.
 */
package com.b100.ads.admob;

import android.util.Log;

public final class LogUtil {
	private static final String TAG = "b100";
	private static final String PREFIX = "[Android - Admob Ads] ";
	private static int currentLogLevelMask = LogFlag.ERROR.value | LogFlag.WARN.value | LogFlag.INFO.value | LogFlag.DEBUG.value;
	
	/**
	 * Replaces the whole mask with OR-ed LogFlag values, e.g. ERROR|WARN = 0x03 keeps errors and
	 * warnings and silences info and debug, while 0 silences all output.
	 */
	public static void setLogLevel(int logLevelMask) {
		currentLogLevelMask = logLevelMask;
	}
	
	public enum LogFlag {
		NONE(0x00),
		ERROR(0x01),
		WARN(0x02),
		INFO(0x04),
		DEBUG(0x08);
		
		public final int value;
		
		LogFlag(int value) {
			this.value = value;
		}
	}
	
	private LogUtil() {
	
	}
	
	public static void d(String msg) {
		if ((currentLogLevelMask & LogFlag.DEBUG.value) != 0) {
			Log.d(TAG, PREFIX + msg);
		}
	}
	
	public static void i(String msg) {
		if ((currentLogLevelMask & LogFlag.INFO.value) != 0) {
			Log.i(TAG, PREFIX + msg);
		}
	}
	
	public static void w(String msg) {
		if ((currentLogLevelMask & LogFlag.WARN.value) != 0) {
			Log.w(TAG, PREFIX + msg);
		}
	}
	
	public static void e(String msg) {
		if ((currentLogLevelMask & LogFlag.ERROR.value) != 0) {
			Log.e(TAG, PREFIX + msg);
		}
	}
	
	public static void e(String msg, Throwable tr) {
		if ((currentLogLevelMask & LogFlag.ERROR.value) != 0) {
			Log.e(TAG, PREFIX + msg, tr);
		}
	}
}
