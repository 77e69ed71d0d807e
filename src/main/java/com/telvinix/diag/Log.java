package com.telvinix.diag;

/**
 * Logger of the modules. Errors are always written; warnings and info from level 1 (the default);
 * debug and verbose messages from level 2, which game.xml's settings@debug turns on.
 */
public class Log {
	private static int sLogLevel = 1;

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Exception e) {
		android.util.Log.e(tag, msg, e);
	}

	public static void w(String tag, String msg) {
		if (sLogLevel >= 1) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (sLogLevel >= 1) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (sLogLevel >= 2) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (sLogLevel >= 2) {
			android.util.Log.v(tag, msg);
		}
	}
}
