/*
 * The backends share static state. The public init records the game's activity and post callback,
 * then calls the backend's own init with the billing node's parameters. Lifecycle methods do
 * nothing by default, except that onResume, onPause and onDestroy call the resume, pause and
 * dispose hooks, so a backend can override just those.
 */
package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.message.PurchaseMessage;

import java.util.Map;

/**
 * Base of every store backend. Each backend is a singleton that registers itself under its
 * game.xml name; the one named in <billing name=...> gets the calls of PurchaseManager and hands
 * its results back through onSuccessfull, onFail, onAlreadyPurchased and responseProductInfo.
 */
public abstract class AndroidPurchase {
	
	/**
	 * Static and therefore shared: whichever backend ran init last set them for all backends.
	 */
	protected static Activity sActivity;
	protected static PostCallback sPostCallback;
	/**
	 * Only toggleDebugPurchase changes it; subclasses read it, and it is false until toggled.
	 */
	protected static boolean sIsDebug = false;
	
	
	/**
	 * Each backend calls this with its game.xml name, so PurchaseManager can find it later by the
	 * billing node's name attribute.
	 */
	public void register(String name) {
		PurchaseManager.addPurchaseInstance(name, this);
	}
	
	public void init(GameActivity activity, Map<String, String> params) {
		sActivity = activity.getActivity();
		sPostCallback = activity.getCallback();
		
		// Called after the statics are set, so the backend's own init can already use sActivity
		// and sPostCallback.
		init(params);
	}
	
	protected abstract void init(Map<String, String> params);
	
	public abstract void unlock(Map<String, String> params);
	
	public abstract void purchaseCurrency(Map<String, String> params);
	
	public abstract boolean isPurchased(String purchaseId);
	
	public abstract void consume(String purchaseId);
	
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
	
	
	public void restore(Map<String, String> params) {
	}
	
	public void queryPurchaseInfo(String purchaseId) {
	}
	
	public void refreshPurchasesInfo() {
	}
	
	public void onEvent(String eventId, Map<String, String> params) {
	}
	
	public void goToShop() {
	}
	
	public void toggleDebugPurchase(boolean isDebug) {
		sIsDebug = isDebug;
	}
	
	
	public void onCreate(Bundle savedInstanceState) {
	}
	
	public void onStart() {
	}
	
	public void onRestart() {
	}
	
	public void onResume() {
		resume();
	}
	
	public void onPause() {
		pause();
	}
	
	public void onStop() {
	}
	
	public void onDestroy() {
		dispose();
	}
	
	public void onNewIntent(Intent intent) {
	}
	
	protected void resume() {
	}
	
	protected void pause() {
	}
	
	protected void dispose() {
	}
	
	
	/**
	 * The result methods only forward to PurchaseManager's static handlers, which a backend
	 * reaches when a store operation ends.
	 */
	public void onSuccessfull(String purchaseId) {
		PurchaseManager.onSuccessfull(purchaseId);
	}
	
	public void onSuccessfull(String purchaseId, PurchaseMessage msg) {
		PurchaseManager.onSuccessfull(purchaseId, msg);
	}
	
	public void onFail(String purchaseId, int error) {
		PurchaseManager.onFail(purchaseId, error);
	}
	
	public void onFail(String purchaseId, int error, PurchaseMessage msg) {
		PurchaseManager.onFail(purchaseId, error, msg);
	}
	
	public void onAlreadyPurchased(String purchaseId) {
		PurchaseManager.onAlreadyPurchased(purchaseId);
	}
	
	public void responseProductInfo(String purchaseId, Map<String, String> productInfoParams) {
		PurchaseManager.responseProductInfo(purchaseId, productInfoParams);
	}
	
	
	/**
	 * Whether the backend works only through an override class (see WizQPurchase).
	 */
	protected boolean isOverrideNecessary() {
		return false;
	}
	
	/**
	 * Null when the game.xml section has no such attribute.
	 */
	protected String findParameter(Map<String, String> params, String name) {
		return params.get(name);
	}
}
