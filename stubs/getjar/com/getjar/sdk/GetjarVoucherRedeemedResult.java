// Stand-in for the GetJar SDK (not served by any registry), written from its callers in com.telvinix.offers.getjar.
package com.getjar.sdk;

/** A redeemed voucher: its transaction as JSON. */
public class GetjarVoucherRedeemedResult {
    private final String mSignedTransactionData;

    GetjarVoucherRedeemedResult(String signedTransactionData) {
        mSignedTransactionData = signedTransactionData;
    }

    public String getSignedTransactionData() {
        return mSignedTransactionData;
    }
}
