/*
 * Stand-in for the Amazon In-App Purchasing v1 SDK, which no registry serves; written from this
 * project's callers (purchase/amazon) only. No Amazon store is on this device: purchases fail.
 */
package com.amazon.inapp.purchasing;

/**
 * Proof of one item bought.
 */
public final class Receipt {
    public enum ItemType {
        ENTITLED
    }

    private final String mSku;
    private final ItemType mItemType;

    Receipt(String sku, ItemType itemType) {
        mSku = sku;
        mItemType = itemType;
    }

    public String getSku() {
        return mSku;
    }

    public ItemType getItemType() {
        return mItemType;
    }
}
