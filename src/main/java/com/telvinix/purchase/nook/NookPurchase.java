package com.telvinix.purchase.nook;

import android.content.Intent;

import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Map;

/**
 * Nook backend. No Nook store answers on this device, so, as the other backends do when their
 * store is missing, every purchase fails with -1 and no item counts as purchased.
 */
public final class NookPurchase extends AndroidPurchase {
	public static final NookPurchase instance = new NookPurchase();

	private NookPurchase() {
	}

	@Override
	protected void init(Map<String, String> params) {
	}

	@Override
	public void unlock(Map<String, String> params) {
		if (params == null) {
			return;
		}

		onFail(params.get("purchaseId"), -1);
	}

	@Override
	public void purchaseCurrency(Map<String, String> params) {
		unlock(params);
	}

	@Override
	public boolean isPurchased(String purchaseId) {
		return false;
	}

	@Override
	public void consume(String purchaseId) {
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
