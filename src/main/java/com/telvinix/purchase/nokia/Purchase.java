package com.telvinix.purchase.nokia;

import org.json.JSONException;
import org.json.JSONObject;

/** An item owned in the Nokia store, as its purchase data describes it. */
public class Purchase {
	final String mSku;
	final String mToken;
	final String mOriginalJson;

	Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
