/*
 * Connects a Nokia in-app billing helper to the AndroidPurchase interface, covering purchases,
 * consumption, price queries and a saved state for each SKU. A single static instance holds the
 * helper, a map of known purchases, a queue of SKUs waiting for a price query and, in debug mode,
 * a queue of the real SKUs that were requested. init must run first, because it creates the helper
 * and starts setup; once setup succeeds, an inventory query marks every owned item as purchased.
 * Purchase state is saved in SharedPreferences as PurchaseStates ordinals, and any SKU never
 * written reads as AVAILABLE. In debug mode every request uses the fixed test SKU, and callbacks
 * take the real SKUs from the debug queue in order.
 */
package com.telvinix.purchase.nokia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Pattern;

public final class NokiaPurchase extends AndroidPurchase {
	private static final String TAG = "TelvinixNokiaPurchaseWrapper";
	/**
	 * Milliseconds to wait before checking a busy helper again in asyncRequestPurchaseInfo.
	 */
	private static final int REQUEST_WAIT_TIME = 5000;
	/**
	 * Name of the SharedPreferences file that holds one int state per SKU.
	 */
	private static final String PURCHASING_STATES = "PurchasingStates";
	private static final String TEST_SKU = "1023608";
	static final int RC_REQUEST = 12379;
	/**
	 * Purchases keyed by SKU, filled by the inventory query and by finished purchases; consume
	 * acts only on SKUs found here.
	 */
	private static final Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
	/**
	 * SKUs waiting for a price query; it is also the lock used around the queue and around result
	 * processing.
	 */
	private static final Queue<String> sQueryList = new LinkedList<String>();
	/**
	 * First-in-first-out queue of real SKUs, used only in debug mode; startPurchase appends one,
	 * and each success, failure or already-purchased callback removes one.
	 */
	private static final LinkedList<String> sSkus = new LinkedList<String>();
	private static NokiaIabHelper sHelper = null;
	
	private static com.telvinix.purchase.nokia.NokiaIabHelper.QueryInventoryFinishedListener sGotInventoryListener = new
	NokiaIabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			if (result == null || inventory == null  || result.isFailure())
			{
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			}
			else {
				Log.d(TAG, "Query inventory was successful.");
			}

			/*
			 * Check for items we own and mark them as purchased.
			 */

			sPurchases.clear();
			// The map is cleared before the copy, so it ends up matching the inventory exactly and
			// keeps no stale purchases.
			sPurchases.putAll(inventory.mPurchaseMap);

			for (final String sku : inventory.mSkuMap.keySet()) {
				if (inventory.hasPurchase(sku)) {
					// purchaseSuccessfull both saves PURCHASED and reports success, so every item
					// already owned at startup is reported again.
					instance.purchaseSuccessfull(sku);
				}
			}

			Log.d(TAG, "Initial inventory query finished.");
		}
	};

	private static com.telvinix.purchase.nokia.NokiaIabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new
	NokiaIabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			String sku;
					
			// In debug mode the purchase is stored under the test SKU instead of
			// purchase.getSku(), and purchaseSuccessfull then takes the real SKU from sSkus.
			if (instance.sIsDebug && !result.isFailure()) {
				Log.d(TAG, "Purchase successful.");
				sku = TEST_SKU;
				sPurchases.put(sku, purchase);
				instance.purchaseSuccessfull(sku);
			}
			else {
				if (result.isFailure()) {
					Log.e(TAG, "Error purchasing: " + result);
					// The failure is reported with an empty id; outside debug mode that empty id
					// reaches onFail unchanged.
					instance.purchaseFailed("");
					return;
				} else if (!result.isSuccess()) {
					// When the result is neither a failure nor a success, nothing is reported and
					// the SKU keeps whatever state startPurchase set.
					return;
				}
	
				Log.d(TAG, "Purchase successful.");
				sku = purchase.getSku();
				sPurchases.put(sku, purchase);
				instance.purchaseSuccessfull(sku);
			}
		}
	};

	private static com.telvinix.purchase.nokia.NokiaIabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new
	NokiaIabHelper.OnConsumeFinishedListener()
	{			
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// The state goes back to AVAILABLE only on success; a failed consume leaves it
			// PURCHASED.
			if (result.isSuccess()) {
				// successfully consumed, so the item can be purchased again
				instance.changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
			}

			Log.d(TAG, "End consumption flow.");						
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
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
	public void unlock(final Map<String, String> purchaseArgs) {
		if (purchaseArgs == null) {
			return;
		}
		
		// If the map has no purchaseId key, null is passed on as the id.
		startPurchase(purchaseArgs.get("purchaseId"));
	}
	
	@Override
	public void purchaseCurrency(final Map<String, String> purchaseArgs) {
	    unlock(purchaseArgs);
    }

	@Override
	public boolean isPurchased(final String purchaseId) {
		// In debug mode every id is mapped to the test SKU, so the answer is the same for all ids.
		final String sku = sIsDebug ? TEST_SKU : purchaseId;

		final int purchaseState = readPurchaseState(sku);

		return (purchaseState == PurchaseStates.PURCHASED.ordinal());
	}

	@Override
	public void consume(String purchaseId) {
		if (sIsDebug) {
			purchaseId = TEST_SKU;
		}
		final String sku = purchaseId;
		// Both conditions must hold, a recorded Purchase and a saved PURCHASED state; otherwise
		// the call does nothing.
		final Purchase purchase = sPurchases.get(sku);
		if (purchase != null) {
			if (readPurchaseState(sku) == PurchaseStates.PURCHASED.ordinal()) {
				this.startBillingAsyncOperation(new BillingAsyncOperation() {
					public void doTry()
					{
						sHelper.consumeAsync(purchase, sConsumeFinishedListener);
					}

					public void doCatch()
					{
						// If the helper call throws, consume runs again after the delay and checks
						// both conditions again before it retries.
						consume(sku);
					}
				});				
			}
		}
	}

	@Override
	public void handleActivityResult(final int requestCode, 
			                         final int resultCode, 
			                         final Intent data) {
		// Pass on the activity result to the helper for handling
		sHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Holds the sQueryList lock while it turns each SKU detail into a map with purchaseId, price
	 * and priceAmount for responseProductInfo.
	 */
	private void processResponsePurchaseInfo(final IabResult result, final Inventory inventory)
	{
		synchronized (sQueryList) {
			Log.d(TAG, "Result: " + result.toString());
			
			if (inventory==null) {
				Log.d(TAG, "Inventory is null!");						
				return;
			}
	
			String sku;
			String price;
			String priceAmount;

			for (final SkuDetails detail : inventory.getAllSkus()) {
				if (detail == null) {
					continue;
				}
	
				sku = detail.getSku();
				price = detail.getPrice();
				// Only the numeric group is kept; for example, "€1,99" splits into "€", "1,99" and
				// "", which leaves "1,99". A price with no digits is left unchanged.
				price = Pattern
						.compile("([^0-9]*)([0-9\\s]+[\\.,]*[0-9\\s]*)(.*)")
						.matcher(price).replaceAll("$2");
				
				Double d;
				try {
				   	// The amount is treated as micro-units, so "1990000" gives 1.99; an amount
				   	// that is null or cannot be parsed gives 0.0.
				   	d = Double.parseDouble(detail.getPriceAmount())/1000000.0;
				}
				catch(Exception e) {
					d = 0.0;
				}
				
				// The currency code is added with no separator, as in "1.99EUR".
				priceAmount = d.toString() + detail.getPriceCurrencyCode();
	
				final Map<String, String> appInfo = new HashMap<String, String>();
				appInfo.put("purchaseId", sku);
				appInfo.put("price", price);
				appInfo.put("priceAmount", priceAmount);
	
				responseProductInfo(sku, appInfo);
			}
		}
	}
	
	/**
	 * Sends one inventory query for a snapshot of the queued SKUs, then calls itself again from
	 * the callback.
	 */
	private void asyncRequestPurchaseInfo() {
		if (sQueryList.size() == 0) {
			return;
		}
		
		//quit if sHelper is not working properly
		if (!this.sHelper.mSetupDone) {
			// If setup has not finished, it returns and the queued SKUs stay in the queue.
			return;
		}
		
		if (this.sHelper.mAsyncInProgress) {
			Log.d(TAG, "sHelper is busy or broken, wait for a while ");
			//if sHelper is busy, retry after a while
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.d(TAG, "sHelper is busy, time to try again ");
						Thread.sleep(REQUEST_WAIT_TIME);
						sPostCallback.postToMainThread(new Runnable() {
							public void run() {
								asyncRequestPurchaseInfo();						
							}
						});
					} 
					catch (InterruptedException e) {
						Log.d(TAG, "Can't repeat async request!");
						e.printStackTrace();
					}
				}
			}).start();	
			return;
		}
		
		Log.d(TAG, "sHelper is free, try to make request");
		
		final ArrayList<String> skus;
		synchronized (sQueryList) {
			// The snapshot lets the callback remove exactly the SKUs it asked about; any SKU added
			// in the meantime stays queued.
			skus = new ArrayList<String>(sQueryList);
		}
				

		this.startBillingAsyncOperation(new BillingAsyncOperation() {
			public void doTry()
			{
				sHelper.queryInventoryAsync(true, skus,
						new NokiaIabHelper.QueryInventoryFinishedListener() {
							
							@Override
							public void onQueryInventoryFinished(
									IabResult result, Inventory inventory) {
								instance.processResponsePurchaseInfo(result, inventory);
								instance.asyncRequestPurchaseInfo();
								synchronized (sQueryList) {
									for (String sku : skus) {
										sQueryList.remove(sku);
									}
								}
							}
						});
			}

			// If the query throws, nothing is retried here, and the SKUs stay in the queue.
			public void doCatch()
			{
			}
		});
	}

	@Override
	public void queryPurchaseInfo(final String purchaseId) {
		Log.d(TAG, "New purchase info request: " +  purchaseId);

		final int size;
		synchronized (sQueryList) {
			// A SKU that is already queued is ignored.
			if (sQueryList.contains(purchaseId)) {
				return;
			}
			size = sQueryList.size();
			sQueryList.add(purchaseId);
		}

		// Only the call that finds the queue empty starts a request; later SKUs are picked up by
		// the chained call in the query callback.
		if (size == 0) {
			Log.d(TAG, "Start async request.");
			asyncRequestPurchaseInfo();
		}
	}

	@Override
	public void init(final Map<String, String> settings) {
		if (settings == null)
			return;

		// Apart from the null check, settings are not read; setup uses the stored sActivity.
		this.init(sActivity);
	}

	@Override
	public void onSuccessfull(final String purchaseId) {
		super.onSuccessfull(purchaseId, null);
	}
	
	@Override
	public void onAlreadyPurchased(String purchaseId) {		
		if (sIsDebug) {
			// Swaps in the next real SKU from the debug queue, which is null if the queue is
			// empty.
			purchaseId  = sSkus.poll();
			Log.d(TAG, "[Debug mode] Real sku is: " + purchaseId);
		}
		
		changePurchaseState(purchaseId, PurchaseStates.PURCHASED.ordinal());
		
		super.onAlreadyPurchased(purchaseId);
	}
	
	@Override
	public void onFail(final String purchaseId, 
			final int errorCode) {		
		super.onFail(purchaseId, errorCode, null);
	}

	@Override
	public void onDestroy() {
		if (sHelper != null) {
			// The helper is disposed and then set to null, so a later init builds a new one.
			sHelper.dispose();
		}
		sHelper = null;
	}
	
	/**
	 * The one shared object that all the static listeners report to, since the constructor is
	 * private.
	 */
	public static final NokiaPurchase instance = new NokiaPurchase();
	
	private enum PurchaseStates{
		/**
		 * The ordinals are what gets saved, so reordering these values would change the meaning of
		 * states already stored.
		 */
		AVAILABLE, PENDING, PURCHASED;
	}
	
	/**
	 * doTry runs at once; doCatch runs about three seconds later on the main thread, and only if
	 * doTry threw.
	 */
	private interface BillingAsyncOperation
	{
		void doTry();
		void doCatch();
	}

	private NokiaPurchase() {
	}

	private void init(final Activity activity) {
		sActivity = activity;
		
		// Each init creates a new helper and replaces any earlier one.
		sHelper = new NokiaIabHelper(this.sActivity);	
		sHelper.enableDebugLogging(true);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		sHelper.startSetup(new NokiaIabHelper.OnIabSetupFinishedListener()	{					
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) 
				{
					// There was a problem.
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				Log.d(TAG, "Setup successful. Querying inventory.");
				instance.startBillingAsyncOperation(new BillingAsyncOperation()
				{
					public void doTry()
					{
						sHelper.queryInventoryAsync(sGotInventoryListener);						
					}

					public void doCatch()
					{
						// The fallback simply sends the same inventory query again.
						sHelper.queryInventoryAsync(sGotInventoryListener);
					}
				});				
			}				
		});
	}

	private void startPurchase(final String purchaseId) {
		// In debug mode the PENDING state is saved under the test SKU.
		final String sku = sIsDebug ? TEST_SKU : purchaseId;

		// The state is set to PENDING before the flow starts; a failure later resets it to
		// AVAILABLE.
		changePurchaseState(sku, PurchaseStates.PENDING.ordinal());
		
		if (sIsDebug) {
			sSkus.addLast(purchaseId);
		}

		sHelper.launchPurchaseFlow(sActivity, sku, RC_REQUEST, sPurchaseFinishedListener);		
	}

	private void changePurchaseState(final String purchaseId,
			                         final int purchaseState) {
		final SharedPreferences sharedPreferences = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(purchaseId, purchaseState);
		// commit writes the change synchronously, so readPurchaseState right after sees the new
		// value.
		editor.commit();
	}

	private int readPurchaseState(final String purchaseId) {
		final SharedPreferences sharedPreferences = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);

		final int purchaseState = sharedPreferences.getInt(purchaseId, PurchaseStates.AVAILABLE.ordinal());

		return purchaseState;
	}

	private void purchaseSuccessfull(String purchaseId) {
		final String sku = sIsDebug ? TEST_SKU : purchaseId;
		changePurchaseState(sku, PurchaseStates.PURCHASED.ordinal());
		
		if (sIsDebug) {
			purchaseId  = sSkus.poll();
			Log.d(TAG, "[Debug mode] Real sku is: " + purchaseId);
			// Success is reported only if a real SKU was queued; otherwise only the stored state
			// changes.
			if (purchaseId != null) {
				instance.onSuccessfull(purchaseId);
			}
		}
		else {
			instance.onSuccessfull(purchaseId);
		}
	}
	
	private void purchaseFailed(String purchaseId) {
		final String sku = sIsDebug ? TEST_SKU : purchaseId;
		changePurchaseState(sku, PurchaseStates.AVAILABLE.ordinal());
		if (sIsDebug) {
			purchaseId  = sSkus.poll();
			// The id polled from the debug queue may be null when nothing is queued.
			instance.onFail(purchaseId, -1);
		}
		else {
			instance.onFail(purchaseId, -1);
		}
	}
	
	private void startBillingAsyncOperation(final BillingAsyncOperation billingOperation)
	{
		try
		{
			billingOperation.doTry();
		}
		catch (Exception e)
		{
			// The retry waits on its own thread so the caller is not blocked; any exception thrown
			// by doCatch is silently dropped.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(3000);
					}
					catch (InterruptedException e)
					{
					}

					sPostCallback.postToMainThread(new Runnable()
					{
						public void run()
						{
							try
							{
								billingOperation.doCatch();
							}
							catch (Exception e)
							{
							}
						}
					});
				}
			}).start();
		}
	}
}
