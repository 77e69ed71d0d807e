package com.zaltator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * The SDK's shared preferences, clock and connectivity check, and the weekly profile report that
 * the SDK's screens start.
 */
final class AnalyticsInitializer
{
    private static final String PREFERENCES_NAME = "zaltator";
    private static final String LAST_REPORT_TIME_KEY = "last_report_time";

    static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Wall-clock milliseconds, the same clock as NotificationsEngine.saveLastSyncTime.
     */
    static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * @throws Communicator.NoConnectionException if the device has no connected network.
     */
    static void ensureConnected(Context context) throws Communicator.NoConnectionException
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
        {
            throw new Communicator.NoConnectionException();
        }
    }

    /**
     * Sends the device's analytics profile when more than a week has passed since the last report.
     */
    static void initialize(Context context)
    {
        try
        {
            SharedPreferences preferences = getPreferences(context);
            long now = currentTimeMillis();
            if (now - preferences.getLong(LAST_REPORT_TIME_KEY, 0) > ZaltatorManager.WEEK_MILLIS)
            {
                MixpanelProfileQuery query = new MixpanelProfileQuery(context).setOperation(
                        MixpanelProfileQuery.OperationType.SET, new MixpanelProperties(context));
                Communicator.getInstance(context).sendAnalyticsQuery(query);
                preferences.edit().putLong(LAST_REPORT_TIME_KEY, now).commit();
            }
        }
        catch (Exception e)
        {
            MyLog.error("AnalyticsInitializer: profile report failed: " + Log.getStackTraceString(e));
        }
    }

    /**
     * The largest power of two that keeps the decoded image at least as large as requested.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight)
        {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
