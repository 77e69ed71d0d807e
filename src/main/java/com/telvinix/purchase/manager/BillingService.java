/*
 * Every call goes through transact. transact writes the interface descriptor and the arguments
 * into a Parcel and sends them under a transaction number. call reads a reply bundle, and
 * callForInt reads a bare int. No call can succeed until onServiceConnected has stored the binder;
 * after unbind, calls throw RemoteException or give RESULT_ERROR.
 */
package com.telvinix.purchase.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A store app's billing service, bound through its intent and called by transaction number with
 * ints, strings and bundles. The Google Play and Nokia stores answer the same in-app billing calls
 * (API 3), which the methods after call() make; the Samsung IAP service has calls of its own.
 */
public class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * A negative local code, returned when the service gave no answer or the call failed.
	 */
	public static final int RESULT_ERROR = -1001;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Numbered in the order of the service interface's methods, starting at
	 * FIRST_CALL_TRANSACTION; a wrong number calls a different method.
	 */
	private static final int IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
	private static final int GET_SKU_DETAILS = IBinder.FIRST_CALL_TRANSACTION + 1;
	private static final int GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
	private static final int GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
	private static final int CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;

	private final Context mContext;
	private final Intent mIntent;
	private final String mDescriptor;
	private IBinder mService;
	private ServiceConnection mConnection;

	public BillingService(Context context, String action, String packageName, String descriptor) {
		mContext = context.getApplicationContext();
		mIntent = new Intent(action).setPackage(packageName);
		mDescriptor = descriptor;
	}

	/**
	 * Binds the service; onConnected runs each time it connects.
	 * @return false, binding nothing, when this device has no such service
	 */
	public boolean bind(final Runnable onConnected) {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A connection that arrives after unbind finds mConnection null and is ignored, so
				// it cannot bring mService back.
				if (mConnection != null) {
					mService = service;
					onConnected.run();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the binder is dropped; mConnection stays, so when the service reconnects,
				// onConnected runs again.
				mService = null;
			}
		};
		if (mContext.getPackageManager().queryIntentServices(mIntent, 0).isEmpty()
				|| !mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that unbind does nothing for a binding that never happened.
			mConnection = null;
			return false;
		}
		return true;
	}

	public boolean isConnected() {
		return mService != null;
	}

	public void unbind() {
		if (mConnection != null) {
			mContext.unbindService(mConnection);
		}
		mConnection = null;
		mService = null;
	}

	/** One call into the service; the bundle of its reply, null if it has none. */
	public Bundle call(int code, Object... args) throws RemoteException {
		Parcel reply = transact(code, args);
		try {
			// In the reply, an int flag comes before a bundle; 0 means the service returned null.
			return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
		} finally {
			reply.recycle();
		}
	}

	public int isBillingSupported() {
		return callForInt(IS_BILLING_SUPPORTED, API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
	}

	public int consumePurchase(String token) {
		// An empty or null token is answered with RESULT_ERROR locally, without a call.
		return TextUtils.isEmpty(token) ? RESULT_ERROR : callForInt(CONSUME_PURCHASE, API_VERSION, mContext.getPackageName(), token);
	}

	public Bundle getBuyIntent(String sku, String developerPayload) throws RemoteException {
		return call(GET_BUY_INTENT, API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
	}

	/** Every page of owned items: their purchase data and, where signatures is given, their signatures. */
	public int getPurchases(List<String> purchaseData, List<String> signatures) throws RemoteException {
		String continueToken = null;
		// The first page is asked for with a null token; each answer may carry a continuation
		// token, and the loop repeats until that token is empty or null.
		do {
			Bundle owned = call(GET_PURCHASES, API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = responseCode(owned);
			if (response != RESULT_OK) {
				return response;
			}
			// Pages are appended in order; when a later page fails, the lists keep the pages
			// already read.
			purchaseData.addAll(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
			if (signatures != null) {
				signatures.addAll(owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return RESULT_OK;
	}

	/** The store's listings (JSON) of the owned items and of moreSkus. */
	public int getSkuDetails(Collection<String> owned, List<String> moreSkus, List<String> details) throws RemoteException {
		// Owned ids come first, and moreSkus adds only new ids; for example, owned [a] and
		// moreSkus [a, b] query [a, b].
		ArrayList<String> skus = new ArrayList<String>(owned);
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
		}
		if (skus.isEmpty()) {
			return RESULT_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle answer = call(GET_SKU_DETAILS, API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = responseCode(answer);
		if (response == RESULT_OK) {
			details.addAll(answer.getStringArrayList("DETAILS_LIST"));
		}
		return response;
	}

	/** A missing response code means OK. */
	public static int responseCode(Bundle bundle) {
		if (bundle == null) {
			return RESULT_ERROR;
		}
		Object code = bundle.get("RESPONSE_CODE");
		// A non-numeric value also counts as OK, just as a missing one does.
		return code instanceof Number ? ((Number) code).intValue() : RESULT_OK;
	}

	private int callForInt(int code, Object... args) {
		try {
			Parcel reply = transact(code, args);
			try {
				return reply.readInt();
			} finally {
				reply.recycle();
			}
		} catch (RemoteException e) {
			return RESULT_ERROR;
		}
	}

	private Parcel transact(int code, Object... args) throws RemoteException {
		IBinder service = mService;
		if (service == null) {
			throw new RemoteException("Billing service is not connected");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(mDescriptor);
			for (Object arg : args) {
				// Integers are written as ints and bundles after a 1 flag; everything else is
				// written as a string, so a null token goes as a null string.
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
			// On failure the reply is recycled here; on success the caller owns it and must
			// recycle it, as call and callForInt do.
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
	}
}
