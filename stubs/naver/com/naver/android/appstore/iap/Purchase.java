/*
 * Stand-in for the Naver App Store IAP library, which no registry serves; written from this
 * project's callers (purchase/naver) only. The Naver App Store is not on this device.
 */
package com.naver.android.appstore.iap;

/**
 * A payment made in the store, as its JSON.
 */
public class Purchase {
    private final String mProductCode;

    Purchase(String productCode) {
        mProductCode = productCode;
    }

    /**
     * The store verifies a purchase's JSON with the app's IAP key. Nothing can be verified here, so
     * every JSON is refused.
     */
    public static Purchase parseFromJson(String json, String iapKey) throws NIAPHelperException {
        throw new NIAPHelperException("Purchase not verified with the IAP key: " + json, null);
    }

    public String getProductCode() {
        return mProductCode;
    }
}
