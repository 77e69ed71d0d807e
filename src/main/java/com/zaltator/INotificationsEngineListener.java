package com.zaltator;

import android.content.Intent;

/**
 * Receives the notifications engine's events.
 */
public interface INotificationsEngineListener {

    void onConnected();

    void onDisconnected();

    /** A new notification is waiting; take it with ZaltatorManager.getNotification(). */
    void onNotificationsUpdate();

    /**
     * A closed (paid) purchase, with the same extras as an in-app billing result.
     *
     * @return true if the purchase was handled.
     */
    boolean handlePurchase(int requestCode, Intent data);
}
