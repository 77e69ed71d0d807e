/*
 * Stand-in for the Naver App Store IAP library, which no registry serves; written from this
 * project's callers (purchase/naver) only. The Naver App Store is not on this device.
 */
package com.naver.android.appstore.iap;

/**
 * A product as the store describes it; only a store can answer one.
 */
public abstract class Product {
    public abstract String getProductCode();

    public abstract String getProductName();

    public abstract String getProductType();

    public abstract int getProductPrice();

    public abstract String getProductStatus();
}
