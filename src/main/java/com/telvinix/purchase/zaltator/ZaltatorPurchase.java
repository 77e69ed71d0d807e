/*
 * Connects an in-app billing helper and the Zaltator SDK to the generic AndroidPurchase interface.
 * startPurchase marks a SKU PENDING in SharedPreferences and launches the helper's purchase flow.
 * Results reach the static sPurchaseFinishedListener through handleActivityResult or through
 * Zaltator's handlePurchase, and it hands them to purchaseSuccessfull or purchaseFailed, which
 * store the new state and notify the base class. Price queries are queued in sQueryList and sent
 * one helper request at a time. init must run first, because it creates sHelper, and in debug mode
 * the queue sSkus maps the test SKU back to the ids the caller asked for.
 */
package com.telvinix.purchase.zaltator;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;
import com.telvinix.purchase.zaltator.util.IabHelper;
import com.telvinix.purchase.zaltator.util.IabResult;
import com.telvinix.purchase.zaltator.util.Inventory;
import com.telvinix.purchase.zaltator.util.Purchase;
import com.telvinix.purchase.zaltator.util.SkuDetails;
import com.zaltator.IInitializerListener;
import com.zaltator.INotification;
import com.zaltator.INotificationsEngineListener;
import com.zaltator.ZaltatorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Singleton billing backend that routes purchases through IabHelper and Zaltator; the static
 * listeners reach it through instance.
 */
final public class ZaltatorPurchase extends AndroidPurchase {
	private final static String WEB_APPLICATION_ID = "web_application_id";
	private final static String PROJECT_ID = "project_id";
	/**
	 * Key looked up in the init parameters to find the billing public key that is passed to
	 * IabHelper.
	 */
	private static final String PARAMETER_PUBLIC_KEY = "public_key"; 
	/**
	 * Given to the helper at the end of init as the key for checking Zaltator purchase signatures.
	 */
	private final static String mBase64EncodedZaltatorPublicKey =  "MIIBIDANBgkqhkiG9w0BAQEFAAOCAQ0AMIIBCAKCAQEArVZo5RL8u0QHf5jcygbsa7qT7XEElnG8U5M45ivTOLUXlT46rD6nhtKkpCCrLP3a9d6D/HdjVuG9SrlDLxITnIO7wLiOZdfU0jnYMnDAij6eVWZMGFE0+uh+HuV2GiuCbWnXFGiFuS0GzrU3LS/yTGFxkCjYnrQxgFfjRQkD/n8eu6c9PFNMOcTDUAWSuo9eD8OJcH8ifYauY7+ZdtZWG4tVp7HAruKaTvmTbX/hzL57+OzuDdFAus+rLvVQrgRRbj03Lr7fX4q6xLKj5HY1dXovlZGhclYTVpA3RVLxJyMbm5MGFZn3X2ZK6+ZNMwYwKen1gTap6/VW7vYVN+ZgDwIBEQ==";

        private final static String TAG = "TelvinixBillingZaltator";
        /**
         * Created by init and set to null by dispose; several methods dereference it without a
         * check, so they must run between those two calls.
         */
        private static IabHelper sHelper;
        private static String sPublicKey;
        /**
         * Eager singleton; the static listeners below call back into the class through it.
         */
        public static final ZaltatorPurchase instance = new ZaltatorPurchase();
        /**
         * Request code passed to the purchase flow launched in startPurchase.
         */
        static final int RC_REQUEST = 12379;
        /**
         * Latest known Purchase objects keyed by SKU; consume does nothing unless a Purchase for
         * the SKU is stored here.
         */
        private static Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
        /**
         * SKUs waiting for price info; it is also the lock for reading and removing batches, and a
         * SKU stays queued until the request that carried it completes.
         */
        private static Queue<String> sQueryList = new LinkedList<String>();
        /**
         * Used only in debug mode: a FIFO of the ids passed to startPurchase, and each success,
         * failure or already-purchased callback polls one, getting null when it is empty.
         */
        private static LinkedList<String> sSkus = new LinkedList<String>();
        private MyNotificationsEngineListener mMyNotificationsEngineListener = new MyNotificationsEngineListener();

		private ZaltatorPurchase() {
		}

		/**
		 * A null map does nothing; a map without a purchaseId key passes null on to startPurchase.
		 */
		@Override
		public void unlock(Map<String, String> parameters) {
			if(parameters != null){
				String id = parameters.get("purchaseId"); 
				startPurchase(id);
			}
		}

		@Override
		public void purchaseCurrency(Map<String, String> parameters) {
			unlock(parameters);
		}

		/**
		 * Unknown SKUs read as AVAILABLE, so they report false; in debug mode every id checks
		 * TEST_SKU and gets the same answer.
		 */
		@Override
		public boolean isPurchased(String id) {
			String realSku = sIsDebug ? TEST_SKU : id;
			int state = readPurchaseState(realSku);
			return state == PurchaseStates.PURCHASED.ordinal();
		}

		/**
		 * Needs both a stored Purchase and a stored PURCHASED state, otherwise nothing happens; if
		 * consumeAsync throws, doCatch calls consume again 3 s later, which can schedule a further
		 * retry while the state is still PURCHASED.
		 */
		@Override
		public void consume(final String id) {
			final String realSku = sIsDebug ? TEST_SKU : id;
			final Purchase purchase = sPurchases.get(realSku);
			if (purchase != null) {
				int state = readPurchaseState(realSku);
				if(state == PurchaseStates.PURCHASED.ordinal()){
					startBillingAsyncOperation(new BillingAsyncOperation() {

						@Override
						public void doTry() {
							sHelper.consumeAsync(purchase, sConsumeFinishedListener);
						}

						@Override
						public void doCatch() {
							instance.consume(realSku);
						}});
				}
			}
		}
		
		/**
		 * Turns each SkuDetails into a map with purchaseId, price and priceAmount and passes it to
		 * responseProductInfo; a null inventory reports nothing.
		 */
		private void processResponsePurchaseInfo(IabResult result, Inventory inv){
			synchronized (sQueryList) {
				
				Log.d(TAG, "Result: " + result.toString());
				if(inv == null) {
					Log.d(TAG, "Inventory is null!");
				} else { 

					List<SkuDetails> list = inv.getAllSkus(); 
					
					for (SkuDetails skuDetails : list) {
						if(skuDetails == null){
							continue;
						}
						String sku = skuDetails.getSku();
						
						String price = skuDetails.getPrice();
						// Keeps only the numeric group: for "$1.99 USD" the first group takes "$",
						// the second takes "1.99 " with its trailing space, and the rest goes to
						// the third, so price becomes "1.99 ".
						Pattern pattern = Pattern.compile("([^0-9]*)([0-9\\s]+[\\.,]*[0-9\\s]*)(.*)");
						price = pattern.matcher(price).replaceAll("$2");

						
						// Stays 0 if the micro amount is missing or fails to parse, because any
						// exception is swallowed.
						Double amount = new Double("0");
						try{
							// The amount is in micros, so "1990000" becomes 1.99 and, with
							// currency "USD", priceAmount is "1.99USD".
							amount = Double.parseDouble(skuDetails.getPriceAmount()) / 1000000;							
						} catch ( Exception e ) {
						}
						
						String priceAmount = amount.toString() + skuDetails.getPriceCurrencyCode();
						
						HashMap<String, String> priceInfo = new HashMap<String, String>();				
						priceInfo.put("purchaseId", sku);
						priceInfo.put("price", price);				
						priceInfo.put("priceAmount", priceAmount);
						
						responseProductInfo(sku, priceInfo);
					}
				}
			}
		}
		
		
		/**
		 * Sends the queued SKUs as one inventory query; if the queue is empty or setup has not
		 * finished, it returns without scheduling a later attempt.
		 */
		private void asyncRequestPurchaseInfo(){
			if(sQueryList.size() == 0){
				return;
			}
			
			if(!sHelper.mSetupDone){
				return;
			}
			
			// While the helper is busy, a background thread sleeps REQUEST_WAIT_TIME and then
			// reposts this method to the main thread, repeating until the helper is free.
			if(sHelper.mAsyncInProgress){
				Log.d(TAG, "sHelper is busy or broken, wait for a while ");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Log.d(TAG, "sHelper is busy, time to try again ");
							Thread.sleep(REQUEST_WAIT_TIME);							
							sPostCallback.postToMainThread(new Runnable() {
							    public void run() {
							    	instance.asyncRequestPurchaseInfo();
							    }
							});
						} catch (InterruptedException e) {
							Log.d(TAG, "Can't repeat async request!");
							e.printStackTrace();
						}
					}
				}).start();
				return;
			} 
			
			Log.d(TAG, "sHelper is free, try to make request");
		
			// A snapshot copy fixes the batch, so SKUs queued while the request is in flight are
			// not removed when it finishes.
			final List<String> skus;
			synchronized (sQueryList) {
				skus = new ArrayList<String>(sQueryList);
			}	
			
			startBillingAsyncOperation(new BillingAsyncOperation() {
				
				@Override
				public void doTry() {
					sHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
						
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {						
							processResponsePurchaseInfo(result, inv);
							instance.asyncRequestPurchaseInfo();
							
							// Removes only the SKUs sent in this batch; anything added in the
							// meantime stays for the next request.
							synchronized (sQueryList) {
								for(String sku : skus){
									sQueryList.remove(sku);
								}
							}						
						}
					});
				}

				// No retry here: if the query throws, the batch simply stays in sQueryList.
				@Override
				public void doCatch() {
				}
			 });		
			
		}

		/**
		 * Duplicate ids are ignored, and only the call that finds the queue empty starts a
		 * request; later ids wait in the queue for the follow-up request made from the completion
		 * listener.
		 */
		@Override
		public void queryPurchaseInfo(String id) {
			Log.d(TAG, "New purchase info request: "+id);
			int count;
			synchronized (sQueryList) {		
				if(sQueryList.contains(id)){
					// We already add this sku to the query
					return;
				}
				count = sQueryList.size();
				sQueryList.add(id);
			}
			if (count != 0) {
				return;
			}
			Log.d(TAG, "Start async request.");
			asyncRequestPurchaseInfo();
		}

		@Override
		public void init(Map<String, String> parameters) {
		    // A null map skips setup entirely; the inherited sActivity is used as the activity.
		    if(parameters != null){
		    	String publicKey =  findParameter(parameters, PARAMETER_PUBLIC_KEY);
			    init(sActivity, publicKey);
		    }
		}
		
		@Override
		public void resume() {
			Log.d(TAG, "resume");
			try {
				// Exceptions are only logged, so the activity lifecycle continues even if Zaltator
				// fails.
				ZaltatorManager.getInstance().register(sActivity, mMyNotificationsEngineListener);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}				

		@Override
		public void pause() {
			Log.d(TAG, "pause");
			try {
				ZaltatorManager.getInstance().unregister(sActivity);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * After this, init must run again before purchases; of the helper users, only
		 * handlePurchase checks for null.
		 */
		@Override
		public void dispose() {
			if (sHelper != null) {				
				sHelper.dispose();
			} 
			sHelper = null;
		}

		/**
		 * Forwards every activity result, whatever its request code, to the helper together with
		 * sActivity.
		 */
		@Override
		public void handleActivityResult(int requestCode, int resultCode, Intent data) {
			sHelper.handleActivityResult(sActivity, requestCode, resultCode, data);
		}
		
		@Override
		public void onSuccessfull(String purchaseId) {
			super.onSuccessfull(purchaseId);
		}

		/**
		 * In debug mode the reported id is the oldest queued SKU, which is null if the queue is
		 * empty, and the PURCHASED state is stored under that id rather than under TEST_SKU.
		 */
		@Override
		public void onAlreadyPurchased(String purchaseId) {
			String usedPurchaseId = purchaseId;
			if (sIsDebug) {
			    usedPurchaseId = sSkus.poll();
			    Log.d(TAG, "[Debug mode] Real sku is: "+usedPurchaseId);
			}
			
			changePurchaseState(usedPurchaseId, PurchaseStates.PURCHASED.ordinal());
			
			super.onAlreadyPurchased(usedPurchaseId);
		}

		@Override
		public void onFail(String purchaseId, int error) {
			Log.e(TAG, "Here 3");
			super.onFail(purchaseId, error);
		}

		/**
		 * Setup is asynchronous. On success the inventory is queried, with doCatch trying the same
		 * query once more after 3 s. A successful Zaltator init queries the Zaltator inventory into
		 * the same listener.
		 */
		private void init(Activity activity, String publicKey) {
		    sActivity = activity;
		    sPublicKey = publicKey;
		    // Replaces any earlier helper; the previous one is not disposed here.
		    sHelper = new IabHelper(sActivity, sPublicKey);
			sHelper.enableDebugLogging(false);
			
			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d(TAG, "Setup finished.");
	
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Log.e(TAG, "Problem setting up in-app billing: " + result);
						return;
					}
					Log.d(TAG, "Setup successful. Querying inventory.");
					
					startBillingAsyncOperation(new BillingAsyncOperation() {
						
						@Override
						public void doTry() {
							// Queries owned items; the results go to sGotInventoryListener, which
							// refills sPurchases and reports owned SKUs.
							sHelper.queryInventoryAsync(sGotInventoryListener);
						}
						
						@Override
						public void doCatch() {
							sHelper.queryInventoryAsync(sGotInventoryListener);
						}
				});				
				}
			});
			
			// Zaltator
			ZaltatorManager.enableLogging();
			// Runs in parallel with the billing setup; on success it queries the Zaltator
			// inventory into the same listener.
			ZaltatorManager.newInstance(sActivity, new IInitializerListener() {
				@Override
				public void onSuccess() {
					Log.i("ZALTATOR", "Zaltator initialized successfully");
					sHelper.queryZaltatorInventoryAsync(sGotInventoryListener);
				}
				
				@Override
				public void onFailure() {
					Log.i("ZALTATOR" , "Zaltator initialization failed");
				}
			});	
			sHelper.setZaltatorSignaturePublicKey(mBase64EncodedZaltatorPublicKey);		
		}

		/** Start puchase flow for SKU.
		 */
		private void startPurchase(String sku) {
			// In debug mode the flow always buys TEST_SKU and the state is stored under it, while
			// the requested id is queued in sSkus so callbacks can report it.
			String realSku = sIsDebug ? TEST_SKU : sku;
			Log.i(TAG, "Strating purchase with SKU: " + sku);
			changePurchaseState(realSku, PurchaseStates.PENDING.ordinal());
			// +Zaltator
			if (sIsDebug) {
				sSkus.addLast(sku);
			}
			ZaltatorManager.getInstance().prePurchaseClickEvent(ZaltatorManager.ClickType.ENTER_SHOP, true);
			ZaltatorManager.getInstance().prePurchaseClickEvent(ZaltatorManager.ClickType.PICK_ITEM, "hat 1");
			// -Zaltator
			sHelper.launchPurchaseFlowMethodsMenu(sActivity, realSku, "inapp",
		            	RC_REQUEST, sPurchaseFinishedListener, "");
		}
		
		/** Set the new state for the particular SKU. */
		private void changePurchaseState(String sku, int state) {
			// Stores the enum ordinal; commit writes synchronously, so a following
			// readPurchaseState sees the new value.
			SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, 0);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt(sku, state);
		    editor.commit();	    
		}
		
		/** Read state for the particular SKU. */
		private int readPurchaseState(String sku) {
			SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, 0);
		    // Returns AVAILABLE for any SKU that has never been written.
		    return settings.getInt(sku, PurchaseStates.AVAILABLE.ordinal());	    
		}
		
		/**
		 * In debug mode it stores PURCHASED under TEST_SKU and reports the oldest queued id,
		 * reporting nothing if none is queued; inventory queries also call this for each owned
		 * SKU, so they consume queued ids too.
		 */
		private void purchaseSuccessfull(String sku) {
			String realSku = sIsDebug ? TEST_SKU : sku;
			changePurchaseState(realSku, PurchaseStates.PURCHASED.ordinal());
			
			// +Zaltator
			if (sIsDebug) {
			    String realPurchaseId = sSkus.poll();
			    Log.d(TAG, "[Debug mode] Real sku is: "+realPurchaseId);
			    
			    if(realPurchaseId != null) {
					instance.onSuccessfull(realPurchaseId);
			    }
			} else {
				instance.onSuccessfull(sku);
			}
			// -Zaltator
		}
		
		/**
		 * The purchase listener passes "", so outside debug mode the state is written under the
		 * empty key and onFail gets "" with error -1.
		 */
		private void purchaseFailed(String sku) {
			String realSku = sIsDebug ? TEST_SKU : sku;
			changePurchaseState(realSku, PurchaseStates.AVAILABLE.ordinal());
					    
			// +Zaltator
			if (sIsDebug) {
			    String realPurchaseId = sSkus.poll();
				Log.e(TAG, "Here 1");
			    instance.onFail(realPurchaseId, -1);
			} else {
				Log.e(TAG, "Here 2");
				instance.onFail(sku, -1);
			}
			// -Zaltator

		}	
		
		// Listener that's called when we finish querying the items and subscriptions we own
		private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		        Log.d(TAG, "Query inventory finished.");
		        
		        // A null or failed result leaves sPurchases as it was.
		        if (result == null || inventory == null || result.isFailure()) {
		        	Log.e(TAG, "Failed to query inventory: " + result);
		            return;
		        } 

		        Log.d(TAG, "Query inventory was successful.");
		        // The whole map is replaced on each query. Because the Google and Zaltator queries
		        // share this listener, whichever finishes last decides its contents.
		        sPurchases.clear();
		        sPurchases.putAll(inventory.mPurchaseMap);

		        // Each SKU in the details map that has a purchase is reported through
		        // purchaseSuccessfull, so owned items are reported again on every query.
		        Set<String> skus = inventory.mSkuMap.keySet();
		        for(String sku : skus){
		        	if(inventory.hasPurchase(sku)) {
		        		instance.purchaseSuccessfull(sku);
		        	}
		        }

		        Log.d(TAG, "Initial inventory query finished.");
		    }
		};
		
		// Callback for when a purchase is finished
		private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

		        // The debug check comes before isSuccess, so in debug mode any non-failure result,
		        // including a Zaltator success, counts as TEST_SKU. A result that is neither a
		        // failure nor either kind of success does nothing.
		        if (result.isFailure()) {
		            Log.e(TAG, "Error purchasing: " + result);
		            // The SKU is not taken from the result here, so the failure is reported with
		            // an empty id.
		            instance.purchaseFailed("");
		            return;
		        } else if (instance.sIsDebug) {
		            // In debug mode every successful purchase counts as the test purchase.
		            Log.d(TAG, "Purchase successful.");
		            String sku = TEST_SKU; 
		            sPurchases.put(sku, purchase);
		            instance.purchaseSuccessfull(sku);
		        } else if (result.isSuccess()) {
		        	Log.d(TAG, "Purchase successful.");

			        String sku = purchase.getSku();		        
		            sPurchases.put(sku, purchase);
		            instance.purchaseSuccessfull(sku);
		        }
		        else if (result.isZaltatorSuccess()) {
		            Log.d(TAG, "Purchase successful.");

		        	String sku = purchase.getSku();		        
		            sPurchases.put(sku, purchase);
		            instance.purchaseSuccessfull(sku);
		        }
		    }
		};

		// Called when consumption is complete
		private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		    // On failure the state stays PURCHASED, so consume can be called again.
		    public void onConsumeFinished(Purchase purchase, IabResult result) {
		        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

		        if (result.isSuccess()) {
		            // successfully consumed, so the SKU can be purchased again
		        	instance.changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
		        }
		        Log.d(TAG, "End consumption flow.");
		    }
		};
		    	    
		/**
		 * Stands in for every SKU in debug mode.
		 */
		private static final String TEST_SKU = "android.test.purchased";
		
		/**
		 * Name of the SharedPreferences file that holds one int state per SKU.
		 */
		private static final String PURCHASING_STATES = "PurchasingStates";
		
		/**
		 * The ordinals are persisted, so reordering these constants would change the meaning of
		 * stored states.
		 */
		private enum PurchaseStates {
			AVAILABLE, PENDING, PURCHASED;
		};
		
		/** 
		 * AsyncTask operations for Inventory that throws an exception for concurrent operation.
		 */
		private interface BillingAsyncOperation {		
			 void doTry();
		 	 void doCatch();		 						 		 	
		};	
		/**
		 * Delay in milliseconds before retrying a price query while the helper is busy.
		 */
		private static final int REQUEST_WAIT_TIME = 5000;
		
		/**
		 * Any exception from doTry schedules doCatch through a sleeping background thread; an
		 * interrupted sleep still posts it, and exceptions from doCatch are discarded.
		 */
		private void startBillingAsyncOperation(final BillingAsyncOperation billingOperation) {
			try{
				billingOperation.doTry();
			} catch(Exception ex) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							Thread.sleep(3000);
						}catch (InterruptedException ex) {
						}
						
						sPostCallback.postToMainThread(new Runnable() {
						    public void run() {
						    	try{
									billingOperation.doCatch();
						    	} catch (Exception ex) {
						    		
						    	}
						    }
						});
					}
				}).start();				
			}
		}
		
		/**
		 * Registered with ZaltatorManager in resume and unregistered in pause.
		 */
		private class MyNotificationsEngineListener implements INotificationsEngineListener {
			@Override
			public void onDisconnected() {
			}
			
			@Override
			public void onConnected() {
			}
			
			@Override
			public void onNotificationsUpdate() {
		 	// Shows any pending Zaltator notification on sActivity; dismissal needs no handling.
		 	INotification noti = ZaltatorManager.getInstance().getNotification();
				if (noti != null) {
					noti.show(sActivity, new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
				}
			}
			
			@Override
			public boolean handlePurchase(int requestCode, Intent data) {
				if (sHelper == null)
					return false;
				// Zaltator results go to the same listener as Google Play purchases. Returns false
				// once the helper has been disposed.
				return sHelper.handleZaltatorPurchase(requestCode, data, sPurchaseFinishedListener);
			}
		}

}
