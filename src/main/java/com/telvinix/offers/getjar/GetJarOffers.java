/*
 * Connects a Getjar client to the host activity and turns completed earn and purchase flows into
 * credited items. openCatalog starts an earn or purchase activity, or, while disconnected, the
 * stored connection-resolution intent. Intents that come back through handleActivityResult, the
 * background listener or init all pass through enqueueGetjarIntent into a de-duplicating queue.
 * Once the client is connected, that queue is drained on one background thread, which redeems each
 * voucher. The redeem callback posts to the UI thread, where it parses the signed payload, reports
 * the item through offerInstalled and confirms the voucher. init creates the client, so it must
 * run before any other method that uses mGetJar, and onStart connects it.
 */
package com.telvinix.offers.getjar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.getjar.sdk.GetjarClient;
import com.getjar.sdk.GetjarConnectionCallbacks;
import com.getjar.sdk.GetjarConnectionResult;
import com.getjar.sdk.GetjarVoucherRedeemedResult;
import com.getjar.sdk.OnGetjarVoucherRedeemedListener;
import com.getjar.sdk.OnGetjarWorkFinishedListener;
import com.telvinix.diag.Log;
import com.telvinix.offers.manager.AndroidOffers;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetJar offers wrapper.
 */
public final class GetJarOffers extends AndroidOffers {
    /**
     * Static and single-threaded, so drain tasks from every instance run one after another, never
     * in parallel.
     */
    private static final ExecutorService sExecutorService = Executors.newSingleThreadExecutor();
    private static final String TAG = "TelvinixGetJarWrapper";
    private static final String PROPERTY_APP_TOKEN = "getjar_app_token";
    private static final String GJ_TRANSACTION_TYPE = "transaction_type";
    private static final String GJ_EARN = "EARN";
    private static final String GJ_PURCHASE_UNMANAGED = "PURCHASE_UNMANAGED";
    private GetjarClient mGetJar;

    /**
     * Set only when a failed connection offers a resolution. openCatalog clears it after launching
     * it, so each stored resolution is launched at most once.
     */
    private Intent _pendingResolutionIntent = null;
    /**
     * Filled from the UI thread and SDK callbacks and drained on the executor thread, which is why
     * a thread-safe queue is used.
     */
    private LinkedBlockingQueue<GetjarIntentWrapper> _receivedIntents = new LinkedBlockingQueue<GetjarIntentWrapper>();
    /**
     * Held for the whole drain loop so only one loop removes items from the queue at a time.
     */
    private final Object _processIntentsLock = new Object();

    /**
     * These codes tell handleActivityResult which flow returned. 901 triggers a reconnect, and 902
     * and 903 queue the result intent.
     */
    private static final int REQUEST_ENSURE_USER = 901;
    private static final int REQUEST_EARN = 902;
    private static final int REQUEST_PURCHASE = 903;

    /**
     * Instantiates a new getjar offers.
     */
    public GetJarOffers() {
    }

    // called by the Getjar SDK when its background work is done
    private OnGetjarWorkFinishedListener backgroundListener = new OnGetjarWorkFinishedListener() {

        @Override
        public void onWorkFinished(Intent resultsIntent) {
            Log.d(TAG, "onWorkFinished()");
            // Background results share the same queue and deduplication as activity results.
            enqueueGetjarIntent(resultsIntent);
        }
    };

    // when the GetjarClient connects, the received intents are processed;
    // if the connection fails, the resolution intent is stored so it can be
    // launched later to get the connection unstuck
    private GetjarConnectionCallbacks onConnectionListener = new GetjarConnectionCallbacks() {

        @Override
        public void onConnected() {
            // Intents queued while disconnected are redeemed here, because processReceivedIntents
            // does nothing until the client is connected.
            processReceivedIntents();
        }

        @Override
        public void onConnectionFailed(GetjarConnectionResult result) {
            // store the resolution intent; openCatalog() launches it and
            // the connection is repeated in handleActivityResult()
            if (result.hasResolution())
                _pendingResolutionIntent = result.getResolutionIntent();
        }
    };

    // once the GetjarClient has attempted to redeem a user's voucher,
    // onVoucherRedeemed will be called with the result
    private OnGetjarVoucherRedeemedListener redeemListener = new OnGetjarVoucherRedeemedListener() {

        @Override
        public void onVoucherRedeemed(final int statusCode, final GetjarVoucherRedeemedResult redeemedResult) {
            Log.d(TAG, String.format(Locale.US, "onVoucherRedeemed() statusCode:%1$d", statusCode));
            sActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Status 0 is the only path that credits anything. Status 3 is logged as
                        // already redeemed and any other value as a failure. A payload that fails
                        // to parse is printed and skipped, so nothing is credited or confirmed.
                        if (statusCode == 0) {
                            String data = redeemedResult.getSignedTransactionData();
                            JSONObject signedPayloadJson = new JSONObject(data);
                            processItem(signedPayloadJson);
                            Log.d(TAG, "onVoucherRedeemed() succeeded");
                        } else {
                            String msg;

                            if (statusCode == 3)
                                msg = "Voucher Already Redeemed";
                            else
                                msg = "Redeem fail";

                            Log.d(TAG, "onVoucherRedeemed(): " + msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    };

    @Override
    public boolean isAvailable(Map<String, String> params) {
        return true;
    }

    @Override
    public void openCatalog(Map<String, String> params) {
        if (mGetJar.isConnected()) {
            boolean isCurrency;

            // Only the exact, case-sensitive string "true" picks the earn path. A missing value or
            // one such as "TRUE" falls through to purchase.
            if (params.get("isCurrency") != null && params.get("isCurrency").compareTo("true") == 0) {
                isCurrency = true;
            } else {
                isCurrency = false;
            }

            String itemId = params.get("itemId");

            if (isCurrency) {

                Intent intent = mGetJar.getEarnIntent(itemId);
                sActivity.startActivityForResult(intent, REQUEST_EARN);

            } else {
                String itemName = params.get("itemName");
                String itemDescription = params.get("itemDescription");
                // itemAmount must be a decimal integer string, for example "50" gives 50. Anything
                // else makes parseLong throw NumberFormatException.
                long itemAmount = Long.parseLong(params.get("itemAmount"));

                Intent purchaseIntent = mGetJar.getPurchaseIntent(itemId, itemName, itemDescription, itemAmount);
                sActivity.startActivityForResult(purchaseIntent, REQUEST_PURCHASE);

            }
        } else {
            // Without a stored resolution, a call made while disconnected does nothing. Its result
            // comes back as REQUEST_ENSURE_USER.
            if (_pendingResolutionIntent != null) {
                sActivity.startActivityForResult(_pendingResolutionIntent, REQUEST_ENSURE_USER);
                _pendingResolutionIntent = null;
            }
        }
    }

    /**
     * Created eagerly at class load, but it has no client until init runs.
     */
    public static GetJarOffers instance = new GetJarOffers();

    /**
     * Handles the result of Activity.onActivityResult() for the Getjar
     * requests.
     *
     * @param requestCode
     *            the request code that's being processed
     * @param resultCode
     *            the result code that's being processed
     * @param data
     *            the data that's being processed
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes other than these three are ignored. 901 reconnects whatever the result
        // code. Earn and purchase queue data only on RESULT_OK, so cancelled flows are dropped.
        switch (requestCode) {
            case REQUEST_ENSURE_USER:
                mGetJar.connect();
                break;
            case REQUEST_EARN: {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        enqueueGetjarIntent(data);
                        break;
                }
                break;
            }
            case REQUEST_PURCHASE: {
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        enqueueGetjarIntent(data);
                        break;
                }
                break;

            }
        }
    }

    // queues Getjar intents and processes the queue
    private void enqueueGetjarIntent(Intent intent) {
        // Intents without a true "getjar" extra are not queued, but they still trigger processing
        // of whatever is already waiting. The duplicate check relies on GetjarIntentWrapper's
        // equals.
        if (intent.getBooleanExtra("getjar", false)) {
            GetjarIntentWrapper wrappedIntent = new GetjarIntentWrapper(intent);

            // only add the intent if it's unique
            if (!_receivedIntents.contains(wrappedIntent))
                _receivedIntents.add(wrappedIntent);
        }

        processReceivedIntents();
    }

    // redeems the vouchers of the queued intents once the client is connected
    private void processReceivedIntents() {
        // While disconnected the queue is left intact until onConnected calls this again.
        if (mGetJar.isConnected()) {
            sExecutorService.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        synchronized (_processIntentsLock) {
                            // The loop runs until the queue is empty, so intents added during the
                            // drain are handled in the same pass.
                            while (!_receivedIntents.isEmpty()) {
                                GetjarIntentWrapper wrapper = _receivedIntents.remove();
                                Intent intent = wrapper.getIntent();

                                String intentType = intent.getStringExtra("getjar.intent.type");

                                // purchase/earn complete intent
                                if (!TextUtils.isEmpty(intentType) && "redeem_voucher".equals(intentType)) {
                                    String voucherToken = intent.getStringExtra("getjar.voucher_token");
                                    String devPayload = "A custom string typically used to identify your user and/or transaction";
                                    mGetJar.redeemVoucher(voucherToken, devPayload, redeemListener);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An exception ends the drain. The failing item has already been removed,
                        // and any later items stay queued for the next call.
                        Log.e(TAG, "processReceivedIntents failed", e);
                    }
                }
            });
        }
    }

    @Override
    protected void init(Map<String, String> params) {
        String app_token = findParameter(params, PROPERTY_APP_TOKEN);

        // The activity's launch intent and both listeners are handed to the client here, so later
        // SDK callbacks reach this instance.
        mGetJar = new GetjarClient.Builder(app_token, sActivity, sActivity.getIntent(), backgroundListener,
                onConnectionListener).setAccountPickerTitle("Please pick an account to use with Getjar").create();

        // Queues the launch intent so that a voucher delivered with the app's start is redeemed
        // once the client connects.
        enqueueGetjarIntent(sActivity.getIntent());
    }

    private void processItem(JSONObject signedPayloadJson) {

        try {
            // An EARN payload such as
            // {"transaction_type":"EARN","currency_key":"gold","currency_amount":100,...} credits
            // offerInstalled("gold", 100). PURCHASE_UNMANAGED credits 1.0 under
            // developer_product_id.
            String transaction_type = signedPayloadJson.getString(GJ_TRANSACTION_TYPE);

            if (transaction_type.equals(GJ_EARN)) {
                String itemId = signedPayloadJson.getString("currency_key");
                long itemAmount = signedPayloadJson.getLong("currency_amount");

                offerInstalled(itemId, itemAmount);
            } else if (transaction_type.equals(GJ_PURCHASE_UNMANAGED)) {
                String itemId = signedPayloadJson.getString("developer_product_id");
                offerInstalled(itemId, 1.0);
            }

            // Reached for any transaction type, including unrecognised ones, after crediting. A
            // missing key throws JSONException before this line, leaving the voucher unconfirmed.
            mGetJar.confirmVoucher(signedPayloadJson.getString("voucher_token"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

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
    public void onStart() {
        // Connects on every start. A successful connection calls onConnected, which then drains
        // the queue.
        mGetJar.connect();
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

}
