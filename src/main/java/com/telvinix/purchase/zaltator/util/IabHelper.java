package com.telvinix.purchase.zaltator.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.BillingService;
import com.zaltator.ZaltatorManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing through two sides: the Google Play billing service (API 3, bound at setup) and
 * the payment SDK (ZaltatorManager). A purchase starts with the SDK's payment-method choice; the
 * chosen side's buy screen follows under the same request code. Purchase data of each side counts
 * only when it is signed with that side's public key. Queries, consumption and the purchase flow
 * are one at a time (mAsyncInProgress); the SDK's purchase query runs beside them.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	static final int IABHELPER_ERROR = BillingService.RESULT_ERROR;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_USER_CANCELLED = -1005;

	private static final int OK = ZaltatorManager.BILLING_RESPONSE_RESULT_OK;
	private static final int STORE_USER_CANCELED = 1;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_ZALTATOR = "zaltator";
	private static final String STORE_NAME = "Google Play";

	public boolean mSetupDone = false;
	public boolean mAsyncInProgress = false;

	private final Context mContext;
	private final BillingService mService;
	private final String mSignatureBase64;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mZaltatorSignatureBase64;
	private boolean mDebugLog = false;
	private String mAsyncOperation = "";

	// The purchase flow in progress; mPurchasingItemType stays null while the method is chosen.
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private int mRequestCode;
	private String mPurchasingSku;
	private String mPurchasingItemType;
	private String mDeveloperPayload;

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

	/** @param base64PublicKey the app's Google Play key, checking the store's purchase data */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mService = new BillingService(ctx, "com.android.vending.billing.InAppBillingService.BIND", "com.android.vending",
				"com.android.vending.billing.IInAppBillingService");
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Key checking the payment SDK's purchase data. */
	public void setZaltatorSignaturePublicKey(String base64PublicKey) {
		mZaltatorSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the store's billing service. Without the store on the device the listener hears at
	 * once that billing is unavailable, and mSetupDone stays false.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		boolean bound = mService.bind(new Runnable() {
			public void run() {
				int response = mService.isBillingSupported();
				mSetupDone = response == OK;
				logDebug("Billing service connected, response " + response);
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing API 3 is not supported."));
			}
		});
		if (!bound) {
			listener.onIabSetupFinished(new IabResult(ZaltatorManager.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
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

	/** Owned items, and with querySkuDetails the listings of those and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					List<String> purchaseData = new ArrayList<String>();
					List<String> signatures = new ArrayList<String>();
					int response = mService.getPurchases(purchaseData, signatures);
					if (response == OK) {
						addPurchases(inv, ITEM_TYPE_INAPP, purchaseData, signatures, mSignatureBase64);
						if (querySkuDetails) {
							List<String> details = new ArrayList<String>();
							response = mService.getSkuDetails(inv.mPurchaseMap.keySet(), moreSkus, details);
							for (String json : details) {
								SkuDetails skuDetails = new SkuDetails(json);
								inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
							}
						}
					}
					result = new IabResult(response, response == OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
				}
				postInventory(listener, result, inv, true);
			}
		}).start();
	}

	/** The payment SDK's purchases; these owned items are listed in mSkuMap too. */
	public void queryZaltatorInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				Bundle owned = ZaltatorManager.getInstance().getPurchases(mContext);
				Inventory inv = new Inventory();
				int response = BillingService.responseCode(owned);
				IabResult result = new IabResult(response, "Payment SDK purchases query finished.");
				try {
					if (response == OK) {
						addPurchases(inv, ITEM_TYPE_ZALTATOR, owned.getStringArrayList(ZaltatorManager.RESPONSE_INAPP_PURCHASE_DATA_LIST),
								owned.getStringArrayList(ZaltatorManager.RESPONSE_INAPP_SIGNATURE_LIST), mZaltatorSignatureBase64);
						for (Purchase purchase : inv.mPurchaseMap.values()) {
							inv.mSkuMap.put(purchase.getSku(), new SkuDetails(purchase.mOriginalJson));
						}
					}
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, "Bad payment SDK purchases: " + e);
				}
				postInventory(listener, result, inv, false);
			}
		}).start();
	}

	/** Store purchases are consumed by the store; the payment SDK keeps none of its unmanaged items. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final boolean zaltator = ITEM_TYPE_ZALTATOR.equals(purchase.mItemType);
		if (!zaltator) {
			checkSetupDone("consume");
		}
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				int response = zaltator ? OK : mService.consumePurchase(purchase.mToken);
				final IabResult result = new IabResult(response, response == OK ? "Successful consume of sku " + purchase.getSku()
						: "Error consuming sku " + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts the payment SDK's method choice for sku; its result, and then the chosen side's buy
	 * result, come back through handleActivityResult with requestCode.
	 */
	public void launchPurchaseFlowMethodsMenu(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (mAsyncInProgress) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Busy with " + mAsyncOperation), null);
			return;
		}
		flagStartAsync("launchPurchaseFlow");
		mPurchaseListener = listener;
		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchasingItemType = null;
		mDeveloperPayload = extraData;
		startBuyIntent(act, ZaltatorManager.getInstance().getGenericBuyIntent(ZaltatorManager.ZALTATOR_API_VERSION,
				sku, itemType, extraData, requestCode));
	}

	/** Hands on the result of the purchase flow in progress; other results are not its. */
	public void handleActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return;
		}
		logDebug("Purchase flow result " + resultCode + " for " + mPurchasingSku);
		if (resultCode != Activity.RESULT_OK || data == null) {
			endPurchase(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled."));
		} else if (mPurchasingItemType == null) {
			launchChosenMethod(act, data.getIntExtra(ZaltatorManager.ZALTATOR_BUY_INTENT_KEY_CHOSEN_METHOD,
					ZaltatorManager.CHOSEN_METHOD_GOOGLE));
		} else if (ITEM_TYPE_ZALTATOR.equals(mPurchasingItemType) && !data.hasExtra(ZaltatorManager.RESPONSE_INAPP_PURCHASE_DATA)) {
			// The request was sent and nobody has paid yet: the flow ends here, and the paid
			// purchase arrives later through handleZaltatorPurchase.
			mPurchaseListener = null;
			flagEndAsync();
		} else {
			OnIabPurchaseFinishedListener listener = mPurchaseListener;
			mPurchaseListener = null;
			flagEndAsync();
			deliverPurchase(mPurchasingItemType, data, listener);
		}
	}

	/**
	 * A purchase that the payment SDK's notifications closed. Its callers pass a result code as
	 * requestCode, so that is not compared.
	 * @return whether the purchase was signed with the SDK's key and handed to the listener
	 */
	public boolean handleZaltatorPurchase(int requestCode, Intent data, OnIabPurchaseFinishedListener listener) {
		return data != null && deliverPurchase(ITEM_TYPE_ZALTATOR, data, listener);
	}

	private void launchChosenMethod(Activity act, int method) {
		ZaltatorManager manager = ZaltatorManager.getInstance();
		if (method == ZaltatorManager.CHOSEN_METHOD_ZALTATOR) {
			mPurchasingItemType = ITEM_TYPE_ZALTATOR;
			startBuyIntent(act, manager.getBuyIntent(act, ZaltatorManager.ZALTATOR_API_VERSION, mPurchasingSku, mDeveloperPayload));
			return;
		}
		mPurchasingItemType = ITEM_TYPE_INAPP;
		manager.startStorePurchaseEvent(STORE_NAME);
		if (!mSetupDone) {
			endPurchase(new IabResult(ZaltatorManager.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		try {
			startBuyIntent(act, mService.getBuyIntent(mPurchasingSku, mDeveloperPayload));
		} catch (RemoteException e) {
			endPurchase(new IabResult(IABHELPER_ERROR, "Remote exception while starting purchase flow."));
		}
	}

	private void startBuyIntent(Activity act, Bundle buyIntentBundle) {
		int response = BillingService.responseCode(buyIntentBundle);
		PendingIntent pendingIntent = response == OK ? buyIntentBundle.getParcelable(ZaltatorManager.RESPONSE_BUY_INTENT) : null;
		if (pendingIntent == null) {
			endPurchase(new IabResult(response == OK ? IABHELPER_ERROR : response, "Unable to buy item " + mPurchasingSku));
			return;
		}
		try {
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), mRequestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			endPurchase(new IabResult(IABHELPER_ERROR, "Failed to send intent."));
		}
	}

	private void endPurchase(IabResult result) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		finishPurchase(mPurchasingItemType, result, null, listener);
	}

	/** @return whether the data carried a purchase signed with the key of its side */
	private boolean deliverPurchase(String itemType, Intent data, OnIabPurchaseFinishedListener listener) {
		boolean zaltator = ITEM_TYPE_ZALTATOR.equals(itemType);
		int response = BillingService.responseCode(data.getExtras());
		String purchaseData = data.getStringExtra(ZaltatorManager.RESPONSE_INAPP_PURCHASE_DATA);
		Purchase purchase = null;
		IabResult result;
		if (response != OK) {
			result = new IabResult(response, "Purchase failed.");
		} else if (!verifyPurchase(zaltator ? mZaltatorSignatureBase64 : mSignatureBase64, purchaseData,
				data.getStringExtra(ZaltatorManager.RESPONSE_INAPP_SIGNATURE))) {
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchaseData);
		} else {
			try {
				purchase = new Purchase(itemType, purchaseData);
				result = new IabResult(zaltator ? ZaltatorManager.BILLING_RESPONSE_RESULT_ZALTATOR_OK : OK, "Purchase successful.");
			} catch (JSONException e) {
				result = new IabResult(IABHELPER_ERROR, "Bad purchase data " + purchaseData);
			}
		}
		finishPurchase(itemType, result, purchase, listener);
		return purchase != null;
	}

	/** Store purchases are reported to the payment SDK's analytics as well. */
	private void finishPurchase(String itemType, IabResult result, Purchase purchase, OnIabPurchaseFinishedListener listener) {
		if (ITEM_TYPE_INAPP.equals(itemType)) {
			ZaltatorManager manager = ZaltatorManager.getInstance();
			if (result.isSuccess()) {
				manager.storePurchaseSucceededEvent(STORE_NAME);
			} else if (result.mResponse == IABHELPER_USER_CANCELLED || result.mResponse == STORE_USER_CANCELED) {
				manager.storePurchaseFailedEvent(ZaltatorManager.StoreFailureReasons.USER_CANCELED);
			} else {
				manager.storePurchaseFailedEvent(result.mResponse == IABHELPER_VERIFICATION_FAILED
						? ZaltatorManager.StoreFailureReasons.SIGNATURE_VERIFICATION : ZaltatorManager.StoreFailureReasons.ERROR);
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
	}

	/** Adds the purchases signed with publicKey; the others are logged and left out. */
	private void addPurchases(Inventory inv, String itemType, List<String> purchaseData, List<String> signatures,
			String publicKey) throws JSONException {
		for (int i = 0; i < purchaseData.size(); ++i) {
			if (verifyPurchase(publicKey, purchaseData.get(i), signatures.get(i))) {
				Purchase purchase = new Purchase(itemType, purchaseData.get(i));
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			} else {
				Log.e(TAG, "Purchase signature verification failed: " + purchaseData.get(i));
			}
		}
	}

	private void postInventory(final QueryInventoryFinishedListener listener, final IabResult result,
			final Inventory inv, final boolean endAsync) {
		mHandler.post(new Runnable() {
			public void run() {
				if (endAsync) {
					flagEndAsync();
				}
				listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
			}
		});
	}

	/** SHA1withRSA over the purchase data; nothing passes without a key and a signature. */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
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

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
