package com.telvinix.purchase.zaltator.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned item: the signed purchase data returned by the store or by the payment SDK. */
public class Purchase {
	final String mItemType;
	final String mSku;
	final String mToken;
	final String mOriginalJson;

	Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mSku = o.getString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase(" + mItemType + "): " + mOriginalJson;
	}
}
