// Stand-in for the GetJar SDK (not served by any registry), written from its callers in com.telvinix.offers.getjar.
// There is no GetJar server and no GetJar screen, so nobody pays: the vouchers handed out are
// redeemed as unpaid, unless a test had set sAnswerPaid when they were handed out.
package com.getjar.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GetjarClient {
    private static final int REDEEMED = 0;
    private static final int REDEEM_FAILED = 1;
    private static final int ALREADY_REDEEMED = 3;
    // what one completed earn offer gives, in the developer's currency
    private static final long EARN_OFFER_AMOUNT = 10;

    /** Set by tests only: the vouchers handed out while it is on are paid. */
    public static boolean sAnswerPaid = false;

    // the transactions of the paid vouchers, by voucher token, and the confirmed tokens
    private static final Map<String, String> sPaidVouchers = new ConcurrentHashMap<String, String>();
    private static final Set<String> sConfirmed = Collections.synchronizedSet(new HashSet<String>());

    private final String mAppToken;
    private Intent mStartIntent;
    private final OnGetjarWorkFinishedListener mWorkListener;
    private final GetjarConnectionCallbacks mCallbacks;
    private boolean mConnected = false;

    private GetjarClient(String appToken, Intent startIntent, OnGetjarWorkFinishedListener workListener,
            GetjarConnectionCallbacks callbacks) {
        mAppToken = appToken;
        mStartIntent = startIntent;
        mWorkListener = workListener;
        mCallbacks = callbacks;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void connect() {
        if (TextUtils.isEmpty(mAppToken)) {
            mCallbacks.onConnectionFailed(new GetjarConnectionResult(null));
            return;
        }
        // a voucher the app was started with is handed back once
        if (mStartIntent != null && mStartIntent.getBooleanExtra("getjar", false))
            mWorkListener.onWorkFinished(mStartIntent);
        mStartIntent = null;

        mConnected = true;
        mCallbacks.onConnected();
    }

    public Intent getEarnIntent(String currencyKey) {
        Map<String, Object> transaction = new HashMap<String, Object>();
        transaction.put("transaction_type", "EARN");
        transaction.put("currency_key", currencyKey);
        transaction.put("currency_amount", EARN_OFFER_AMOUNT);
        return voucherIntent("com.getjar.sdk.EARN", transaction);
    }

    public Intent getPurchaseIntent(String productId, String productName, String productDescription, long amount) {
        Map<String, Object> transaction = new HashMap<String, Object>();
        transaction.put("transaction_type", "PURCHASE_UNMANAGED");
        transaction.put("developer_product_id", productId);
        return voucherIntent("com.getjar.sdk.PURCHASE", transaction);
    }

    // the screen's intent; the screen returns it as its result, with the voucher of its transaction
    private Intent voucherIntent(String action, Map<String, Object> transaction) {
        String token = UUID.randomUUID().toString();
        transaction.put("voucher_token", token);
        if (sAnswerPaid)
            sPaidVouchers.put(token, new JSONObject(transaction).toString());
        return new Intent(action).putExtra("getjar", true).putExtra("getjar.intent.type", "redeem_voucher")
                .putExtra("getjar.voucher_token", token);
    }

    public void redeemVoucher(String voucherToken, String developerPayload, OnGetjarVoucherRedeemedListener listener) {
        String transaction = voucherToken != null ? sPaidVouchers.get(voucherToken) : null;

        if (sConfirmed.contains(voucherToken))
            listener.onVoucherRedeemed(ALREADY_REDEEMED, null);
        else if (transaction == null)
            listener.onVoucherRedeemed(REDEEM_FAILED, null);
        else
            listener.onVoucherRedeemed(REDEEMED, new GetjarVoucherRedeemedResult(transaction));
    }

    public void confirmVoucher(String voucherToken) {
        sConfirmed.add(voucherToken);
    }

    public static class Builder {
        private final String mAppToken;
        private final Intent mStartIntent;
        private final OnGetjarWorkFinishedListener mWorkListener;
        private final GetjarConnectionCallbacks mCallbacks;

        public Builder(String appToken, Activity activity, Intent startIntent, OnGetjarWorkFinishedListener workListener,
                GetjarConnectionCallbacks callbacks) {
            mAppToken = appToken;
            mStartIntent = startIntent;
            mWorkListener = workListener;
            mCallbacks = callbacks;
        }

        // the stand-in has no accounts to pick from
        public Builder setAccountPickerTitle(String title) {
            return this;
        }

        public GetjarClient create() {
            return new GetjarClient(mAppToken, mStartIntent, mWorkListener, mCallbacks);
        }
    }
}
