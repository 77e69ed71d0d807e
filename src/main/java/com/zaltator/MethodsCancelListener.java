/*
 * Turns a cancel of the methods dialog into a call to the listener's onCancelled, logging it
 * first. The listener decides what the cancel means for the purchase.
 */
package com.zaltator;

import android.content.DialogInterface;

/**
 * Reports a cancelled methods dialog to its listener.
 */
class MethodsCancelListener implements DialogInterface.OnCancelListener {
    private final MethodsActivity.IPurchaseMethodsListener listener;

    public MethodsCancelListener(MethodsActivity activity, MethodsActivity.IPurchaseMethodsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        MyLog.info("MethodsActivity: methods dialog cancelled.");
        listener.onCancelled();
    }
}
