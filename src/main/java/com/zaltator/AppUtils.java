package com.zaltator;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Small file and settings helpers.
 */
final class AppUtils
{
    /**
     * Reads a whole file.
     * @param filePath Path of the file.
     * @return The file's bytes, or null if it cannot be read.
     */
    static byte[] readFileBytes(String filePath)
    {
        try
        {
            InputStream in = new FileInputStream(filePath);
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
                return out.toByteArray();
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            MyLog.error("AppUtils: cannot read " + filePath + ": " + e);
            return null;
        }
    }

    /**
     * Reads a string setting from the application's manifest meta-data.
     * @return The value, or null if it is not set.
     */
    static String getMetaDataString(Context context, String key)
    {
        try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return ai.metaData == null ? null : ai.metaData.getString(key);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }
}
