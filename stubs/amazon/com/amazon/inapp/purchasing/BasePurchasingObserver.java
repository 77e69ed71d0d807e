/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK, which no registry serves; written from this
 * project's callers (purchase/amazon) only. No Amazon store is on this device: purchases fail.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Receives the answers to the requests made through PurchasingManager.
 */
public abstract class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
