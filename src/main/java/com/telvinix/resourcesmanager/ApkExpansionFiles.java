package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;

import licence.LicenceServer;

/**
 * The expansion files (OBB) of the install: the licence server says, for a licensed install,
 * where they are downloaded from and under which names they are kept.
 */
final class ApkExpansionFiles {

    private static String sExpansionFilesDir = null;
    private static ApkExpansionFilesCallback sCallback = null;
    private static String[] sUrls = new String[0];
    private static String[] sFileNames = new String[0];

    private ApkExpansionFiles() {
    }

    /**
     * @return the folder of the expansion files, ending with "/"
     */
    static String getExpansionFilesDir(final Activity activity) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + activity.getPackageName());
        dir.mkdirs();
        sExpansionFilesDir = dir.getPath() + "/";
        return sExpansionFilesDir;
    }

    static String getExpansionFilesDir() {
        return sExpansionFilesDir;
    }

    static void setCallback(final ApkExpansionFilesCallback callback) {
        sCallback = callback;
    }

    /**
     * Asks the licence server for the expansion files; the answer goes to the callback set before.
     */
    static void start(final Context context, final String publicKey) {
        checkLicense(context, publicKey, sCallback);
    }

    /**
     * Asks the licence server whether the install is licensed and, if so, for its expansion files.
     */
    static void checkLicense(final Context context, final String publicKey, final ApkExpansionFilesCallback callback) {
        LicenceServer.check(context, publicKey, new LicenceServer.Answer() {

            @Override
            public void allow(String[] urls, String[] fileNames) {
                sUrls = urls;
                sFileNames = fileNames;
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void refuse(int reason) {
                Utils.logError("The licence server refused: " + reason);
                if (callback != null) {
                    callback.onError(reason);
                }
            }
        });
    }

    static int getExpansionFilesCount() {
        return sFileNames.length;
    }

    static String getExpansionURL(final int index) {
        return sUrls[index];
    }

    /**
     * @return the name of the main (0) or patch (1) expansion file, or null when the server gave none
     */
    static String getExpansionFileName(final int index) {
        return index < sFileNames.length ? sFileNames[index] : null;
    }

    /**
     * Deletes the other versions of an expansion file, e.g. main.1014.x.obb beside main.1015.x.obb.
     */
    static void deleteOldVersion(final String fileName) {
        if (fileName.length() == 0) {
            return;
        }
        final String kind = fileName.substring(0, fileName.indexOf('.') + 1);
        Utils.deleteFileOnFileSystem(sExpansionFilesDir, new Utils.DeleteFilter() {

            @Override
            public boolean check(String name) {
                return name.startsWith(kind) && !name.equals(fileName);
            }
        });
    }
}
