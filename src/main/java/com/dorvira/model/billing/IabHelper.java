package com.dorvira.model.billing;

import android.app.Activity;
import android.content.Context;

import com.dorvira.android.DorviRaLog;

import rx.Observable;

/**
 * Stand-in for the store's in-app billing service, which is not on this machine: every call
 * answers "billing unavailable", so nothing is ever owned, bought or consumed. It holds no key and
 * accepts no purchase.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private boolean mDebugLog = false;

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public Observable<IabResult> startSetup() {
		return unavailable("Billing service unavailable on device.");
	}

	public Observable<Inventory> queryInventory() {
		return unavailable("IAB helper is not set up.");
	}

	public Observable<PurchaseResult> launchPurchaseFlow(Activity activity, String sku, int requestCode) {
		return unavailable("IAB helper is not set up.");
	}

	public Observable<PurchaseResult> consume(Purchase purchase) {
		return unavailable("IAB helper is not set up.");
	}

	public void dispose() {
		logDebug("Disposing.");
	}

	private <T> Observable<T> unavailable(String message) {
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, message);
		logDebug(result.toString());
		return Observable.error(new Exception(result.toString()));
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			DorviRaLog.i(2, "IabHelper: " + msg);
		}
	}

	/**
	 * A finished purchase flow or consumption.
	 */
	public static class PurchaseResult {
		private final Purchase mPurchase;

		public PurchaseResult(Purchase purchase) {
			mPurchase = purchase;
		}

		public Purchase purchase() {
			return mPurchase;
		}
	}
}
