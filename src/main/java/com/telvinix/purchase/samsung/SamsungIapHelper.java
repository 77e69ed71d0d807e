/*
 * One shared helper, from getInstance, holds the bound service, the current mode, one background
 * task, one progress dialog and the three optional listeners. The service must be bound through
 * bindIapService before safeInitIap or safeGetItemInboxTask, because their calls go straight to
 * it. Each of those calls, like verifyPurchaseResult, hands its result to the main thread in
 * onPostExecute. There a success reaches its listener, and a failure closes the progress dialog
 * and shows a message dialog instead. dispose cancels the task, unbinds and drops the shared
 * instance, so the next getInstance builds a new one.
 */
package com.telvinix.purchase.samsung;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.telvinix.diag.Log;
import com.telvinix.purchase.R;
import com.telvinix.purchase.manager.BillingService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Works with the Samsung IAP package: checks that it is installed and genuine (else prompts its
 * install from Samsung Apps), authenticates through its account screen, binds and initialises its
 * service, starts its payment screen, reads the purchase inbox and has a payment confirmed by the
 * verification address that the payment result names. The service calls and the verification run
 * one at a time in the background; a new one stops the one before.
 */
public class SamsungIapHelper {
	private static final String TAG = "TelvinixSamsungIapHelper";

	private static final String IAP_PACKAGE_NAME = "com.sec.android.iap";
	private static final String SAMSUNG_APPS_PACKAGE_NAME = "com.sec.android.app.samsungapps";
	private static final String ACCOUNT_ACTIVITY = "com.sec.android.iap.activity.AccountActivity";
	private static final String PAYMENT_ACTIVITY = "com.sec.android.iap.activity.PaymentMethodListActivity";
	/** Request code of the account screen; SamsungPurchase.handleActivityResult expects it. */
	static final int REQUEST_CODE_ACCOUNT = 2;

	// The IAP service's init and getItemsInbox calls
	private static final int INIT = IBinder.FIRST_CALL_TRANSACTION + 2;
	private static final int GET_ITEMS_INBOX = IBinder.FIRST_CALL_TRANSACTION + 4;
	/**
	 * Status meaning success: isOk compares STATUS_CODE with it, and bindIapService reports it
	 * once the service is bound.
	 */
	static final int IAP_ERROR_NONE = 0;
	/**
	 * Reported to the bind listener only when bind returns false.
	 */
	private static final int IAP_RESPONSE_RESULT_UNAVAILABLE = 2;

	/**
	 * Only the first getInstance after start or after dispose builds a helper; the other calls
	 * reuse it.
	 */
	private static SamsungIapHelper sInstance = null;

	/**
	 * The application context, so the helper holds no activity; it supplies the package name sent
	 * with inbox queries.
	 */
	private final Context mContext;
	private final BillingService mService;
	/**
	 * Read by the init task when it runs in the background, not when safeInitIap is called, so a
	 * setMode in between still takes effect.
	 */
	private int mMode;
	/**
	 * At most one task runs, because runTask cancels the previous one before starting the next.
	 */
	private AsyncTask<Void, Void, ?> mRunningTask = null;
	private ProgressDialog mProgressDialog = null;

	/**
	 * All three are optional: while one is null, its success passes silently, but failures still
	 * show a dialog.
	 */
	private OnInitIapListener mOnInitIapListener = null;
	private OnVerificationListener mOnVerificationListener = null;
	private OnGetInboxListListener mOnGetInboxListListener = null;

	public interface OnInitIapListener {
		void onSucceedInitIap();
	}

	public interface OnVerificationListener {
		void OnVerificationSucceed(VerificationVO vo);
	}

	public interface OnGetInboxListListener {
		void OnSucceedGetInboxList(ArrayList<InBoxVO> inbox);
	}

	public interface OnIapBindListener {
		/** errorCode 0: bound. */
		void onBindIapFinished(int errorCode);
	}

	/** Listener of item-list queries, which this app does not make; it is only ever cleared. */
	public interface OnGetItemListListener {
	}

	/** @param mode 0: commercial, 1: test purchases */
	public static SamsungIapHelper getInstance(Context context, int mode) {
		// The context of later calls is ignored; e.g. getInstance(a, 1) then getInstance(b, 0)
		// returns the same helper, still bound through a's context, now in mode 0.
		if (sInstance == null) {
			sInstance = new SamsungIapHelper(context);
		}
		// Set on every call, so the latest caller's mode wins.
		sInstance.setMode(mode);
		return sInstance;
	}

	private SamsungIapHelper(Context context) {
		mContext = context.getApplicationContext();
		mService = new BillingService(context, "com.sec.android.iap.service.iapService", IAP_PACKAGE_NAME,
				"com.sec.android.iap.IAPConnector");
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	public void setOnInitIapListener(OnInitIapListener listener) {
		mOnInitIapListener = listener;
	}

	public void setOnVerificationListener(OnVerificationListener listener) {
		mOnVerificationListener = listener;
	}

	public void setOnGetInboxListListener(OnGetInboxListListener listener) {
		mOnGetInboxListListener = listener;
	}

	/**
	 * The listener is dropped, and nothing is stored.
	 */
	public void setOnGetItemListListener(OnGetItemListListener listener) {
	}

	public boolean isInstalledIapPackage(Context context) {
		try {
			// Only the package's presence is checked; validity is a separate check in
			// isValidIapPackage.
			context.getPackageManager().getApplicationInfo(IAP_PACKAGE_NAME, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Genuine: preinstalled, or installed by Samsung Apps. */
	public boolean isValidIapPackage(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(IAP_PACKAGE_NAME, 0);
			// A copy installed by any other installer fails both tests and counts as not genuine;
			// any exception, such as the package missing, also gives false.
			return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
					|| SAMSUNG_APPS_PACKAGE_NAME.equals(pm.getInstallerPackageName(IAP_PACKAGE_NAME));
		} catch (Exception e) {
			return false;
		}
	}

	/** Asks the user to install the IAP package and, on OK, opens its page in Samsung Apps. */
	public void installIapPackage(final Activity activity) {
		// finishActivity is false, so the activity stays open after OK.
		showIapDialog(activity, activity.getString(R.string.samsung_in_app_purchase),
				activity.getString(R.string.samsung_msg_iap_is_not_installed), false, new Runnable() {
					public void run() {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + IAP_PACKAGE_NAME));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							activity.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.e(TAG, "Samsung Apps is not installed");
						}
					}
				});
	}

	public void startAccountActivity(Activity activity) {
		Intent intent = new Intent().setComponent(new ComponentName(IAP_PACKAGE_NAME, ACCOUNT_ACTIVITY));
		// The answer arrives in the activity's onActivityResult with request code 2.
		activity.startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
	}

	/** The payment screen answers requestCode with STATUS_CODE, ERROR_STRING, ITEM_ID and RESULT_OBJECT. */
	public void startPurchase(Activity activity, int requestCode, String itemGroupId, String itemId) {
		Intent intent = new Intent().setComponent(new ComponentName(IAP_PACKAGE_NAME, PAYMENT_ACTIVITY));
		intent.putExtra("THIRD_PARTY_NAME", activity.getPackageName());
		intent.putExtra("ITEM_GROUP_ID", itemGroupId);
		intent.putExtra("ITEM_ID", itemId);
		activity.startActivityForResult(intent, requestCode);
	}

	public void bindIapService(final OnIapBindListener listener) {
		// Already connected: the listener hears 0 at once, on the calling thread, and no second
		// bind starts.
		if (mService.isConnected()) {
			listener.onBindIapFinished(IAP_ERROR_NONE);
			return;
		}
		// The Runnable reports 0 when BillingService runs it after connecting; the listener is not
		// called here.
		boolean bound = mService.bind(new Runnable() {
			public void run() {
				listener.onBindIapFinished(IAP_ERROR_NONE);
			}
		});
		// A refused bind reports 2 right away.
		if (!bound) {
			listener.onBindIapFinished(IAP_RESPONSE_RESULT_UNAVAILABLE);
		}
	}

	/** Initialises the bound service in the current mode, then calls the OnInitIapListener. */
	public void safeInitIap(final Activity activity) {
		runTask(new AsyncTask<Void, Void, Bundle>() {
			@Override
			protected Bundle doInBackground(Void... params) {
				return callService(INIT, mMode);
			}

			@Override
			protected void onPostExecute(Bundle result) {
				// A null bundle, or one without STATUS_CODE, which then reads as -1, counts as
				// failure.
				if (isOk(result)) {
					if (mOnInitIapListener != null) {
						mOnInitIapListener.onSucceedInitIap();
					}
				} else {
					// The init listener is not called on failure.
					fail(activity, R.string.samsung_msg_failed_to_initialize_iap);
				}
			}
		});
	}

	/** Reads the inbox of itemGroupId (entries startNum..endNum bought between the yyyyMMdd dates). */
	public void safeGetItemInboxTask(final Activity activity, String itemGroupId, int startNum, int endNum,
			String startDate, String endDate) {
		// Built on the calling thread in the order the service's inbox call takes: package name,
		// group id, start and end numbers, start and end dates.
		final Object[] args = { mContext.getPackageName(), itemGroupId, startNum, endNum, startDate, endDate };
		runTask(new AsyncTask<Void, Void, ArrayList<InBoxVO>>() {
			@Override
			protected ArrayList<InBoxVO> doInBackground(Void... params) {
				Bundle result = callService(GET_ITEMS_INBOX, args);
				if (!isOk(result)) {
					return null;
				}
				ArrayList<InBoxVO> inbox = new ArrayList<InBoxVO>();
				try {
					// A missing RESULT_LIST throws here and is caught below, so it is treated as
					// failure; an empty list gives an empty inbox, which counts as success.
					for (String entry : result.getStringArrayList("RESULT_LIST")) {
						inbox.add(new InBoxVO(entry));
					}
				} catch (Exception e) {
					Log.e(TAG, "Bad inbox: " + e);
					return null;
				}
				return inbox;
			}

			@Override
			protected void onPostExecute(ArrayList<InBoxVO> inbox) {
				// null covers both a failed service call and a bad entry.
				if (inbox == null) {
					fail(activity, R.string.samsung_msg_failed_to_load_list_of_purchase);
				} else if (mOnGetInboxListListener != null) {
					mOnGetInboxListListener.OnSucceedGetInboxList(inbox);
				}
			}
		});
	}

	/** Has the payment confirmed by its verification address; only then the OnVerificationListener hears of it. */
	public void verifyPurchaseResult(final Activity activity, final PurchaseVO purchase) {
		runTask(new AsyncTask<Void, Void, VerificationVO>() {
			@Override
			protected VerificationVO doInBackground(Void... params) {
				HttpURLConnection connection = null;
				try {
					// The id is form-encoded, e.g. "a b" becomes "a+b"; an empty or malformed
					// mVerifyUrl throws here and ends as the invalid-purchase dialog.
					connection = (HttpURLConnection) new URL(purchase.mVerifyUrl + "?purchaseID="
							+ URLEncoder.encode(purchase.mPurchaseId, "UTF-8")).openConnection();
					// Each wait is capped at ten seconds, and a timeout lands in the catch below.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// Reads until read returns -1 at end of stream, copying only the n bytes
					// filled each time.
					for (int n; (n = in.read(buffer)) > 0;) {
						body.write(buffer, 0, n);
					}
					in.close();
					// A body that is not JSON throws JSONException and yields null.
					return new VerificationVO(body.toString("UTF-8"));
				} catch (Exception e) {
					Log.e(TAG, "Verification failed: " + e);
					return null;
				} finally {
					// The connection is released whether or not the read succeeded.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			@Override
			protected void onPostExecute(VerificationVO vo) {
				// A reply that fails to parse, says status other than "true", or names a different
				// or empty payment id is treated as invalid.
				if (vo != null && vo.confirms(purchase)) {
					if (mOnVerificationListener != null) {
						mOnVerificationListener.OnVerificationSucceed(vo);
					}
				} else {
					fail(activity, R.string.samsung_msg_invalid_purchase);
				}
			}
		});
	}

	public void showProgressDialog(Activity activity) {
		// The previous dialog is closed first so that only one is tracked.
		dismissProgressDialog();
		mProgressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.samsung_waiting_ing), true);
	}

	public void dismissProgressDialog() {
		// The field is cleared even when the dialog was no longer showing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	/** @param onClickRunnable run when OK is pressed, may be null; finishActivity finishes the activity then. */
	public void showIapDialog(final Activity activity, String title, String message, final boolean finishActivity,
			final Runnable onClickRunnable) {
		// Not cancelable, so only OK closes it; OK dismisses the dialog, runs the runnable, and
		// then finishes the activity if asked.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (onClickRunnable != null) {
							onClickRunnable.run();
						}
						if (finishActivity) {
							activity.finish();
						}
					}
				}).show();
	}

	public void stopRunningTask() {
		if (mRunningTask != null) {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a superseded
			// task's result reaches neither listener nor dialog.
			mRunningTask.cancel(true);
		}
		mRunningTask = null;
	}

	public void dispose() {
		stopRunningTask();
		dismissProgressDialog();
		// The service is unbound, so this object should not be reused; getInstance will build a
		// fresh one.
		mService.unbind();
		// Cleared last, after the task and dialog are stopped.
		sInstance = null;
	}

	private void runTask(AsyncTask<Void, Void, ?> task) {
		stopRunningTask();
		mRunningTask = task;
		task.execute();
	}

	private void fail(Activity activity, int messageId) {
		// Closes any progress dialog before the message dialog appears, so the two never show
		// together.
		dismissProgressDialog();
		showIapDialog(activity, activity.getString(R.string.samsung_in_app_purchase), activity.getString(messageId), false, null);
	}

	private static boolean isOk(Bundle result) {
		return result != null && result.getInt("STATUS_CODE", -1) == IAP_ERROR_NONE;
	}

	/** One call into the bound IAP service; null when it fails. */
	private Bundle callService(int code, Object... args) {
		try {
			// A RemoteException or runtime exception from the call becomes null, which isOk treats
			// as failure.
			return mService.call(code, args);
		} catch (RemoteException | RuntimeException e) {
			Log.e(TAG, "IAP service call failed: " + e);
			return null;
		}
	}
}
