package com.telvinix.purchase.zaltator.util;

import com.zaltator.ZaltatorManager;

/**
 * Outcome of a billing operation: a response code (the store's, the payment SDK's or one of
 * IabHelper's own negative codes) and a message for the log.
 */
public class IabResult {
	final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == ZaltatorManager.BILLING_RESPONSE_RESULT_OK;
	}

	/** A purchase paid through the payment SDK and checked with its signature key. */
	public boolean isZaltatorSuccess() {
		return mResponse == ZaltatorManager.BILLING_RESPONSE_RESULT_ZALTATOR_OK;
	}

	public boolean isFailure() {
		return !isSuccess() && !isZaltatorSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
