package com.zaltator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * A receiver for the sync broadcast; it notifies the handler when the broadcast
 * is meant for this package.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /** The action name  to filter the receiver by. */
    public static final String SYNC_ACTION = "com.zaltator.intent.ACTION.SYNC";

    public static final String PACKAGE_NAME_EXTRA = "internal_package_name";

    public Handler handler;

    /**
     * Constructs a new receiver with the given handler.
     */
    public NotificationBroadcastReceiver(final Handler handler) {
        this.handler = handler;
    }

    /*
     * (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Acts only when the broadcast names this app's own package. Broadcasts for other packages
        // pass through untouched.
        String packageName = intent.getStringExtra(PACKAGE_NAME_EXTRA);
        if (context.getPackageName().equals(packageName)) {
            // Stops lower-priority receivers of the ordered broadcast from getting it. The
            // broadcast is consumed even when there is no handler.
            abortBroadcast();
            if (handler != null) {
                // An empty message with what = 0. The handler decides what that means.
                handler.sendEmptyMessage(0);
            }
        }
    }
}
