package com.android.vending.billingUtil;

/**
 * Thrown by IabHelper when a billing operation fails; it carries the failed result.
 */
public class IabException extends Exception {
	private final IabResult mResult;

	public IabException(int response, String message) {
		super(message);
		mResult = new IabResult(response, message);
	}

	public IabResult getResult() { return mResult; }
}
