/*
 * Stand-in for the Naver App Store IAP library, which no registry serves; written from this
 * project's callers (purchase/naver) only. The Naver App Store is not on this device.
 */
package com.naver.android.appstore.iap;

/**
 * A product code the store does not know; only a store can answer one.
 */
public abstract class InvalidProduct {
    public abstract String getProductCode();

    public abstract int getErrorCode();

    public abstract String getErrorMessage();
}
