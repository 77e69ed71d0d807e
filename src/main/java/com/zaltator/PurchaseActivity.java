/*
 * Checks the intent's action first. On a fresh start it builds the purchase model from the
 * intent's SKU and developer payload extras and hands it to PurchaseFlow, which drives the screens
 * and finishes the activity. On recreation the flow keeps its static state and only rebinds to the
 * new activity.
 */
package com.zaltator;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Hosts the purchase flow's screens for the action {@value PurchaseActivity#ACTION_PURCHASE},
 * started from the intent getBuyIntent returns. Back asks whether to cancel the purchase.
 */
public class PurchaseActivity extends FragmentActivity implements CancelDialogListener, ContactMethodListener {
    /** The action used to instantiate this activity. */
    public static final String ACTION_PURCHASE = "com.zaltator.intent.ACTION.PURCHASE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsInitializer.initialize(this);

        String action = getIntent().getAction();
        // Any other action ends the activity at once, before any flow starts, with no result set.
        if (ACTION_PURCHASE.equals(action) == false) {
            MyLog.error("PurchaseActivity: unexpected action received: " + action);
            finish();
            return;
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            PurchaseFlow.start(this, new PurchaseModel(extras.getString(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_SKU),
                    extras.getString(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_DEVELOPER_PAYLOAD)));
        }
        else {
            // Only the activity reference is swapped; calling start again would create the
            // purchase on the backend a second time.
            PurchaseFlow.setActivity(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A contact picker that was backed out of (not RESULT_OK) is ignored, and the flow stays
        // where it was.
        if (requestCode == PurchaseFlow.REQUEST_CODE_CONTACT && resultCode == RESULT_OK) {
            PurchaseFlow.onContactPicked(data.getData());
        }
    }

    @Override
    public void onBackPressed() {
        CancelDialogFragment.show(getSupportFragmentManager(), PurchaseFlow.getPurchaseModel().getCancelPurchaseDialogMetadata());
    }

    /**
     * Backing out of the cancel question keeps the purchase going.
     */
    @Override
    public void onCancelDialogDismissed() {
        MyLog.info("PurchaseActivity: the purchase goes on.");
    }

    @Override
    public void onContactMethodChosen(String method) {
        PurchaseFlow.onContactMethodChosen(method);
    }
}
