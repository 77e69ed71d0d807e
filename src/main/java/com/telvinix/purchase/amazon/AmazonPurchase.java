/*
 * Adapts the Amazon in-app purchasing SDK to the AndroidPurchase interface as one shared instance.
 * init creates and registers the observer, then asks for purchase updates from the saved offset.
 * unlock and purchaseCurrency show a wait screen, start a purchase and hand the request id to the
 * observer, which later reports results back through onSuccessfull and onFail. Ownership is read
 * from and cleared in the observer's shared preferences.
 */
package com.telvinix.purchase.amazon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.telvinix.WaitActivity;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Map;

public final class AmazonPurchase extends AndroidPurchase {
    /**
     * Created only in initManager, so isPurchased, consume, unlock and purchaseCurrency depend on
     * init having run first.
     */
    private static AmazonPurchaseObserver purchasingObserver;
    public static final AmazonPurchase instance = new AmazonPurchase();
    private static final String PURCHASINGSTATES = "PurchasingStates";
    private static final String OFFSET = "offset";

    @Override
    public void unlock(Map<String, String> params) {
        if (params == null) {
            return;
        }
        // The SKU comes from the "purchaseId" entry; a map without that key passes null to
        // startPurchase.
        String sku = params.get("purchaseId");
        startPurchase(sku);
    }

    @Override
    public void purchaseCurrency(Map<String, String> params) {
        unlock(params);
    }

    @Override
    public boolean isPurchased(String productId) {
        Boolean isPurchased = purchasingObserver.isPurchased(productId);
        return isPurchased.booleanValue();
    }

    @Override
    public void consume(String productId) {
        clearPurchase(productId);
    }

    @Override
    public void init(Map<String, String> params) {
        initManager(sActivity);
        updatePurchase();
    }

    /**
     * Bridges the observer's one-argument callback to the base class, passing null as the extra
     * argument.
     */
    @Override
    public void onSuccessfull(String productId) {
        super.onSuccessfull(productId, null);
    }

    @Override
    public void onFail(String productId, int errCode) {
        super.onFail(productId, errCode, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private AmazonPurchase() {
    }

    private static void initManager(Activity activity) {
        purchasingObserver = new AmazonPurchaseObserver(activity);
        PurchasingManager.registerObserver(purchasingObserver);
    }

    private void startPurchase(String sku) {
        // The wait screen is opened before the request is sent; the observer's onPurchaseResponse
        // closes it when Amazon answers.
        Intent intent = new Intent(sActivity, WaitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sActivity.startActivity(intent);
        String requestId = PurchasingManager.initiatePurchaseRequest(sku);
        // Storing the request id lets the observer find the SKU for responses it handles without
        // reading a receipt.
        purchasingObserver.storeRequestID(sku, requestId);
    }

    private void updatePurchase() {
        SharedPreferences settings = sActivity.getSharedPreferences("PurchasingStates", 0);
        // Resumes from the offset the updates task last saved under "offset", or from the
        // beginning when none has been saved yet.
        Offset offset = Offset.fromString(settings.getString(OFFSET, Offset.BEGINNING.toString()));
        PurchasingManager.initiatePurchaseUpdatesRequest(offset);
    }

    private static void clearPurchase(String sku) {
        purchasingObserver.clearPurchase(sku);
    }
}
