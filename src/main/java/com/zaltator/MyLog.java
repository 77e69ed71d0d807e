/*
 * Routes the SDK's log lines to Android's Log under one tag, but only after enable() has set a
 * static switch. Until then every call is dropped.
 */
package com.zaltator;

import android.util.Log;

/**
 * The SDK's logger. It stays silent until enable() is called (ZaltatorManager.enableLogging).
 */
final class MyLog
{
    private static final String TAG = "Zaltator";
    /**
     * Process-wide, and only enable() writes it, so once it is on, logging stays on for every
     * caller until the process ends.
     */
    private static boolean enabled = false;

    public static void enable()
    {
        enabled = true;
    }

    public static void verbose(String message)
    {
        if (enabled)
        {
            Log.v(TAG, message);
        }
    }

    public static void debug(String message)
    {
        if (enabled)
        {
            Log.d(TAG, message);
        }
    }

    public static void info(String message)
    {
        if (enabled)
        {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message)
    {
        if (enabled)
        {
            Log.w(TAG, message);
        }
    }

    /**
     * Same as warn: both names lead to the one Log.w call.
     */
    public static void warning(String message)
    {
        warn(message);
    }

    public static void error(String message)
    {
        if (enabled)
        {
            Log.e(TAG, message);
        }
    }
}
