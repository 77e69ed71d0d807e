package com.zaltator;

import android.app.Activity;

/**
 * What the notifications engine offers to the manager.
 */
interface EngineApi {

    void register(Activity activity, INotificationsEngineListener listener);

    void unregister(Activity activity);

    void setListener(INotificationsEngineListener listener);

    boolean hasNotification();

    INotification takeNotification();
}
