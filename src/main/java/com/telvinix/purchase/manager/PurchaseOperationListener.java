package com.telvinix.purchase.manager;

import com.telvinix.message.PurchaseMessage;

/**
 * Told of every purchase that ends, successfully or not.
 */
public interface PurchaseOperationListener {
	public void OnPurchaseOperationComplete(PurchaseMessage msg);
}
