package com.telvinix.purchase.nokia;

import org.json.JSONException;
import org.json.JSONObject;

/** Nokia store listing of a product: its id, display price and price in micros with currency code. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mPriceAmount;
	private final String mPriceCurrencyCode;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mPriceAmount = o.optString("price_amount_micros");
		mPriceCurrencyCode = o.optString("price_currency_code");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	/** Price in micros, e.g. "990000" for 0.99. */
	public String getPriceAmount() {
		return mPriceAmount;
	}

	public String getPriceCurrencyCode() {
		return mPriceCurrencyCode;
	}
}
