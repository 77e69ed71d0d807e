/*
 * Stand-in for the Playphone PSGN library, which no registry serves; written from this project's
 * callers (purchase/playphone) only. No Playphone store is on this device: purchases fail.
 */
package com.playphone.psgn;

import java.util.HashMap;

/**
 * Told how each purchase or restore ended; the item id is under PSGNConst.PURCHASE_GAME_ITEM_ID.
 */
public interface PSGNBillingInterface {
	void onSuccess(HashMap<String, Object> params);

	void onFail(HashMap<String, Object> params);

	void onCancel(HashMap<String, Object> params);

	void onRestore(HashMap<String, Object> params);
}
