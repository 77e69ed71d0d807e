package com.telvinix.resourcesmanager;

/**
 * The downloader screen, as ResourcesManager drives it.
 */
interface ActivityCallback {

    void closeAlert();

    boolean isWiFiChecked();

    /**
     * Asks, when the Wi-Fi setting wants it, whether to download that many bytes, and then starts the download.
     */
    void checkWiFi(double downloadSize);
}
