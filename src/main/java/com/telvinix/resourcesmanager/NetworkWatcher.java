/*
 * One application-wide receiver of connectivity broadcasts: enable registers a single instance on
 * the application context, and disable unregisters it and drops it. The instance remembers when no
 * connected network was seen, and on the next connected broadcast it clears that flag and asks
 * ResourcesManager to start the download again.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * While enabled, starts the download again when the network comes back after it was lost.
 */
final class NetworkWatcher extends BroadcastReceiver {

    private static NetworkWatcher sWatcher = null;

    private boolean mNetworkLost = false;

    private NetworkWatcher() {
    }

    static void enable(final Activity activity) {
        // A second enable while the receiver is registered does nothing, so it is not registered
        // twice.
        if (sWatcher == null) {
            sWatcher = new NetworkWatcher();
            activity.getApplicationContext().registerReceiver(sWatcher, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    static void disable(final Activity activity) {
        if (sWatcher != null) {
            activity.getApplicationContext().unregisterReceiver(sWatcher);
            sWatcher = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network at all also counts as lost; a connected broadcast with no loss before
        // it starts nothing.
        if (network == null || !network.isConnected()) {
            mNetworkLost = true;
        } else if (mNetworkLost) {
            mNetworkLost = false;
            ResourcesManager.startDownload();
        }
    }
}
