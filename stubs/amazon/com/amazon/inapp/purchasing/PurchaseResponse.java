/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK, which no registry serves; written from this
 * project's callers (purchase/amazon) only. No Amazon store is on this device: purchases fail.
 */
package com.amazon.inapp.purchasing;

/**
 * Answer to PurchasingManager.initiatePurchaseRequest; a receipt comes only with SUCCESSFUL.
 */
public final class PurchaseResponse {
    public enum Status {
        SUCCESSFUL, ALREADY_ENTITLED, INVALID_SKU, FAILED
    }

    private final String mRequestId;
    private final Status mStatus;
    private final Receipt mReceipt;

    PurchaseResponse(String requestId, Status status, Receipt receipt) {
        mRequestId = requestId;
        mStatus = status;
        mReceipt = receipt;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public Status getPurchaseRequestStatus() {
        return mStatus;
    }

    public Receipt getReceipt() {
        return mReceipt;
    }
}
