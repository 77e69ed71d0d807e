/*
 * Binds an engine and an activity at construction, so a later run() hands that activity to the
 * engine's handleNotification. Nothing is checked or caught around the call.
 */
package com.zaltator;

import android.app.Activity;

/**
 * Handles the engine's pending notification on the UI thread.
 */
class NotificationRunnable implements Runnable {

    private final NotificationsEngine engine;
    private final Activity activity;

    public NotificationRunnable(NotificationsEngine engine, Activity activity) {
        this.engine = engine;
        this.activity = activity;
    }

    @Override
    public void run() {
        engine.handleNotification(activity);
    }
}
