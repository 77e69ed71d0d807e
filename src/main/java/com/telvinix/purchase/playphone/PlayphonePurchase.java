/*
 * Sells and tracks purchases through the Playphone PSGN SDK, keeping a local record of what has
 * been bought. init configures the SDK and, once it reports completion, registers this singleton
 * as the billing callback, applies the stored icon preference and requests a restore of earlier
 * purchases. unlock and purchaseCurrency go through startPurchase, which allows only one purchase
 * at a time until a billing callback arrives. onSuccess and onRestore mark the item purchased in
 * SharedPreferences, and isPurchased and consume read and reset that record. showIcon and login do
 * nothing with the SDK until init has completed.
 */
package com.telvinix.purchase.playphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;

import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNBillingInterface;
import com.playphone.psgn.PSGNConst;
import com.playphone.psgn.PSGNHandler;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.HashMap;
import java.util.Map;

public class PlayphonePurchase extends AndroidPurchase implements PSGNBillingInterface {
	/**
	 * Key in the init params whose value is passed to the SDK as its secret key.
	 */
	public static final String PROPERTY_SECRET_KEY = "playphone_key";
	
	/**
	 * Stored in preferences by ordinal (AVAILABLE 0, PURCHASED 1), so reordering these constants
	 * changes the meaning of records already saved.
	 */
	private enum State { 
		AVAILABLE, PURCHASED 
	}

	public static final PlayphonePurchase instance = new PlayphonePurchase();
	/**
	 * Preference key used when a callback carries no item id, so such results are all recorded
	 * under this one entry.
	 */
	private static final String INVALID_ITEM_ID = "__UNKNOWN_ID__";
	private static final String TAG = "TelvinixPlayphonePurchase";
	private static final String PLAYPHONE_PURCHASES = "PlayphonePurchases";
	/**
	 * Set by startPurchase and cleared by each of the four billing callbacks; while it is set,
	 * further purchase requests are dropped.
	 */
	private static boolean sPendingFlag = false;
	/**
	 * Becomes true only in the init completion handler; showIcon and login check it before calling
	 * the SDK.
	 */
	private static boolean sInited = false;
	/**
	 * Remembers the last showIcon request so it can be applied once init completes.
	 */
	private static boolean sShowIcon = true;

	@Override
	public void onCreate(Bundle bundle) {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public boolean isPurchased(String purchaseID) {
		SharedPreferences prefs = sActivity.getSharedPreferences(PLAYPHONE_PURCHASES, Context.MODE_PRIVATE);
		// An id that was never stored defaults to AVAILABLE, so an item never bought reports
		// false.
		int purchased = prefs.getInt(purchaseID, State.AVAILABLE.ordinal());
		return purchased == State.PURCHASED.ordinal();
	}

	@Override
	public void consume(String purchaseID) {
		SharedPreferences prefs = sActivity.getSharedPreferences(PLAYPHONE_PURCHASES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Consuming writes AVAILABLE instead of removing the key, so isPurchased returns false
		// until a later success or restore.
		editor.putInt(purchaseID, State.AVAILABLE.ordinal());
		editor.commit();

	}

	@Override
	public void unlock(Map<String, String> params) {
		// Unlocks and currency purchases follow the same SDK purchase action, keyed by the
		// "purchaseId" param.
		startPurchase(params);
	}

	@Override
	public void purchaseCurrency(Map<String, String> params) {
		startPurchase(params);
	}
	
	@Override
	public void init(Map<String, String> params) {
		PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, findParameter(params, PlayphonePurchase.PROPERTY_SECRET_KEY), sActivity);
		PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY, String.valueOf(Gravity.BOTTOM | Gravity.LEFT), sActivity);
		PSGN.setProperty(PSGNConst.PROPERTY_ICON, PSGNConst.PROPERTY_VALUE_ICON_SHOW, sActivity);
				
		// On failure the SDK is never registered for billing and sInited stays false, so purchase
		// callbacks, showIcon and login have no effect from then on.
		PSGN.init(sActivity, new PSGNHandler() {
			@Override
			public void onFail(HashMap<String, Object> data) {
				Log.w(TAG, "Playphone SDK init failed, continuing in offline mode");
			}

			@Override
			public void onComplete(HashMap<String, Object> data) {
				Log.d(TAG, "PSGN init completed, showing the icon!");
				
				// Billing results reach onSuccess, onFail, onCancel and onRestore only after this
				// registration.
				PSGN.setBilling(instance);
				sInited = true;
				
				// Example: showIcon(false) called before init finished only stored false, and this
				// hides the icon now.
				showIcon(sShowIcon);

				sActivity.runOnUiThread(new Runnable()  {
					@Override
					public void run() {
						try {
							// Each restored item is expected to come back through onRestore, which
							// marks it purchased.
							PSGN.doAction(PSGNConst.PSGN_RESTORE_PURCHASES);
						}
						catch (Exception e) {
							// ignore
						}
					}
				});
			}
		});
	}
	
	@Override
	public void onCancel(HashMap<String, Object> params) {
		sPendingFlag = false;

		Object id = params.get(PSGNConst.PURCHASE_GAME_ITEM_ID);
		// If the params lack an item id, INVALID_ITEM_ID is reported instead of null.
		String purchaseID = id == null ? INVALID_ITEM_ID : id.toString();
		Log.d(TAG, "Canceled. Item id:  " + purchaseID);
		// A cancel is reported through the same failure path as onFail, with code -2 in place of
		// -1.
		onFail(purchaseID, -2, null);
	}

	@Override
	public void onFail(HashMap<String, Object> params) {
		sPendingFlag = false;
		Log.d(TAG, "Failed");

		Object id = params.get(PSGNConst.PURCHASE_GAME_ITEM_ID);
		String purchaseID = id == null ? INVALID_ITEM_ID : id.toString();
		onFail(purchaseID, -1, null);
	}

	@Override
	public void onRestore(HashMap<String, Object> params) {
		sPendingFlag = false;

		Log.d(TAG, "Restored");

		Object id = params.get(PSGNConst.PURCHASE_GAME_ITEM_ID);
		String purchaseID = id == null ? INVALID_ITEM_ID : id.toString();

		SharedPreferences prefs = sActivity.getSharedPreferences(PLAYPHONE_PURCHASES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Restored items are written the same way as new purchases, then reported as already
		// purchased rather than as a new sale.
		editor.putInt(purchaseID, State.PURCHASED.ordinal());
		editor.commit();
		
		onAlreadyPurchased(purchaseID);
	}

	@Override
	public void onSuccess(HashMap<String, Object> params) {
		sPendingFlag = false;
		
		Object id = params.get(PSGNConst.PURCHASE_GAME_ITEM_ID);
		String purchaseID = id == null ? INVALID_ITEM_ID : id.toString();
		
		SharedPreferences prefs = sActivity.getSharedPreferences(PLAYPHONE_PURCHASES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(purchaseID, State.PURCHASED.ordinal());
		editor.commit();

		Log.d(TAG, "Success");
		onSuccessfull(purchaseID, null);
	}
	
	@Override
	public void toggleDebugPurchase(boolean flag) {
		super.toggleDebugPurchase(flag);
		if( flag ) {
			PSGN.setProperty("GXDEBUG", "1", sActivity);
			PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, "1", sActivity);
			PSGN.setProperty("TEST_BILLING", "purchased", sActivity);
		}
		else {
			PSGN.setProperty("GXDEBUG", "0", sActivity);
			PSGN.setProperty(PSGNConst.PROPERTY_TEST_MODE, "0", sActivity);			
		}
	}

	private void startPurchase(Map<String, String> params) {
		// Only one purchase may be outstanding; a second request before any callback is ignored,
		// not queued.
		if( sPendingFlag ) {
			return;
		}
		
		final String purchaseId = params.get("purchaseId");
		sPendingFlag = true;

		// The SDK action runs on the main thread; the flag is set beforehand, so requests made
		// before this runs are already blocked.
		sPostCallback.postToMainThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "Try to buy");
				
				final HashMap<String,Object> purchaseParams = new HashMap<String,Object>();
				purchaseParams.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, purchaseId);
				
				try {
					PSGN.doAction(PSGNConst.PSGN_PURCHASE, purchaseParams);
				}
				catch(Exception e) {
					// ignore
				}
			}
		});
	}	


	public static void showIcon(boolean show) {
		// The preference is stored even when the SDK is not ready, so init can apply it later.
		sShowIcon = show;

		if (!sInited)
			return;

		try {
			if (show)
				PSGN.doAction(PSGNConst.PSGN_SHOW_ICON);
			else
				PSGN.doAction(PSGNConst.PSGN_HIDE_ICON);
		}
		catch (Exception e) {
			// ignore
		}
	}

	public static void login() {
		if (!sInited)
			return;

		try {
			PSGN.doAction(PSGNConst.PSGN_LOGIN);
		}
		catch (Exception e) {
			// ignore
		}
	}
}
