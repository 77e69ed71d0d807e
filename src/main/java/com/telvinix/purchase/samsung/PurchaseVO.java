package com.telvinix.purchase.samsung;

import org.json.JSONException;
import org.json.JSONObject;

/** The payment result of the Samsung IAP payment screen (its RESULT_OBJECT). */
public class PurchaseVO {
	final String mPaymentId;
	final String mPurchaseId;
	final String mVerifyUrl;

	public PurchaseVO(String jsonString) {
		JSONObject o;
		try {
			o = new JSONObject(jsonString);
		} catch (JSONException | NullPointerException e) {
			o = new JSONObject();
		}
		mPaymentId = o.optString("mPaymentId");
		mPurchaseId = o.optString("mPurchaseId");
		mVerifyUrl = o.optString("mVerifyUrl");
	}
}
