/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK, which no registry serves; written from this
 * project's callers (purchase/amazon) only. No Amazon store is on this device: purchases fail.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Answer to PurchasingManager.initiatePurchaseUpdatesRequest: the items owned and revoked since the
 * offset asked for.
 */
public final class PurchaseUpdatesResponse {
    public enum Status {
        SUCCESSFUL, FAILED
    }

    private final Status mStatus;
    private final Set<Receipt> mReceipts;
    private final Set<String> mRevokedSkus;
    private final Offset mOffset;

    PurchaseUpdatesResponse(Status status, Set<Receipt> receipts, Set<String> revokedSkus, Offset offset) {
        mStatus = status;
        mReceipts = receipts;
        mRevokedSkus = revokedSkus;
        mOffset = offset;
    }

    public Status getPurchaseUpdatesRequestStatus() {
        return mStatus;
    }

    public Set<Receipt> getReceipts() {
        return mReceipts;
    }

    public Set<String> getRevokedSkus() {
        return mRevokedSkus;
    }

    public Offset getOffset() {
        return mOffset;
    }

    public boolean isMore() {
        return false;
    }
}
