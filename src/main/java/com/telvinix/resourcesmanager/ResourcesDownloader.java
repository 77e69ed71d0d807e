/*
 * Keeps one download thread at a time for the files ResourcesManager lists. start launches a new
 * DownloadThread that first joins the previous one, so a stopped download finishes unwinding
 * before the next one touches the same files; stop only raises a flag that the copy loop checks.
 * The thread sizes every file with HEAD requests, then fetches each with a Range header to resume,
 * reports progress against the grand total, renames each file on completion and calls onFinish
 * unless stopped. An IOException or interruption goes to onError unless the thread was stopped.
 */
package com.telvinix.resourcesmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads the url/file pairs of ResourcesManager.getFilesList() into its folder, one after the
 * other. A file is written as its ".tmp" name, resumed from what is already there, and renamed
 * without ".tmp" once complete.
 */
final class ResourcesDownloader {

    private final String mDir;
    private DownloadStateCallback mCallback = null;
    private DownloadThread mThread = null;

    private final class DownloadThread extends Thread {

        private final Thread mPrevious;
        /**
         * volatile because stop() sets it from another thread while the copy loop reads it.
         */
        private volatile boolean mStopped = false;

        DownloadThread(final Thread previous) {
            mPrevious = previous;
        }

        @Override
        public void run() {
            try {
                if (mPrevious != null) {
                    mPrevious.join();
                }
                download(this);
            } catch (IOException | InterruptedException e) {
                Utils.logError("Download failed: " + e);
                // A stopped thread fails quietly, without reporting an error to the screen.
                if (!mStopped) {
                    mCallback.onError();
                }
            }
        }
    }

    ResourcesDownloader(final String dir) {
        mDir = dir;
    }

    void setCallback(final DownloadStateCallback callback) {
        mCallback = callback;
    }

    /**
     * @return the size of the file at the URL, or -1 when the server does not have it
     */
    int getFileSize(final String url) {
        // The request runs on its own thread, off the caller's thread, while the caller still
        // blocks on join; -1 remains if the request has not set a value.
        final AtomicInteger result = new AtomicInteger(-1);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                result.set(requestFileSize(url));
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result.get();
    }

    void start() {
        // A live thread that was not stopped keeps running; a stopped or finished one is replaced,
        // and the new thread joins it first.
        if (mThread != null && mThread.isAlive() && !mThread.mStopped) {
            return;
        }
        mThread = new DownloadThread(mThread);
        mThread.start();
    }

    void stop() {
        if (mThread != null) {
            mThread.mStopped = true;
        }
    }

    private static int requestFileSize(final String url) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");
            int size = con.getResponseCode() == HttpURLConnection.HTTP_OK ? con.getContentLength() : -1;
            con.disconnect();
            return size;
        } catch (IOException e) {
            return -1;
        }
    }

    private void download(final DownloadThread thread) throws IOException {
        ArrayList<String> files = ResourcesManager.getFilesList();
        long total = 0;
        long done = 0;
        // Entries alternate: an even index is the URL and the next one is the local .tmp name, so
        // the list length must be even.
        for (int i = 0; i < files.size(); i += 2) {
            int size = requestFileSize(files.get(i));
            if (size < 0) {
                throw new IOException("No file at " + files.get(i));
            }
            File tmpFile = new File(mDir, files.get(i + 1));
            // A partial file as large as the remote one, or larger, cannot be resumed, so it is
            // deleted and counted as zero.
            if (tmpFile.length() >= size) {
                tmpFile.delete();
            }
            total += size;
            // done starts at the bytes already on disk, e.g. 3 MB kept of a 10 MB file gives 3 of
            // 10 before any request.
            done += tmpFile.length();
        }

        for (int i = 0; i < files.size(); i += 2) {
            File tmpFile = new File(mDir, files.get(i + 1));
            long offset = tmpFile.length();
            HttpURLConnection con = (HttpURLConnection) new URL(files.get(i)).openConnection();
            // Range asks for the rest of the file from offset; a server that ignores it answers
            // 200 with the whole file.
            if (offset > 0) {
                con.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                con.disconnect();
                throw new IOException("HTTP " + code + " for " + files.get(i));
            }
            boolean resumed = code == HttpURLConnection.HTTP_PARTIAL;
            // On a full 200 reply, the kept bytes are taken back out of done and the file is
            // overwritten, since append is false.
            if (!resumed) {
                done -= offset;
            }
            InputStream in = con.getInputStream();
            OutputStream out = new FileOutputStream(tmpFile, resumed);
            try {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    // Returns without renaming and without onFinish; finally still closes the
                    // streams and the connection, and the .tmp file stays for a later resume.
                    if (thread.mStopped) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    mCallback.onProgress(done, total);
                }
            } finally {
                out.close();
                in.close();
                con.disconnect();
            }
            String name = tmpFile.getName();
            // Strips the last four characters, so every listed name must end in ".tmp".
            File file = new File(mDir, name.substring(0, name.length() - ".tmp".length()));
            // Removes any complete file of the same name first, so the rename does not meet an
            // existing file.
            file.delete();
            if (!tmpFile.renameTo(file)) {
                throw new IOException("Cannot rename " + tmpFile);
            }
        }
        // A stop that comes after the last chunk still suppresses onFinish.
        if (!thread.mStopped) {
            mCallback.onFinish();
        }
    }
}
