package com.zaltator;

import android.content.DialogInterface;

/**
 * Reports the item clicked in the methods dialog to its listener: position 0 asks someone to buy
 * it (Zaltator), position 1 is Google Play.
 */
class MethodsItemClickListener implements DialogInterface.OnClickListener {
    private final MethodsActivity.IPurchaseMethodsListener listener;

    public MethodsItemClickListener(MethodsActivity activity, MethodsActivity.IPurchaseMethodsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MyLog.info("MethodsActivity: method " + which + " chosen.");
        if (which == 0) {
            listener.onZaltator();
        }
        else {
            listener.onGooglePlay();
        }
    }
}
