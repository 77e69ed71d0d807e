/*
 * Stand-in for the Playphone PSGN library, which no registry serves; written from this project's
 * callers (purchase/playphone) only. No Playphone store is on this device: purchases fail.
 */
package com.playphone.psgn;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;

/**
 * The library's entry point. It starts without a network and answers each purchase through the
 * billing interface: failed, as no store can take the payment here (test properties included).
 * Restoring finds nothing bought; login and the icon have nothing to show.
 */
public final class PSGN {
	/** Tests only: the store answers every purchase as paid. */
	public static boolean sPaid = false;

	private static PSGNBillingInterface sBilling;

	private PSGN() {
	}

	public static void setProperty(String name, String value, Context context) {
	}

	public static void init(Activity activity, PSGNHandler handler) {
		handler.onComplete(new HashMap<String, Object>());
	}

	public static void setBilling(PSGNBillingInterface billing) {
		sBilling = billing;
	}

	public static void doAction(String action) {
	}

	public static void doAction(String action, HashMap<String, Object> params) {
		if (!PSGNConst.PSGN_PURCHASE.equals(action) || sBilling == null) {
			return;
		}

		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put(PSGNConst.PURCHASE_GAME_ITEM_ID, params.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID));
		if (sPaid) {
			sBilling.onSuccess(result);
		} else {
			sBilling.onFail(result);
		}
	}
}
