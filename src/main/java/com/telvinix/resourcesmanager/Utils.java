package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Utils {

    private static final String TAG = "TelvinixResourcesManager";

    interface DeleteFilter {
        boolean check(String fileName);
    }

    private Utils() {
    }

    static boolean isFileInAssets(final Activity activity, final String fileName) {
        try {
            activity.getAssets().open(fileName).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes every file (and folder, with its content) of the folder whose name the filter accepts.
     */
    static void deleteFileOnFileSystem(final String dir, final DeleteFilter filter) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (filter.check(file.getName())) {
                deleteFile(file);
            }
        }
    }

    private static void deleteFile(final File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * @return the last part of a link or a path, e.g. "main.zip" for "http://host/data/main.zip"
     */
    static String extractFileNameFromLink(final String link) {
        return link.substring(link.lastIndexOf('/') + 1);
    }

    /**
     * @return the bytes free for the application on the file system that holds the path
     */
    static double getAvailableMemory(final String path) {
        StatFs stat = new StatFs(path);
        return (double) stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * @return the number written in the asset, or -1 when it is missing, empty or no number
     */
    static long getAssetsFileValue(final String fileName, final Activity activity) {
        try {
            return readValue(activity.getAssets().open(fileName));
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * @return the number written in the zip's entry, or -1 when the zip or the entry is missing or holds no number
     */
    static long getZipFileValue(final String zipPath, final String entryName) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipPath);
            ZipEntry entry = zip.getEntry(entryName);
            return entry == null ? -1 : readValue(zip.getInputStream(entry));
        } catch (IOException e) {
            return -1;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                }
            }
        }
    }

    static boolean checkFileValue(final File file, final long value) {
        try {
            return readValue(new FileInputStream(file)) == value;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the asset into the folder under its own name.
     */
    static void unpackAssetsFile(final String fileName, final Activity activity, final File dir) throws IOException {
        copy(activity.getAssets().open(fileName), new FileOutputStream(new File(dir, fileName)));
    }

    static void logError(final String message) {
        Log.e(TAG, message);
    }

    private static long readValue(final InputStream in) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        copy(in, text);
        try {
            return Long.parseLong(text.toString("UTF-8").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
