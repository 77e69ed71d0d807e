package com.telvinix.purchase.samsung;

import org.json.JSONException;
import org.json.JSONObject;

/** The Samsung verification server's answer about one payment. */
public class VerificationVO {
	private final String mItemId;
	private final String mPaymentId;
	private final String mStatus;

	VerificationVO(String jsonString) throws JSONException {
		JSONObject o = new JSONObject(jsonString);
		mItemId = o.optString("itemId");
		mPaymentId = o.optString("paymentId");
		mStatus = o.optString("status");
	}

	public String getItemId() {
		return mItemId;
	}

	/** The server confirms exactly this payment. */
	boolean confirms(PurchaseVO purchase) {
		return "true".equals(mStatus) && mPaymentId.length() > 0 && mPaymentId.equals(purchase.mPaymentId);
	}
}
