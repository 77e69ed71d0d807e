/*
 * Implements the methods dialog's listener for MethodsActivity. Either choice ends the activity
 * with RESULT_OK and a bundle that carries the chosen method code together with the package, SKU,
 * type, managed flag, payload and request code this handler was built with. A cancel ends the
 * activity with RESULT_CANCELED and no data.
 */
package com.zaltator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Returns the method chosen in MethodsActivity's dialog to the caller, with the same extras as
 * MethodsActivity's own Google Play shortcut plus the managed flag, or a cancel.
 */
class PurchaseMethodsHandler implements MethodsActivity.IPurchaseMethodsListener {
    private final MethodsActivity activity;
    private final String packageName;
    private final String sku;
    private final String type;
    private final String developerPayload;
    /**
     * Returned unchanged in the result bundle; this class uses it for nothing else.
     */
    private final int originalRequestCode;
    private final boolean managed;

    public PurchaseMethodsHandler(MethodsActivity activity, String packageName, String sku, String type,
                                  String developerPayload, int originalRequestCode, boolean managed) {
        this.activity = activity;
        this.packageName = packageName;
        this.sku = sku;
        this.type = type;
        this.developerPayload = developerPayload;
        this.originalRequestCode = originalRequestCode;
        this.managed = managed;
    }

    /**
     * The result values go into a fresh bundle that is then copied into an empty intent, so the
     * caller reads every value from the intent's extras. The activity is finished right after its
     * result is set.
     */
    private void returnChosenMethod(int chosenMethod) {
        Bundle returnedBundle = new Bundle();
        returnedBundle.putInt(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_CHOSEN_METHOD, chosenMethod);
        returnedBundle.putString(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_PACKAGE_NAME, packageName);
        returnedBundle.putString(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_SKU, sku);
        returnedBundle.putString(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_TYPE, type);
        returnedBundle.putBoolean(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_MANAGED, managed);
        returnedBundle.putString(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_DEVELOPER_PAYLOAD, developerPayload);
        returnedBundle.putInt(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_ORIGINAL_REQUEST_CODE, originalRequestCode);
        Intent returnedIntent = new Intent();
        returnedIntent.putExtras(returnedBundle);
        activity.setResult(Activity.RESULT_OK, returnedIntent);
        activity.finish();
    }

    @Override
    public void onGooglePlay() {
        returnChosenMethod(ZaltatorManager.CHOSEN_METHOD_GOOGLE);
    }

    @Override
    public void onZaltator() {
        returnChosenMethod(ZaltatorManager.CHOSEN_METHOD_ZALTATOR);
    }

    @Override
    public void onCancelled() {
        // No intent is set, so the caller receives null data and must not read extras on a cancel.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
