package com.telvinix.purchase.nokia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.telvinix.diag.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app payments through the Nokia store's payment service, bound at setup. Without the store on
 * the device the binding fails: setup reports billing unavailable and purchases fail. Queries,
 * consumption and the purchase flow run one at a time (mAsyncInProgress).
 */
public class NokiaIabHelper {
	private static final String TAG = "NokiaIabHelper";

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_ERROR = -1001;
	static final int IABHELPER_USER_CANCELLED = -1005;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String SERVICE_ACTION = "com.nokia.payment.iapenabler.InAppBillingService.BIND";
	private static final String SERVICE_PACKAGE = "com.nokia.payment.iapenabler";
	private static final String SERVICE_DESCRIPTOR = "com.nokia.payment.iap.aidl.INokiaIAPService";
	private static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
	private static final int GET_PRODUCT_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
	private static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
	private static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
	private static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	private static final String DETAILS_LIST = "DETAILS_LIST";

	public boolean mSetupDone = false;
	public boolean mAsyncInProgress = false;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private String mAsyncOperation = "";
	private IBinder mService;
	private ServiceConnection mServiceConn;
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
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mServiceConn == null) {
					return;
				}
				mService = service;
				int response;
				try {
					response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: callForInt(IS_BILLING_SUPPORTED, API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				logDebug("Payment service connected, response " + response);
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "In-app payments are not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				mSetupDone = false;
			}
		};
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
				|| !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			logDebug("Nokia payment service is not on this device.");
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Payment service unavailable on device."));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mSetupDone = false;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/** Owned products, and with querySkuDetails the listings of those and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv);
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = queryProductDetails(inv, moreSkus);
					}
					result = new IabResult(response, "Inventory query finished.");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
				}
				final IabResult queryResult = result;
				mHandler.post(new Runnable() {
					public void run() {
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
				int response;
				try {
					response = TextUtils.isEmpty(purchase.mToken) ? IABHELPER_ERROR
							: callForInt(CONSUME_PURCHASE, API_VERSION, mContext.getPackageName(), purchase.mToken);
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				final IabResult result = new IabResult(response, "Consume of " + purchase.getSku() + " finished.");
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
				Bundle buyIntentBundle = callForBundle(GET_BUY_INTENT, API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
				int response = responseCode(buyIntentBundle);
				PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
						? (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT) : null;
				if (pendingIntent == null) {
					failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR : response, "Unable to buy item " + sku);
				} else {
					flagStartAsync("launchPurchaseFlow");
					mPurchaseListener = listener;
					mRequestCode = requestCode;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				}
			} catch (RemoteException e) {
				failure = new IabResult(IABHELPER_ERROR, "Remote exception while starting purchase flow.");
			} catch (IntentSender.SendIntentException e) {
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

	/** @return whether the result belonged to the purchase flow in progress */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		IabResult result;
		Purchase purchase = null;
		if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
		} else if (responseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(responseCode(data.getExtras()), "Purchase failed.");
		} else {
			try {
				purchase = new Purchase(data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, "Bad purchase data: " + e);
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	private int queryPurchases(Inventory inv) throws Exception {
		String continueToken = null;
		do {
			Bundle owned = callForBundle(GET_PURCHASES, API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = responseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			for (String purchaseData : owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
				Purchase purchase = new Purchase(purchaseData);
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	private int queryProductDetails(Inventory inv, List<String> moreSkus) throws Exception {
		ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
		}
		if (skus.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList(ITEM_ID_LIST, skus);
		Bundle details = callForBundle(GET_PRODUCT_DETAILS, API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = responseCode(details);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			for (String json : details.getStringArrayList(DETAILS_LIST)) {
				SkuDetails skuDetails = new SkuDetails(json);
				inv.mSkuMap.put(skuDetails.getSku(), skuDetails);
			}
		}
		return response;
	}

	/** A missing response code means OK. */
	private static int responseCode(Bundle bundle) {
		if (bundle == null) {
			return IABHELPER_ERROR;
		}
		Object code = bundle.get(RESPONSE_CODE);
		return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private int callForInt(int code, Object... args) throws RemoteException {
		Parcel reply = transact(code, args);
		try {
			return reply.readInt();
		} finally {
			reply.recycle();
		}
	}

	private Bundle callForBundle(int code, Object... args) throws RemoteException {
		Parcel reply = transact(code, args);
		try {
			return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
		} finally {
			reply.recycle();
		}
	}

	/** One call into the bound payment service; arguments are ints, strings and bundles. */
	private Parcel transact(int code, Object... args) throws RemoteException {
		IBinder service = mService;
		if (service == null) {
			throw new RemoteException("Payment service is not connected");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(SERVICE_DESCRIPTOR);
			for (Object arg : args) {
				if (arg instanceof Integer) {
					data.writeInt((Integer) arg);
				} else if (arg instanceof Bundle) {
					data.writeInt(1);
					((Bundle) arg).writeToParcel(data, 0);
				} else {
					data.writeString((String) arg);
				}
			}
			service.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} catch (RemoteException | RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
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

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
