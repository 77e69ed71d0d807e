/*
 * Static switchboard between the game and at most one offer-wall backend. init picks the backend
 * from sOffersMap by the offers node's name attribute and passes it the node's attributes. Every
 * later call returns early, or returns false, while no backend is picked, so an unknown or absent
 * name turns offers off without an error. Catalog openings run on the main thread and installed
 * offers on the game thread, both through the callback that init stores.
 */
package com.telvinix.offers.manager;

import android.content.Intent;
import android.os.Bundle;

import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.integrationactivity.IntegrationActivity;
import com.telvinix.offers.getjar.GetJarOffers;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public final class OffersManager {
	
	public static void init(IntegrationActivity activity, Node offersNode) {
		sPostCallback = activity.getCallback();
		
		Node nameNode = offersNode.getAttributes().getNamedItem("name");
		// A missing name attribute becomes "", which matches no registered backend.
		String name = nameNode != null ? nameNode.getNodeValue(): "";
		
		// Stored even when null, so a second init with an unknown name drops the backend picked
		// before.
		sOffers = sOffersMap.get(name);
		
		if (sOffers != null) {
			AndroidOffers.sActivity = activity;
			sOffers.init(Utils.parametersFromXmlNode(offersNode));
		}
	}
	
	
	public static void onCreate(Bundle savedInstanceState) {
		if (sOffers == null) {
			return;
		}
		
		sOffers.onCreate(savedInstanceState);
	}
	
	public static void onResume() {
		if (sOffers == null) {
			return;
		}
		
		sOffers.onResume();
	}
	
	public static void onPause() {
		if (sOffers == null) {
			return;
		}
		
		sOffers.onPause();
	}
	
	public static void onStart() {
		if (sOffers == null) {
			return;
		}
		
		sOffers.onStart();
	}
	
	public static void onStop() {
		if (sOffers == null) {
			return;
		}
		
		sOffers.onStop();
	}
	
	public static void onDestroy() {
		if (sOffers == null) {
			return;
		}
		
		sOffers.onDestroy();
	}
	
	
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (sOffers == null) {
			return;
		}
		
		sOffers.handleActivityResult(requestCode, resultCode, data);
	}
	
	
	public static boolean isAvailable(Map<String, String> parameters) {
		if (sOffers == null) {
			return false;
		}
		
		return sOffers.isAvailable(parameters);
	}
	
	
	public static void openCatalog(final Map<String, String> parameters) {
		if (sOffers == null) {
			return;
		}
		
		// Posted instead of called directly, so the game thread can ask for the catalog and the
		// backend opens it on the main thread.
		sPostCallback.postToMainThread(new Runnable() {			
			@Override
			public void run() {
				sOffers.openCatalog(parameters);
			} 
		});
	}
	
	
	public static void offerInstalled(final String offerId, final double amount) {
		sPostCallback.postToGameThread(new Runnable() {			
			@Override
			public void run() {
				// Hands the offer to the native method on the game thread; init must have run
				// first, because sPostCallback is set only there.
				OfferInstalled(offerId, amount);
			} 
		});
	}
	
	
	private OffersManager() {}
	
	
	private static AndroidOffers sOffers;
	private static PostCallback sPostCallback;
	
	
	private static Map<String, AndroidOffers> sOffersMap = new HashMap<String, AndroidOffers>();
	
	
	static {
		// GetJar
		sOffersMap.put("GetJar", GetJarOffers.instance);
	}
	
	
	private static native void OfferInstalled(String offerId, double amount);
}
