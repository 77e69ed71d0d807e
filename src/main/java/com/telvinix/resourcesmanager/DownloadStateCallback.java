package com.telvinix.resourcesmanager;

/**
 * What a download reports; the calls may come from any thread.
 */
interface DownloadStateCallback {

    void onProgress(long downloaded, long total);

    void onFinish();

    void onError();

    void onError(String message);
}
