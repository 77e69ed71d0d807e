/*
 * Stand-in for the WizQ platform's part of the WizQ backend (its store and sign-in), which is not
 * rebuilt here; written from com.telvinix.purchase.wizq.WizQPurchase, which looks this class up by
 * name. No WizQ store is on this device: purchases answer unpaid and sign-in is refused.
 */
package com.telvinix.purchase.wizq.overrided;

import android.content.Intent;

import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Map;

public class WizQPurchase extends AndroidPurchase {

	private static final WizQPurchase sInstance = new WizQPurchase();
	private com.telvinix.purchase.wizq.WizQPurchase.WizQCallback mLoginCallback;

	public static WizQPurchase getInstance() {
		return sInstance;
	}

	@Override
	protected void init(Map<String, String> params) {
	}

	@Override
	public void unlock(Map<String, String> params) {
		onFail(params.get("purchaseId"), -1);
	}

	@Override
	public void purchaseCurrency(Map<String, String> params) {
		onFail(params.get("purchaseId"), -1);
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

	public void loginCallback(com.telvinix.purchase.wizq.WizQPurchase.WizQCallback callback) {
		mLoginCallback = callback;
	}

	public void login() {
		if(mLoginCallback != null) {
			mLoginCallback.onFail();
		}
	}
}
