/*
 * Sells and restores items through Samsung's in-app purchase service using the SamsungIapHelper.
 * Each request starts with initiateNewOperation, which clears earlier listeners, checks that the
 * IAP package is installed and valid, then opens the Samsung account screen. unlock and restore
 * then store the item ids and install the listeners that drive the rest of the flow. The account
 * result arrives in handleActivityResult, which calls bindIapService; a successful bind runs
 * safeInitIap, whose init listener either starts the payment or queries the purchase inbox. The
 * payment result comes back through handleActivityResult and is verified before
 * PurchaseManager.onSuccessfull is called. Purchases are not recorded locally.
 */
package com.telvinix.purchase.samsung;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.diag.Log;
import com.telvinix.purchase.R;
import com.telvinix.purchase.manager.AndroidPurchase;
import com.telvinix.purchase.manager.PurchaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class SamsungPurchase extends AndroidPurchase {
	public static final SamsungPurchase instance = new SamsungPurchase();
	
	private final static String TAG = "TelvinixSamsungPurchase";
	/**
	 * Upper bound passed to the inbox query during restore.
	 */
	private final static int MAX_INFO_QUERY = 25;

    /**
     * Created in init and set back to null in onDestroy; the other methods call it without
     * checking for null, except initiateNewOperation.
     */
    private SamsungIapHelper mHelper = null;
    /**
     * Cleared by initiateNewOperation and set by unlock or restore; read later by the init and
     * inbox listeners.
     */
    private String mItemGroupId = "";
    private String mItemId = "";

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
        if (null != mHelper) {
        	// The running task is stopped before the helper is disposed.
        	mHelper.stopRunningTask();
        	mHelper.dispose();
        }
        
        mHelper = null;		
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: payment result, 2: Samsung account authentication result
        if (1 == requestCode) {
            if (null == data) {
                // Nothing to do.
            } else {
                Bundle extras = data.getExtras();
                String errString = "";
                // Defaults to a non-zero status so missing extras never take the success path and
                // end in an error dialog instead.
                int statusCode = 1;

                if (null != extras) {
                    String thirdPartyName = extras.getString("THIRD_PARTY_NAME");
                    statusCode = extras.getInt("STATUS_CODE");
                    errString = extras.getString("ERROR_STRING");
                    String itemId = extras.getString("ITEM_ID");

                    Log.i(TAG, "3rdParty Name : " + thirdPartyName + "\n" +
                            "ItemId        : " + itemId + "\n" +
                            "StatusCode    : " + statusCode + "\n" +
                            "errorString   : " + errString);
                } else {
                    mHelper.showIapDialog(sActivity,
                            sActivity.getString(R.string.samsung_dlg_title_payment_error),
                            sActivity.getString(R.string.samsung_msg_payment_was_not_processed_successfully),
                            false, null);
                }

                if (Activity.RESULT_OK == resultCode) {
                    // Only status 0 with RESULT_OK counts as paid; the result JSON is then
                    // verified, and the verification listener set in unlock reports success.
                    if (0 == statusCode) {
                        // one-shot payment.
                        String purchaseJson = extras.getString("RESULT_OBJECT");

                        PurchaseVO purchaseVo = new PurchaseVO(purchaseJson);
                        mHelper.verifyPurchaseResult(sActivity, purchaseVo);
                    } else {
                        mHelper.showIapDialog(sActivity,
                                sActivity.getString(R.string.samsung_dlg_title_payment_error),
                                errString, false, null);
                    }
                } else if (Activity.RESULT_CANCELED == resultCode) {
                    mHelper.showIapDialog(sActivity,
                            sActivity.getString(R.string.samsung_dlg_title_payment_cancelled),
                            sActivity.getString(R.string.samsung_dlg_msg_payment_cancelled),
                            false, null);
                }
            }
        } else if (SamsungIapHelper.REQUEST_CODE_ACCOUNT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // A signed-in account continues the flow by binding the service, which leads to
                // the init listener.
                bindIapService();
            } else if (Activity.RESULT_CANCELED == resultCode) {
                mHelper.dismissProgressDialog();
                mHelper.showIapDialog(sActivity,
                        sActivity.getString(R.string.samsung_dlg_title_samsungaccount_authentication),
                        sActivity.getString(R.string.samsung_msg_authentication_has_been_cancelled),
                        false, null);
            } else {
                mHelper.dismissProgressDialog();
            }
        }
	}
	
	@Override
	protected void init(Map<String, String> params) {
		// The second argument selects the helper mode from the debug flag, 1 when debugging and 0
		// otherwise; toggleDebugPurchase changes the same mode later.
		mHelper = SamsungIapHelper.getInstance(sActivity, sIsDebug ? 1 : 0);
	}

	@Override
	public boolean isPurchased(String purchaseId) {
		// not tracked locally
		return false;
	}

	@Override
	public void unlock(Map<String, String> params) {
		if( null == params ) {
			return;
		}
		
		// The ids and listeners are set only after the account screen has been started; the flow
		// continues once its result arrives in handleActivityResult.
		if( initiateNewOperation() ) {
			mItemId = params.get("purchaseId");
			mItemGroupId = params.get("groupId");
			
	        mHelper.setOnInitIapListener(new SamsungIapHelper.OnInitIapListener() {
	            public void onSucceedInitIap() {
	                mHelper.dismissProgressDialog();
	                
	                mHelper.startPurchase(sActivity, 1, mItemGroupId, mItemId);
	            }
	        });        	
	        
	        mHelper.setOnVerificationListener(new SamsungIapHelper.OnVerificationListener() {
	            public void OnVerificationSucceed(VerificationVO vo) {
		            String itemId = vo.getItemId();
		            // Success is reported with the item id from the verification result, not with
		            // mItemId.
		            PurchaseManager.onSuccessfull(itemId);	            	
	            }
	        });
		}
	}
	
	@Override
	public void restore(Map<String, String> params) {
		if( initiateNewOperation() ) {
			mItemId = params.get("purchaseId");
			mItemGroupId = params.get("groupId");
			
			// The inbox query covers purchases up to today's date, formatted as yyyyMMdd.
			Date today = new Date();
        	SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	        final String date = format.format(today);
	        
	        mHelper.setOnInitIapListener(new SamsungIapHelper.OnInitIapListener() {
	            public void onSucceedInitIap() {
	                mHelper.dismissProgressDialog();
	                // Page 1 of the inbox is requested with at most MAX_INFO_QUERY entries, so a
	                // matching purchase beyond that many is not found.
	                mHelper.safeGetItemInboxTask(sActivity, mItemGroupId, 1, MAX_INFO_QUERY, "20130101", date);
	            }
	        });

	        mHelper.setOnGetInboxListListener(new SamsungIapHelper.OnGetInboxListListener() {
	            @SuppressWarnings("unused")
				public void OnSucceedGetInboxList(ArrayList<InBoxVO> inbox) {
	                mHelper.dismissProgressDialog();

	                boolean purchaseRestored = false;
	                Iterator<InBoxVO> iter = inbox.iterator();
	                while (iter.hasNext()) {
	                    InBoxVO vo = iter.next();

	                    // An entry counts only if its type is "01" and its item id equals the
	                    // requested one; the first match ends the search.
	                    if (vo.getType().equalsIgnoreCase("01")) {
	                    	if( vo.getItemId().equals(mItemId) ) {
	                    		Log.d(TAG, "Purchase restored: " + vo.dump());
                    			PurchaseManager.onSuccessfull(vo.getItemId());
	                    		purchaseRestored = true;
	                    		break;
	                    	}
	                    }
	                }
	                
	                // If no entry matches, the user is shown a dialog and no callback is made.
	                if( !purchaseRestored ) {
	                    mHelper.showIapDialog(sActivity,
	                            sActivity.getString(R.string.samsung_in_app_purchase),
	                            sActivity.getString(R.string.samsung_purchase_is_not_bought),
	                            false, null);	                	
	                }
	            }
	        });			
		}		
	}
	
	@Override
	public void purchaseCurrency(Map<String, String> params) {
		// not supported
	}

	@Override
	public void consume(String purchaseId) {
		// not supported
	}

	@Override
	public void toggleDebugPurchase(boolean flag) {
		mHelper.setMode(flag ? 1 : 0);
	}	
	
    public void bindIapService() {
        mHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {
            @Override
            public void onBindIapFinished(int errorCode) {
                // Any error code other than IAP_ERROR_NONE ends the flow with a dialog.
                if (errorCode == SamsungIapHelper.IAP_ERROR_NONE) {
                	mHelper.safeInitIap(sActivity);
                } else {
                    mHelper.dismissProgressDialog();
                    mHelper.showIapDialog(sActivity,
                            sActivity.getString(R.string.samsung_in_app_purchase),
                            sActivity.getString(R.string.samsung_msg_iap_service_bind_failed),
                            false, null);
                }
            }
        });
    }
    
    private boolean initiateNewOperation() {
    	// Ids are cleared first so a request that stops here leaves no item from an earlier one.
    	mItemGroupId = "";
    	mItemId = "";
    	
        if (null != mHelper) {
        	// Listeners from any earlier operation are removed so old callbacks cannot start a
        	// purchase or report success for this request.
        	mHelper.setOnGetInboxListListener(null);
        	mHelper.setOnGetItemListListener(null);
        	mHelper.setOnInitIapListener(null);
        	mHelper.setOnVerificationListener(null);
        	
            // A missing or invalid package ends the request with false; the caller sets nothing
            // and the user must try again.
            if (!mHelper.isInstalledIapPackage(sActivity)) {
                // Install IAP Package
            	mHelper.installIapPackage(sActivity);
            } else if (!mHelper.isValidIapPackage(sActivity)) {
                mHelper.showIapDialog(sActivity,
                        sActivity.getString(R.string.samsung_in_app_purchase),
                        sActivity.getString(R.string.samsung_invalid_iap_package),
                        false, null);
            } else {
                mHelper.showProgressDialog(sActivity);
            	mHelper.startAccountActivity(sActivity);
            	// True only when the account screen was started with a progress dialog shown;
            	// every other case, including a null helper, returns false.
            	return true;
            }
        }

        return false;
    }    
}
