/*
 * Stand-in for the Playphone PSGN library, which no registry serves; written from this project's
 * callers (purchase/playphone) only. No Playphone store is on this device: purchases fail.
 */
package com.playphone.psgn;

import java.util.HashMap;

/**
 * Told how PSGN.init ended.
 */
public interface PSGNHandler {
	void onComplete(HashMap<String, Object> data);

	void onFail(HashMap<String, Object> data);
}
