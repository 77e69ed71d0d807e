package com.telvinix.purchase.nokia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Result of a Nokia store inventory query: product listings and owned purchases, keyed by id. */
public class Inventory {
	public final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	public final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public List<SkuDetails> getAllSkus() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}
}
