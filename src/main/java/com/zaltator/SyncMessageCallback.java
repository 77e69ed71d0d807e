package com.zaltator;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Runs a sync with the server on the engine's handler thread for every message it gets.
 */
class SyncMessageCallback implements Handler.Callback {

    private final NotificationsEngine engine;
    private final Activity activity;

    public SyncMessageCallback(NotificationsEngine engine, Activity activity) {
        this.engine = engine;
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message message) {
        engine.syncWithServer(activity);
        return true;
    }
}
