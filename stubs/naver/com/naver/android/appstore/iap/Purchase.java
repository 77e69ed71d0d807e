/*
 * Stand-in for the Naver App Store IAP library, which no registry serves; written from this
 * project's callers (purchase/naver) only. The Naver App Store is not on this device.
 */
package com.naver.android.appstore.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment made in the store, as its JSON.
 */
public class Purchase {
    private final String mProductCode;

    Purchase(String productCode) {
        mProductCode = productCode;
    }

    public static Purchase parseFromJson(String json, String iapKey) throws NIAPHelperException {
        try {
            return new Purchase(new JSONObject(json).getString("productCode"));
        } catch (JSONException e) {
            throw new NIAPHelperException("Not a purchase: " + json, e);
        }
    }

    public String getProductCode() {
        return mProductCode;
    }
}
