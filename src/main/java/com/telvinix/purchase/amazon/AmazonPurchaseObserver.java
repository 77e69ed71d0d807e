/*
 * Receives Amazon purchasing callbacks and records their outcome in the "PurchasingStates" shared
 * preferences, where each SKU maps to an owned flag. A purchase started by AmazonPurchase first
 * registers its request id through storeRequestID. onPurchaseResponse then closes the wait screen
 * and hands the response to a background task that updates the flag and the in-memory state, then
 * notifies AmazonPurchase.instance. Purchase-update responses go through a second task that clears
 * revoked SKUs, marks entitled receipts as owned and saves the offset for the next request.
 */
package com.telvinix.purchase.amazon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.telvinix.WaitActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AmazonPurchaseObserver extends BasePurchasingObserver {
    private static final String OFFSET = "offset";
    private static final String PURCHASINGSTATES = "PurchasingStates";
    private Activity activity;
    /**
     * Maps request id to SKU and is static, so it is shared across observer instances; entries are
     * removed once a success or entitlement response is handled.
     */
    private static Map<String, String> requestIDs = new HashMap();
    /**
     * Per-SKU status kept in memory only: 0 once a request is started, 1 after SUCCESSFUL or
     * ALREADY_ENTITLED, 2 after INVALID_SKU or FAILED.
     */
    private static Map<String, Integer> purchasingStates = new HashMap();

    public AmazonPurchaseObserver(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public Boolean isPurchased(String sku) {
        SharedPreferences settings = this.activity.getSharedPreferences("PurchasingStates", 0);
        // An SKU that was never written yields false, the default.
        return Boolean.valueOf(settings.getBoolean(sku, false));
    }

    public int getPurchaseState(String sku) {
        // Throws NullPointerException for an SKU with no state yet, because get returns null and
        // is then unboxed.
        return purchasingStates.get(sku).intValue();
    }

    public void clearPurchase(String sku) {
        SharedPreferences settings = this.activity.getSharedPreferences("PurchasingStates", 0);
        SharedPreferences.Editor editor = settings.edit();
        // Writes false rather than removing the key; isPurchased reads both as not owned.
        editor.putBoolean(sku, false);
        editor.commit();
    }

    private void printReceipt(Receipt receipt) {
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
    }

    public void storeRequestID(String sku, String requestID) {
        // Keyed by request id because responses name the request rather than the SKU; putting 0
        // replaces any earlier result for the SKU.
        requestIDs.put(requestID, sku);
        purchasingStates.remove(sku);
        purchasingStates.put(sku, 0);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // Closed on the callback before the task runs, so the wait screen goes away whatever the
        // status turns out to be.
        WaitActivity.close();
        new PurchaseAsyncTask().execute(response);
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        new PurchaseUpdatesAsyncTask().execute(response);
    }

    private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
        private PurchaseAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(PurchaseResponse... resp) {
            Boolean result = false;
            PurchaseResponse response = resp[0];
            SharedPreferences settings = AmazonPurchaseObserver.this.activity.getSharedPreferences("PurchasingStates", 0);
            SharedPreferences.Editor editor = settings.edit();
            // Only SUCCESSFUL reads the SKU from the receipt; the other statuses recover it from
            // requestIDs, so they need the id stored by storeRequestID, and without it the SKU is
            // null.
            switch (response.getPurchaseRequestStatus()) {
                case SUCCESSFUL:
                    Receipt receipt = response.getReceipt();
                    String sku = receipt.getSku();
                    editor.putBoolean(sku, true);
                    editor.commit();
                    AmazonPurchaseObserver.purchasingStates.remove(sku);
                    AmazonPurchaseObserver.purchasingStates.put(sku, 1);
                    AmazonPurchaseObserver.this.printReceipt(receipt);
                    // The request id is dropped only on success or entitlement; failed requests
                    // keep their entry.
                    AmazonPurchaseObserver.requestIDs.remove(response.getRequestId());
                    AmazonPurchase.instance.onSuccessfull(sku);
                    result = true;
                    break;
                case ALREADY_ENTITLED:
                    String requestID2 = response.getRequestId();
                    String sku2 = (String) AmazonPurchaseObserver.requestIDs.get(requestID2);
                    editor.putBoolean(sku2, true);
                    editor.commit();
                    AmazonPurchaseObserver.purchasingStates.remove(sku2);
                    AmazonPurchaseObserver.purchasingStates.put(sku2, 1);
                    AmazonPurchaseObserver.requestIDs.remove(requestID2);
                    AmazonPurchase.instance.onSuccessfull(sku2);
                    result = true;
                    break;
                case INVALID_SKU:
                    String requestID3 = response.getRequestId();
                    String sku3 = (String) AmazonPurchaseObserver.requestIDs.get(requestID3);
                    AmazonPurchaseObserver.purchasingStates.remove(sku3);
                    AmazonPurchaseObserver.purchasingStates.put(sku3, 2);
                    // Both INVALID_SKU and FAILED report error code -1.
                    AmazonPurchase.instance.onFail(sku3, -1);
                    break;
                case FAILED:
                    String requestID4 = response.getRequestId();
                    String sku4 = (String) AmazonPurchaseObserver.requestIDs.get(requestID4);
                    AmazonPurchaseObserver.purchasingStates.remove(sku4);
                    AmazonPurchaseObserver.purchasingStates.put(sku4, 2);
                    AmazonPurchase.instance.onFail(sku4, -1);
                    break;
            }
            return result;
        }
    }

    private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
        private PurchaseUpdatesAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(PurchaseUpdatesResponse... resp) {
            Iterator<Receipt> it;
            Boolean result = false;
            PurchaseUpdatesResponse response = resp[0];
            SharedPreferences settings = AmazonPurchaseObserver.this.activity.getSharedPreferences("PurchasingStates", 0);
            SharedPreferences.Editor editor = settings.edit();
            // Revocations are applied before the status is checked, so they are saved even when
            // the request did not succeed.
            for (String sku : response.getRevokedSkus()) {
                editor.putBoolean(sku, false);
                editor.commit();
            }
            switch (response.getPurchaseUpdatesRequestStatus()) {
                case SUCCESSFUL:
                    Iterator<Receipt> it2 = response.getReceipts().iterator();
                    while (true) {
                        it = it2;
                        if (!it.hasNext()) {
                            break;
                        }
                        Receipt receipt = it.next();
                        String sku2 = receipt.getSku();
                        // Only ENTITLED receipts are marked owned and reported; other item types
                        // are just passed to printReceipt.
                        switch (receipt.getItemType()) {
                            case ENTITLED:
                                editor.putBoolean(sku2, true);
                                editor.commit();
                                AmazonPurchase.instance.onSuccessfull(sku2);
                                break;
                        }
                        AmazonPurchaseObserver.this.printReceipt(receipt);
                        it2 = it;
                    }
                    // The new offset is saved so the next init continues from here; when isMore is
                    // true, another request is issued from it and its response comes back through
                    // onPurchaseUpdatesResponse, paging until no more remain.
                    Offset offset = response.getOffset();
                    String newOffset = offset.toString();
                    editor.putString(AmazonPurchaseObserver.OFFSET, newOffset);
                    editor.commit();
                    if (response.isMore()) {
                        PurchasingManager.initiatePurchaseUpdatesRequest(offset);
                    }
                    result = true;
                    break;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result.booleanValue()) {
            }
        }
    }
}
