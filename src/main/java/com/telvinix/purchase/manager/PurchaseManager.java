/*
 * Routes in-app purchase work between a game and one store back end chosen at start-up. init picks
 * an AndroidPurchase from a name-keyed registry using the XML node's "name" attribute and passes
 * it the node's parameters. After that, the lifecycle and request methods forward to that single
 * instance, and they do nothing if none was chosen. Store requests are posted to the main thread.
 * Results coming back are posted to the game thread into native methods and are also reported to
 * registered listeners on the calling thread. All state is static and shared across the process.
 */
package com.telvinix.purchase.manager;

import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.amazon.AmazonPurchase;
import com.telvinix.purchase.zaltator.ZaltatorPurchase;
import com.telvinix.purchase.naver.NaverPurchase;
import com.telvinix.purchase.nokia.NokiaPurchase;
import com.telvinix.purchase.nook.NookPurchase;
import com.telvinix.purchase.playphone.PlayphonePurchase;
import com.telvinix.purchase.samsung.SamsungPurchase;
import com.telvinix.purchase.wizq.WizQPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class PurchaseManager {
	private static final String TAG = "TelvinixPurchaseManager";


	/**
	 * This must run before the other methods have any effect, because it sets both sPostCallback
	 * and sPurchase. A missing "name" attribute looks up the empty string. An unregistered name
	 * leaves sPurchase null, so every later forwarding call returns at once and isPurchased
	 * reports false.
	 */
	public static void init(GameActivity activity, Node purchaseNode) {
		sPostCallback = activity.getCallback();

		NamedNodeMap attributes = purchaseNode.getAttributes();

		Node nameNode = attributes.getNamedItem("name");
		String name = nameNode != null ? nameNode.getNodeValue(): "";

		sPurchase = sPurchaseMap.get(name);
		
		if (sPurchase == null) {
		}
		else {
			Map<String, String> params = Utils.parametersFromXmlNode(purchaseNode);
			sPurchase.init(activity, params);
		}
		
		// Runs after the back end's init, so the flag reaches an initialized instance.
		// Boolean.parseBoolean gives true only for "true" in any letter case, so an absent
		// attribute or a value such as "yes" turns debug off.
		Node isDebugNode = attributes.getNamedItem("debug");
		toggleDebugPurchase(isDebugNode != null ? Boolean.parseBoolean(isDebugNode.getNodeValue()) : false);
	}
	
	
	public static void onCreate(Bundle savedInstanceState) {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.onCreate(savedInstanceState);
	}
	
	public static void onResume() {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.onResume();
	}
	
	public static void onPause() {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.onPause();
	}
	
	public static void onStart() {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.onStart();
	}
	
	public static void onStop() {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.onStop();
	}
	
	public static void onDestroy() {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.onDestroy();
	}
	
	public static void onRestart() {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.onRestart();
	}
	
	public static void onNewIntent(Intent intent) {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.onNewIntent(intent);
	}
	
	
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.handleActivityResult(requestCode, resultCode, data);
	}
	
	
	
	/**
	 * A second registration under the same name replaces the first, because HashMap.put
	 * overwrites.
	 */
	public static void addPurchaseInstance(String name, AndroidPurchase purchase) {
		sPurchaseMap.put(name, purchase);
	}
	
	
	/**
	 * Like the other result callbacks, this hops to the game thread through sPostCallback, so it
	 * needs init to have set that field first.
	 */
	public static void onCustomBillingResponse(final Map<String, String> parameters) {
		sPostCallback.postToGameThread(new Runnable() {			
			@Override
			public void run() {
				OnCustomBillingResponse(parameters);
			} 
		});
	}
	
	
	public static void onSuccessfull(final String purchaseId) {
		onSuccessfull(purchaseId, null);
	}

	/**
	 * The native OnSuccessfull is only queued, while the listeners run immediately on the caller's
	 * thread, so listeners normally see the result before the game thread does. msg may be null,
	 * as it is from the one-argument overload, and listeners receive it as is.
	 */
	public static void onSuccessfull(final String purchaseId, final PurchaseMessage msg) {
		sPostCallback.postToGameThread(new Runnable() {			
			@Override
			public void run() {
				OnSuccessfull(purchaseId);
			} 
		});
		
		for (PurchaseOperationListener l : sPurchaseListeners) {
			l.OnPurchaseOperationComplete(msg);
		}
	}
	
	
	public static void onFail(final String purchaseId, final int error) {
		onFail(purchaseId, error, null);
	}

	/**
	 * Uses the same ordering as onSuccessfull: the native failure call is queued to the game
	 * thread, and listeners are told at once with msg, which may be null.
	 */
	public static void onFail(final String purchaseId, final int error, final PurchaseMessage msg) {
		sPostCallback.postToGameThread(new Runnable() {			
			@Override
			public void run() {
				OnFail(purchaseId, error);
			} 
		});
		
		for (PurchaseOperationListener l : sPurchaseListeners) {
			l.OnPurchaseOperationComplete(msg);
		}
	}
	
	
	/**
	 * Unlike onSuccessfull and onFail, this result goes only to the native side and no listener is
	 * notified.
	 */
	public static void onAlreadyPurchased(final String purchaseId) {
		sPostCallback.postToGameThread(new Runnable() {			
			@Override
			public void run() {
				OnAlreadyPurchased(purchaseId);
			} 
		});
	}
	
	
	
	public static void responseProductInfo(final String purchaseId, final Map<String, String> productInfoParams) {
		sPostCallback.postToGameThread(new Runnable() {			
			@Override
			public void run() {
				ResponseProductInfo(purchaseId, productInfoParams);
			} 
		});
	}
	

	/**
	 * sPurchase is checked now and read again when the runnable runs later on the main thread, so
	 * this method returns before the store request starts.
	 */
	public static void refreshPurchasesInfo() {
		if (sPurchase == null) {
			return;
		}
		sPostCallback.postToMainThread(new Runnable() {			
			@Override
			public void run() {
				sPurchase.refreshPurchasesInfo();				
			} 
		});
	}
	
	
	public static void queryPurchaseInfo(final String purchaseId) {
		if (sPurchase == null) {
			return;
		}
		
		sPostCallback.postToMainThread(new Runnable() {			
			@Override
			public void run() {
				sPurchase.queryPurchaseInfo(purchaseId);				
			} 
		});
	}
	
	
	public static void unlock(final Map<String, String> parameters) {
		if (sPurchase == null) {
			return;
		}
		
		sPostCallback.postToMainThread(new Runnable() {			
			@Override
			public void run() {
				sPurchase.unlock(parameters);				
			} 
		});
	}
	
	
	public static void restore(final Map<String, String> parameters) {
		if (sPurchase == null) {
			return;
		}
		
		sPostCallback.postToMainThread(new Runnable() {			
			@Override
			public void run() {
				sPurchase.restore(parameters);			
			} 
		});
	}

	public static void purchaseCurrency(final Map<String, String> parameters) {
	  if (sPurchase == null) {
	    return;
	  }

	  sPostCallback.postToMainThread(new Runnable() {
	    @Override
	    public void run() {
	      sPurchase.purchaseCurrency(parameters);
	    } 
	  });
	}

	/**
	 * Answered synchronously on the caller's thread rather than posted to the main thread like the
	 * store requests.
	 */
	public static boolean isPurchased(final String purchaseId) {
		if (sPurchase == null) {
			return false;
		}
		
		return sPurchase.isPurchased(purchaseId);
	}
	
	
	public static void consume(final String purchaseId) {
		if (sPurchase == null) {
			return;
		}
		
		sPostCallback.postToMainThread(new Runnable() {			
			@Override
			public void run() {
				sPurchase.consume(purchaseId);			
			} 
		});
	}


	/**
	 * Also called from init. If it is called before a back end is selected it is ignored, and the
	 * flag is not kept for later.
	 */
	public static void toggleDebugPurchase(final boolean isDebug) {
		if (sPurchase == null) {
			return;
		}
		
		sPurchase.toggleDebugPurchase(isDebug);
	}

	
	/**
	 * This and goToShop call the back end directly on the caller's thread instead of posting.
	 */
	public static void onEvent(final String eventId, final Map<String, String> parameters) {
		if (sPurchase == null) {
			return;
		}

		sPurchase.onEvent(eventId, parameters);			
	}
	
	
	public static void goToShop() {
		if (sPurchase == null) {
			return;
		}

		sPurchase.goToShop();			
	}
	
	
	/**
	 * contains compares with equals, so an equal listener added twice is kept once. Listeners are
	 * then called in the order they were added.
	 */
	public static void addPurchaseListener(PurchaseOperationListener listener) {
		if (sPurchaseListeners.contains(listener))
			return;
		
		sPurchaseListeners.add(listener);
	}
	
	
	public static void removePurchaseListener(PurchaseOperationListener listener) {
		sPurchaseListeners.remove(listener);
	}	
	
	
	
	private PurchaseManager() {}
	

	private static AndroidPurchase sPurchase;
	private static PostCallback sPostCallback;

	
	/**
	 * Static initializers run in source order, so this map exists before the static block below
	 * runs the back ends' register calls. The names passed there are the values init matches
	 * against the "name" attribute.
	 */
	private static Map<String, AndroidPurchase> sPurchaseMap = new HashMap<String, AndroidPurchase>();
	
	
	static {
		// Amazon
		AmazonPurchase.instance.register("Amazon");
		
		// GooglePlay
		ZaltatorPurchase.instance.register("GooglePlay");
		
		// Playphone
		PlayphonePurchase.instance.register("Playphone");
		
		// WizQ
		WizQPurchase.instance.register("WizQ");
		
		// Samsung
		SamsungPurchase.instance.register("Samsung");
		
		// Nook
		NookPurchase.instance.register("Nook");
		
		// Nokia
		NokiaPurchase.instance.register("Nokia");

		// Naver
		NaverPurchase.instance.register("Naver");
	}
	
	
	/**
	 * Declared after the static block, so this list is created only after that block has finished.
	 */
	private static ArrayList<PurchaseOperationListener> sPurchaseListeners = new ArrayList<PurchaseOperationListener>();
	
	
	/**
	 * Implemented in native code and called only from runnables posted to the game thread.
	 */
	private static native void OnCustomBillingResponse(Map<String, String> params);
	private static native void OnSuccessfull(String purchaseId);
	private static native void OnFail(String purchaseId, int error);
	private static native void OnAlreadyPurchased(String purchaseId);
	private static native void ResponseProductInfo(String purchaseId, Map<String, String> productInfoParams);
}
