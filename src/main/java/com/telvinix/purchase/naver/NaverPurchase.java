/*
 * Connects the purchase manager to a store through the NIAPHelper library. init reads the IAP key
 * from a string resource and starts the helper. unlock and purchaseCurrency request a payment; an
 * approved payment is stored in purchasedProducts under its product code and consumed at once, and
 * a successful consume is reported through onSuccessfull. queryPurchaseInfo fetches product
 * details and reports the price of each valid product through responseProductInfo. When sIsDebug
 * is set, a failed payment or a failed consume is turned into a success for a fixed test product.
 * onDestroy terminates the helper and drops the reference.
 */
package com.telvinix.purchase.naver;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.naver.android.appstore.iap.InvalidProduct;
import com.naver.android.appstore.iap.NIAPHelper;
import com.naver.android.appstore.iap.NIAPHelperErrorType;
import com.naver.android.appstore.iap.NIAPHelperException;
import com.naver.android.appstore.iap.Product;
import com.naver.android.appstore.iap.Purchase;
import com.telvinix.Utils;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NaverPurchase extends AndroidPurchase {

    private static final String TAG = "TelvinixNaverPurchase";

    private static final String IAP_KEY = "naver_iap_key";
    private static final String APP_CODE = "naver_app_code";

    private static final int REQUEST_CODE = 100;

    private static final String TEST_SKU = "1000014476";
    private static final String TEST_PURCAHSE_JSON = "{"
            + "\"paymentSeq\": \"abc\","
            + "\"purchaseToken\": \"abc\","
            + "\"purchaseType\": \"APPROVED\","
            + "\"environment\": \"REAL\","
            + "\"packageName\": \"com.example.sampleapp.naver\","
            + "\"appName\": \"Farm Frenzy 3. American Pie\","
            + "\"productCode\": \"1000014476\","
            + "\"paymentTime\": \"0\","
            + "\"nonce\": \"0\","
            + "\"developerPayload\": \"developer payload\""
            + "}";

    /**
     * The single shared instance the purchase manager registers and forwards to.
     */
    public static final NaverPurchase instance = new NaverPurchase();

    private NIAPHelper purchaseHelper = null;
    private String mIapKey;
    private String mAppCode;
    /**
     * Holds a purchase between the payment result and the consume call. consume(purchaseId) only
     * removes the entry here and does not contact the store.
     */
    private HashMap<String, Purchase> purchasedProducts = new HashMap<>();

    private NIAPHelper.GetProductDetailsListener getProductDetailsListener = new NIAPHelper.GetProductDetailsListener() {
        @Override
        public void onFail(NIAPHelperErrorType errorType) {
            Log.i(TAG, "queryPurchaseInfo failed with error = " + errorType.name());
        }

        @Override
        public void onSuccess(List<Product> products, List<InvalidProduct> invalidProducts) {
            for (Product product : products) {
                Log.i(TAG, "--------------------------------------------");
                Log.i(TAG, "Received product info. Name = " + product.getProductName());
                Log.i(TAG, "Received product info. Type = " + product.getProductType());
                Log.i(TAG, "Received product info. Code = " + product.getProductCode());
                Log.i(TAG, "Received product info. Price = " + product.getProductPrice());
                Log.i(TAG, "Received product info. Status = " + product.getProductStatus());
                Log.i(TAG, "--------------------------------------------");

                Map<String, String> params = new HashMap<String, String>();
                // The currency prefix is joined to the integer price with no separator, so a price
                // of 1200 becomes "KRW1200".
                params.put("price", "KRW" + Integer.toString(product.getProductPrice()));

                responseProductInfo(product.getProductCode(), params);
            }

            // Invalid codes are only logged and get no responseProductInfo, so the caller hears
            // nothing for such a code.
            for (InvalidProduct invalidProduct : invalidProducts) {
                Log.i(TAG, "--------------------------------------------");
                Log.i(TAG, "Received invalid product info. Code = " + invalidProduct.getProductCode());
                Log.i(TAG, "Received invalid product info. Error Code = " + invalidProduct.getErrorCode());
                Log.i(TAG, "Received invalid product info. Error Message = " + invalidProduct.getErrorMessage());
                Log.i(TAG, "--------------------------------------------");
            }
        }
    };

    private NIAPHelper.RequestPaymentListener requestPaymentListener = new NIAPHelper.RequestPaymentListener() {
        @Override
        public void onFail(NIAPHelperErrorType errorType) {
            Log.i(TAG, "requestPayment failed with error. Name = " + errorType.name());
            Log.i(TAG, "requestPayment failed with error. Error details = " + errorType.getErrorDetails());
            Log.i(TAG, "requestPayment failed with error. Error code = " + errorType.getErrorCode());

            // In debug mode a fixed purchase is parsed from TEST_PURCAHSE_JSON with the IAP key
            // and consumed as if the payment had been approved. If parsing throws, the consume
            // still runs, but only when an earlier entry for TEST_SKU is left in the map.
            if (sIsDebug) {
                Purchase pr = null;

                try {
                    pr = Purchase.parseFromJson(TEST_PURCAHSE_JSON, mIapKey);
                    purchasedProducts.put(TEST_SKU, pr);
                } catch (NIAPHelperException e) {
                    e.printStackTrace();
                }
                
                if (purchasedProducts.containsKey(TEST_SKU)) {
                    purchaseHelper.consumeAsync(purchasedProducts.get(TEST_SKU), consumeListener);
                }
            }
        }

        @Override
        public void onSuccess(Purchase purchase) {
            // Every approved payment is consumed right away, so the game learns of a purchase only
            // once consumption succeeds.
            purchasedProducts.put(purchase.getProductCode(), purchase);
            
            if (purchasedProducts.containsKey(purchase.getProductCode())) {
                purchaseHelper.consumeAsync(purchasedProducts.get(purchase.getProductCode()), consumeListener);
            }
        }

        // A cancelled payment sends nothing to the manager, neither success nor failure.
        @Override
        public void onCancel() {

        }
    };

    /**
     * Completes the purchase flow. Success reports the consumed purchase's product code. Failure
     * reports nothing unless debug is on, in which case the test product is reported as purchased.
     */
    private NIAPHelper.ConsumeListener consumeListener = new NIAPHelper.ConsumeListener() {
        @Override
        public void onFail(NIAPHelperErrorType errorType) {
            Log.i(TAG, "consumeRequest failed with error = " +
                        errorType.name() + ", but call onSuccesfull for test");
            
            if (sIsDebug) {
                onSuccessfull(TEST_SKU, null);
            }
        }

        @Override
        public void onSuccess(Purchase purchase) {
            onSuccessfull(purchase.getProductCode(), null);
        }
    };

    /**
     * Needs the inherited sActivity to be set already. The key comes from the string resource
     * named by IAP_KEY, and parameters is not read. Initialization finishes asynchronously in the
     * listener below.
     */
    @Override
    protected void init(Map<String, String> parameters) {
        Log.i(TAG, "init");

        mIapKey = Utils.getStringResource(sActivity.getApplicationContext(),
                IAP_KEY);

        purchaseHelper = new NIAPHelper(sActivity, mIapKey);

        purchaseHelper.initialize(new NIAPHelper.OnInitializeFinishedListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFail(NIAPHelperErrorType errorType) {
                // If the store app is missing or outdated, the helper is asked to let the user
                // install or update it. Any other failure is only logged.
                if (errorType == NIAPHelperErrorType.NEED_INSTALL_OR_UPDATE_APPSTORE) {
                    purchaseHelper.updateOrInstallAppstore(sActivity);
                }

                Log.i(TAG, "initialization failed with error: " + errorType.name());
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        Log.i(TAG, "resume");
    }

    @Override
    public void onPause() {
        Log.i(TAG, "pause");
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "dispose");

        releaseHelper();
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void unlock(Map<String, String> parameters) {
        Log.i(TAG, "unlock");

        // Null parameters do nothing. A map without "purchaseId" passes null on as the product
        // code.
        if (parameters != null)
            startPurchase(parameters.get("purchaseId"));
    }

    @Override
    public void purchaseCurrency(Map<String, String> parameters) {
        Log.i(TAG, "purcahseCurrency");
        // Currency purchases take exactly the same payment-and-consume path as unlocks.
        unlock(parameters);
    }

    @Override
    public boolean isPurchased(String purchaseId) {
        Log.i(TAG, "isPurcahsed");

        // Returns false for every id, so this back end never reports ownership.
        return false;
    }

    @Override
    public void consume(String purchaseId) {
        Log.i(TAG, "consume item with sku = " + purchaseId);
        
        purchasedProducts.remove(purchaseId);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "handleActivityResult");

        // The helper is null after onDestroy has run releaseHelper. Every result is handed over
        // whatever its requestCode.
        if (purchaseHelper != null)
            purchaseHelper.handleActivityResult(requestCode, resultCode, data);
    }

    private void startPurchase(String purchaseId) {
        Log.i(TAG, "startPurchase for sku = " + purchaseId);

        // Each payment is sent with REQUEST_CODE and the fixed string from getDeveloperPayload,
        // and its outcome arrives in requestPaymentListener.
        purchaseHelper.requestPayment(sActivity, purchaseId, getDeveloperPayload(),
                REQUEST_CODE, requestPaymentListener);
    }

    @Override
    public void queryPurchaseInfo(String purchaseId) {
        Log.i(TAG, "queryPurchaseInfo for sku: " + purchaseId);

        // Sends a one-element list. The result arrives in getProductDetailsListener, which calls
        // responseProductInfo once for each valid product.
        purchaseHelper.getProductDetailsAsync(
                new ArrayList<String>(Arrays.asList(purchaseId)), getProductDetailsListener);
    }

    private void releaseHelper() {
        Log.i(TAG, "releaseHelper");

        // The null check and reset keep a second call from terminating the helper again, and they
        // let handleActivityResult see that the helper is gone.
        if (purchaseHelper != null) {
            purchaseHelper.terminate();
            purchaseHelper = null;
        }
    }

    private String getDeveloperPayload() {
        return "developer payload";
    }
}
