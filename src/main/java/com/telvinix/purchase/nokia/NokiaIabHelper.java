/*
 * Each operation gets its result off the main thread and reports it on the main thread. Queries
 * and consumption make their BillingService calls on a new thread and post the listener call
 * through mHandler. The purchase flow ends in handleActivityResult. Queries and consumption throw
 * unless setup succeeded. flagStartAsync and flagEndAsync bracket each operation, and starting a
 * second one while one runs throws IllegalStateException.
 */
package com.telvinix.purchase.nokia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.BillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app payments through the Nokia store's payment service, bound at setup. Without the store on
 * the device the binding fails: setup reports billing unavailable and purchases fail. Queries,
 * consumption and the purchase flow run one at a time (mAsyncInProgress).
 */
public class NokiaIabHelper {
	private static final String TAG = "NokiaIabHelper";

	static final int BILLING_RESPONSE_RESULT_OK = BillingService.RESULT_OK;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = BillingService.RESULT_BILLING_UNAVAILABLE;
	private static final int IABHELPER_ERROR = BillingService.RESULT_ERROR;
	/**
	 * Local code used when the store's screen returns without RESULT_OK or without data.
	 */
	private static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Set only by the setup callback, true only when billing is supported; dispose clears it.
	 */
	public boolean mSetupDone = false;
	public boolean mAsyncInProgress = false;

	private final BillingService mService;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private String mAsyncOperation = "";
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private int mRequestCode;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public NokiaIabHelper(Context ctx) {
		mService = new BillingService(ctx, "com.nokia.payment.iapenabler.InAppBillingService.BIND", "com.nokia.payment.iapenabler",
				"com.nokia.payment.iap.aidl.INokiaIAPService");
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		boolean bound = mService.bind(new Runnable() {
			public void run() {
				// Runs from onServiceConnected on every connection, so a reconnect reports setup
				// again; any response but 0, such as 3, leaves mSetupDone false.
				int response = mService.isBillingSupported();
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("Payment service connected, response " + response);
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app payments are not supported."));
			}
		});
		// When binding fails, the listener hears at once inside startSetup; otherwise it hears
		// later, from the connection.
		if (!bound) {
			logDebug("Nokia payment service is not on this device.");
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Payment service unavailable on device."));
		}
	}

	public void dispose() {
		mService.unbind();
		mSetupDone = false;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/** Owned products, and with querySkuDetails the listings of those and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Checked before the busy flag is set, so a helper that was never set up is not left
		// marked busy.
		checkSetupDone("queryInventory");
		flagStartAsync("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					List<String> purchaseData = new ArrayList<String>();
					int response = mService.getPurchases(purchaseData, null);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						for (String data : purchaseData) {
							Purchase purchase = new Purchase(data);
							// Keyed by product id; when two purchases share an id, the later one
							// replaces the earlier.
							inv.mPurchaseMap.put(purchase.getSku(), purchase);
						}
						if (querySkuDetails) {
							List<String> details = new ArrayList<String>();
							// The listing call's response code becomes the query's result, so a
							// failure here fails the whole query even though the purchases were
							// read.
							response = mService.getSkuDetails(inv.mPurchaseMap.keySet(), moreSkus, details);
							for (String json : details) {
								SkuDetails skuDetails = new SkuDetails(json);
								inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
							}
						}
					}
					result = new IabResult(response, "Inventory query finished.");
				} catch (Exception e) {
					// Any exception, such as a lost connection or bad JSON, becomes
					// IABHELPER_ERROR.
					result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
				}
				final IabResult queryResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						// Cleared just before the listener runs, so the listener may start the
						// next operation.
						flagEndAsync();
						listener.onQueryInventoryFinished(queryResult, queryResult.isSuccess() ? inv : null);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = new IabResult(mService.consumePurchase(purchase.mToken), "Consume of " + purchase.getSku() + " finished.");
				mHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** Starts the store's buy screen; its result comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		IabResult failure = null;
		if (!mSetupDone) {
			failure = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Payment service unavailable on device.");
		} else if (mAsyncInProgress) {
			failure = new IabResult(IABHELPER_ERROR, "Busy with " + mAsyncOperation);
		} else {
			try {
				Bundle buyIntentBundle = mService.getBuyIntent(sku, "");
				int response = BillingService.responseCode(buyIntentBundle);
				// A bundle without a response code counts as OK, so an OK answer without
				// BUY_INTENT becomes IABHELPER_ERROR instead of a success.
				PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
						? buyIntentBundle.getParcelable("BUY_INTENT") : null;
				if (pendingIntent == null) {
					failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response, "Unable to buy item " + sku);
				} else {
					// The flow is marked busy and its listener and code are stored before the
					// screen starts, so handleActivityResult can match the result.
					flagStartAsync("launchPurchaseFlow");
					mPurchaseListener = listener;
					mRequestCode = requestCode;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				}
			} catch (RemoteException e) {
				failure = new IabResult(IABHELPER_ERROR, "Remote exception while starting purchase flow.");
			} catch (IntentSender.SendIntentException e) {
				// Undoes the busy flag and the listener set just before the failed start.
				flagEndAsync();
				mPurchaseListener = null;
				failure = new IabResult(IABHELPER_ERROR, "Failed to send intent.");
			}
		}
		if (failure != null) {
			logDebug("Purchase of " + sku + " failed: " + failure);
			listener.onIabPurchaseFinished(failure, null);
		}
	}

	/** Hands on the result of the purchase flow in progress; other results are not its. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or results that arrive when no flow is pending, are
		// left to other handlers.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared first, so a repeated result for the same code is ignored.
		mPurchaseListener = null;
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		// A cancelled screen or a missing intent counts as a user cancel, for example
		// RESULT_CANCELED gives -1005.
		if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
		} else if (BillingService.responseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(BillingService.responseCode(data.getExtras()), "Purchase failed.");
		} else {
			try {
				// Missing or malformed purchase data becomes IABHELPER_ERROR instead of a success.
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, "Bad purchase data: " + e);
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("Nokia IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation ("
					+ mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	private void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	/**
	 * Debug lines appear only after enableDebugLogging(true) and at Log level 2.
	 */
	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
