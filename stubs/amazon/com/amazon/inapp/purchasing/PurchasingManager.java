/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK, which no registry serves; written from this
 * project's callers (purchase/amazon) only. No Amazon store is on this device: purchases fail.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Sends the requests and hands each answer to the registered observer later, on the main thread.
 * With no store here a purchase answers FAILED and the updates request answers FAILED with nothing
 * owned or revoked.
 */
public final class PurchasingManager {
    /** Tests only: the store answers every purchase as paid. */
    public static boolean sPaid = false;

    private static BasePurchasingObserver sObserver;
    private static int sLastRequestId = 0;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    public static String initiatePurchaseRequest(String sku) {
        String requestId = String.valueOf(++sLastRequestId);
        final PurchaseResponse response = sPaid
                ? new PurchaseResponse(requestId, PurchaseResponse.Status.SUCCESSFUL, new Receipt(sku, Receipt.ItemType.ENTITLED))
                : new PurchaseResponse(requestId, PurchaseResponse.Status.FAILED, null);
        final BasePurchasingObserver observer = sObserver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    public static void initiatePurchaseUpdatesRequest(Offset offset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.Status.FAILED,
                Collections.<Receipt>emptySet(), Collections.<String>emptySet(), offset);
        final BasePurchasingObserver observer = sObserver;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseUpdatesResponse(response);
            }
        });
    }
}
